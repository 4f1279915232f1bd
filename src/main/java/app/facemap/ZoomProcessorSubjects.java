/*
 * Extends the FaceTec face map processor with three RxJava publish subjects: progress flags,
 * liveness UI state results and cancel signals.
 */
package app.facemap;

import app.liveness.viewmodel.LivenessUiState;

import com.facetec.zoom.sdk.ZoomFaceMapProcessor;

import io.reactivex.subjects.PublishSubject;

import org.jetbrains.annotations.NotNull;

public interface ZoomProcessorSubjects extends ZoomFaceMapProcessor {
    @NotNull
    PublishSubject<Boolean> getProgressSubject();

    @NotNull
    PublishSubject<LivenessUiState> getResultSubject();

    @NotNull
    PublishSubject<Boolean> getCancelSubject();
}
