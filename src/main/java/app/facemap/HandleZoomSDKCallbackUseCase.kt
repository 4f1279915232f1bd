/*
 * Exposes progress, result and cancel subjects to the liveness session. For each face map, it
 * emits progress, passes the map to the liveness-check callback as Base64 without line breaks, and
 * then emits a success state.
 */
package app.facemap

import android.util.Base64
import app.liveness.viewmodel.LivenessStateSuccess
import app.liveness.viewmodel.LivenessUiState
import com.gallaza.idenfysdk.core.networking.models.requestBodies.LivenessCheck
import io.reactivex.subjects.PublishSubject

/**
 * Takes the face map of a finished liveness session and hands it to the liveness check.
 */
class HandleZoomSDKCallbackUseCase(private val checkLiveness: (LivenessCheck) -> Unit) : ZoomProcessorSubjects {
    private val progress = PublishSubject.create<Boolean>()
    private val result = PublishSubject.create<LivenessUiState>()
    private val cancel = PublishSubject.create<Boolean>()

    override fun getProgressSubject() = progress

    override fun getResultSubject() = result

    override fun getCancelSubject() = cancel

    override fun processFaceMap(faceMap: ByteArray) {
        progress.onNext(true)
        checkLiveness(LivenessCheck(Base64.encodeToString(faceMap, Base64.NO_WRAP)))
        // Success is emitted as soon as the callback returns, since the callback returns no result
        // to wait on.
        result.onNext(LivenessStateSuccess)
    }
}
