/*
 * Runs an identity-session screen flow by observing mainViewModel step values and turning each
 * change into a show or hide call on a ScreenRouter. initRouter has to run before
 * showCurrentScreen or any observer fires, because router is lateinit. Most observers ignore null,
 * show their screen on true and hide it on false; retry, review, instructions and dynamic capture
 * act only on true, and the fragment-visible observer acts only on false. startSession and
 * resetSession share clearFlags to reset pending step flags, and a cleared error goes through a
 * delayed splash check.
 */
package com.gallaza.gallazaSdk.core.ui.view

import android.os.Handler
import androidx.fragment.app.FragmentManager
import sdk.internal.flow.events.tracking.EventTracker
import sdk.shared.core.navigation.ScreenRouter

open class SessionFlowActivity : GallazaBaseActivity() {

    /**
     * Reading this before initRouter assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var router: ScreenRouter
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, so
     * postDelayed runnables run on that same thread.
     */
    val handler = Handler()

    /**
     * The flag goes straight into the ScreenRouter constructor; call this before registering any
     * observer that uses router.
     */
    fun initRouter(isDesignV2: Boolean) {
        router = ScreenRouter(isDesignV2)
    }

    fun startSession() {
        // The initial screen is shown only when no fragment with this tag is attached. clearFlags
        // and onSessionStarted still run in both cases.
        if (supportFragmentManager.findFragmentByTag("IdentificationSessionInitialFragment") == null) {
            showCurrentScreen()
        }
        clearFlags()
        mainViewModel.onSessionStarted()
    }

    fun resetSession() {
        // When a flow is already in progress, the visible screen is kept and only the flags below
        // are reset.
        if (!mainViewModel.isFlowInProgress()) {
            showCurrentScreen()
        }
        clearFlags()
        mainViewModel.setRestartRequested(false)
        mainViewModel.setSessionActive(false)
    }

    fun clearFlags() {
        // This writes the LiveData value directly, which LiveData allows only on the main thread.
        // An active observeLivenessStep observer reacts to the false by hiding liveness and
        // calling setFragmentVisible(false).
        mainViewModel.livenessStep().value = false
        mainViewModel.setRetryAnalysisEvent(false)
        mainViewModel.setNavigateToDocumentCamera(false)
        mainViewModel.setUploadPending(false)
        mainViewModel.setReviewPending(false)
        mainViewModel.setNavigateToResults(false)
    }

    // Continues the flow after a short delay if the splash screen is still shown
    private fun postSplashCheck(manager: FragmentManager) {
        // The tag is checked when the 400 ms delay ends, not when the runnable is posted. If the
        // splash fragment is gone by then, nothing happens.
        handler.postDelayed({
            if (manager.findFragmentByTag("SplashScreenFragment") != null) routeAfterSplash()
        }, 400)
    }

    private fun routeAfterSplash() {
        // A flow in progress is resumed by raising a request flag instead of replacing the screen
        // with the initial one.
        if (mainViewModel.isFlowInProgress()) {
            mainViewModel.setResumeRequested(true)
        } else {
            showCurrentScreen()
        }
    }

    fun showCurrentScreen() {
        router.showInitialScreen(supportFragmentManager)
    }

    fun observeVerificationStep() {
        mainViewModel.verificationStep().observe(this) { value ->
            if (value != null) {
                if (value) {
                    // The retry flag is read at the moment the true value arrives, not when the
                    // observer is registered.
                    router.showVerification(supportFragmentManager, mainViewModel.isVerificationRetry())
                } else {
                    router.hideVerification(supportFragmentManager)
                }
            }
        }
    }

    fun observeLivenessStep() {
        mainViewModel.livenessStep().observe(this) { value ->
            if (value != null) {
                if (value) {
                    router.showLiveness(supportFragmentManager)
                    // Liveness and result screens both report visibility to the view model
                    // alongside the router call.
                    mainViewModel.setFragmentVisible(true)
                } else {
                    router.hideLiveness(supportFragmentManager)
                    mainViewModel.setFragmentVisible(false)
                }
            }
        }
    }

    fun observeDocumentStep() {
        mainViewModel.documentStep().observe(this) { value ->
            if (value != null) {
                if (value) {
                    // On a retake the document screen opens directly. The retake flag is then
                    // cleared, so the next true value shows document selection instead.
                    if (mainViewModel.isDocumentRetake()) {
                        router.showDocument(supportFragmentManager, true)
                        mainViewModel.setRetakeDocument(false)
                    } else {
                        router.showDocumentSelection(supportFragmentManager, true)
                    }
                } else {
                    // Unlike the other steps, false does not hide a document screen; it returns to
                    // the verification screen.
                    router.showVerification(supportFragmentManager)
                }
            }
        }
    }

