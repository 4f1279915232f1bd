/*
 * Reacts to liveness UI state changes for a face camera fragment, and logs each state when full
 * SDK logging is on. Success briefly shows the mask, stops the camera, schedules processing of the
 * saved face photo and resets the session state. An error shows the mask and reports a face
 * liveness error to the main view model. A cancel re-enables capture, hides the mask, restarts the
 * camera and resets the session state.
 */
package app.ixsavan

import android.os.Handler
import android.util.Log
import androidx.lifecycle.Observer
import app.liveness.viewmodel.LivenessStateCancelled
import app.liveness.viewmodel.LivenessStateData
import app.liveness.viewmodel.LivenessStateError
import app.liveness.viewmodel.LivenessStateSuccess
import app.liveness.viewmodel.LivenessUiState
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.api.logging.GallazaSDKLoggingSettings
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper

class LivenessStateObserver(private val fragment: FaceCameraSessionFragment) :
    Observer<LivenessUiState> {

    override fun onChanged(livenessUiState: LivenessUiState?) {
        // Null states are ignored.
        if (livenessUiState != null) {
            if (fragment.gallazaMainViewModel.sdkSettings.sdkLogging == GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.FULL) {
                Log.d(
                    GallazaSDKLoggingSettings.GallazaSDKLoggingConstants.gallazaLivenessFeatureLogging,
                    "liveness UI state: $livenessUiState"
                )
            }

            when (livenessUiState) {
                is LivenessStateSuccess -> {
                    fragment.setLivenessMaskVisible(true)
                    fragment.fotoapparat?.stop()
                    // Handler() binds to the calling thread's looper. The mask hides after 400 ms,
                    // well before the saved photo is processed at 1000 ms.
                    Handler().postDelayed(
                        Runnable {
                            fragment.setLivenessMaskVisible(false)
                        }, 400
                    )
                    fragment.uiHandler.postDelayed({
                        fragment.gallazaMainViewModel.processSavedFacePhoto()
                    }, 1000)
                    // Assigning value directly requires the main thread, which is where LiveData
                    // delivers observer callbacks.
                    fragment.livenessesViewModel.zoomSessionState.value =
                        LivenessStateData(false, null, false)
                }

                is LivenessStateError -> {
                    fragment.setLivenessMaskVisible(true)
                    // The error is reported only while the fragment is attached, because the
                    // activity is the context used to look up the message text.
                    fragment.activity?.apply {
                        fragment.gallazaMainViewModel.setErrorSyncViewModel(
                            GallazaError(
                                GallazaErrorResponse(
                                    ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER,
                                    ErrorsHelper.getErrorMessageFromIdentifier(
                                        this,
                                        ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER
                                    )
                                ),
                                true,
                                1200
                            )
                        )
                    }
                }

                is LivenessStateCancelled -> {
                    // The button may be null; re-enabling it lets the user capture again after the
                    // restart.
                    fragment.takePictureButton?.isEnabled = true
                    fragment.setLivenessMaskVisible(false)
                    fragment.restartCamera()
                    fragment.livenessesViewModel.zoomSessionState.value =
                        LivenessStateData(false, null, false)
                }
            }
        }
    }
}