    fun observeStartScreens() {
        // Back to the initial screen, from the document list or on a reset with the agreement view.
        mainViewModel.returnToInitialFragmentEvent.observe(this) {
            if (it == true) showCurrentScreen()
        }
        // The language buttons raise the instructions event; the dialog closes through navigateBack.
        mainViewModel.instructionsEvent.observe(this) {
            if (it == true) router.showLanguageSelection(supportFragmentManager)
        }
        // Only false acts here, closing the language selection. True is ignored.
        mainViewModel.fragmentVisibleEvent.observe(this) {
            if (it == false) router.hideLanguageSelection(supportFragmentManager)
        }
    }

    fun observeRetry() {
        // A null or false value is ignored, and nothing is hidden here.
        mainViewModel.retryRequested().observe(this) { retry ->
            if (retry != null && retry) {
                router.showRetry(supportFragmentManager)
            }
        }
    }

    fun observeCaptureStep() {
        mainViewModel.captureStep().observe(this) { value ->
            if (value != null) {
                if (value) {
                    // Both conditions are needed for the capture screen. For example, a retake
                    // with capture unavailable still goes to capture selection.
                    if (mainViewModel.isDocumentRetake() && mainViewModel.isCaptureAvailable()) {
                        router.showCapture(supportFragmentManager)
                    } else {
                        router.showCaptureSelection(supportFragmentManager)
                    }
                } else {
                    // The tracking call runs before the capture screen is hidden.
                    EventTracker.track()
                    router.hideCapture(supportFragmentManager)
                }
            }
        }
        // This passes true to both router calls and checks only capture availability, not the
        // retake flag.
        mainViewModel.dynamicCapture().observe(this) { dynamicCaptureOn ->
            if (dynamicCaptureOn != null && dynamicCaptureOn) {
                if (mainViewModel.isCaptureAvailable()) {
                    router.showCapture(supportFragmentManager, true)
                } else {
                    router.showCaptureSelection(supportFragmentManager, true)
                }
            }
        }
        // The next side of the same document is taken with the same camera.
        mainViewModel.sameDocumentStepEvent.observe(this) { router.hideCapture(supportFragmentManager) }
    }

    fun observeConsent() {
        mainViewModel.consentStep().observe(this) {
            if (it != null) {
                if (it) {
                    router.showConsent(supportFragmentManager)
                } else {
                    router.hideConsent(supportFragmentManager)
                }
            }
        }
    }

    fun observeUpload() {
        mainViewModel.uploadStep().observe(this) {
            if (it != null) {
                if (it) {
                    router.showUpload(supportFragmentManager)
                } else {
                    router.hideUpload(supportFragmentManager)
                }
            }
        }
    }

    fun observeReview() {
        mainViewModel.reviewRequested().observe(this) {
            if (it != null && it) {
                router.showReview(supportFragmentManager)
            }
        }
    }

    fun observeIdentity() {
        mainViewModel.identityStep().observe(this) {
            if (it != null) {
                if (it) {
                    router.showIdentity(supportFragmentManager)
                } else {
                    router.hideIdentity(supportFragmentManager)
                }
            }
        }
    }

    fun observeResult() {
        mainViewModel.resultStep().observe(this) {
            if (it != null) {
                if (it) {
                    router.showResult(supportFragmentManager)
                    // This mirrors observeLivenessStep in pairing each router call with a
                    // fragment-visibility update.
                    mainViewModel.setFragmentVisible(true)
                } else {
                    router.hideResult(supportFragmentManager)
                    mainViewModel.setFragmentVisible(false)
                }
            }
        }
    }

    fun observeDocuments() {
        mainViewModel.documentsStep().observe(this) {
            if (it != null) {
                if (it) {
                    router.showDocuments(supportFragmentManager)
                } else {
                    router.hideDocuments(supportFragmentManager)
                }
            }
        }
    }

    fun observeNetwork() {
        mainViewModel.networkStep().observe(this) {
            if (it != null) {
                if (it) {
                    router.showNetwork(supportFragmentManager)
                } else {
                    router.hideNetwork(supportFragmentManager)
                }
            }
        }
    }

    fun observeErrors() {
        mainViewModel.errorStep().observe(this) {
            if (it != null) {
                if (it) {
                    router.showError(supportFragmentManager)
                } else {
                    // A false error step does not call a hide method. It schedules
                    // postSplashCheck, which after 400 ms resumes or shows the initial screen if
                    // the splash fragment is still attached.
                    postSplashCheck(supportFragmentManager)
                }
            }
        }
    }
}
