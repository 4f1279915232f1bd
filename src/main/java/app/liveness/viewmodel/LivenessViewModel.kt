/*
 * Runs a face-liveness check through the Zoom SDK from a ViewModel and reports the outcome through
 * LiveData. initialize must run first: it stores the two use cases, sets SDK options and UI
 * customization, then starts a license load and subscribes to the session callback subjects. A
 * loaded license goes to initializeZoom, whose callback either posts a readiness result, opens a
 * session, or retries through retryZoomInit up to maxRetries times. Session events from
 * ZoomProcessorSubjects are re-emitted on the main thread into zoomSuccess, zoomError and
 * zoomSessionState. Most entry points first check that the optional GallazaLivenessHelper class
 * can be loaded, and return early if it can't.
 */
package app.liveness.viewmodel

import app.sdk.core.liveness.data.license.ZoomLicense
import app.sdk.core.liveness.settings.LivenessSettings
import app.facemap.ZoomLicenseUseCase
import app.facemap.ZoomProcessorSubjects
import app.upload.SingleEventLiveData
import android.app.Activity
import android.graphics.Typeface
import android.os.AsyncTask
import android.util.Log
import android.util.Pair
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.facetec.zoom.sdk.ZoomAuditTrailType
import com.facetec.zoom.sdk.ZoomCustomization
import com.facetec.zoom.sdk.ZoomExitAnimationStyle
import com.facetec.zoom.sdk.ZoomFeedbackCustomization
import com.facetec.zoom.sdk.ZoomFrameCustomization
import com.facetec.zoom.sdk.ZoomSDK
import com.facetec.zoom.sdk.ZoomSDKStatus
import com.facetec.zoom.sdk.ZoomSessionActivity
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.api.liveliness.GallazaLivenessUIHelper
import com.gallaza.gallazaSdk.api.liveliness.GallazaLivenessUISettings
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.idenfyliveness.GallazaLivenessHelper
import com.gallaza.idenfyliveness.Result
import com.gallazaSdk.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class LivenessViewModel : ViewModel() {
    /**
     * Readiness result from SDK initialization: the Boolean says whether the SDK can be used, and
     * the String holds the status text. INITIALIZED posts (true, "INITIALIZED"),
     * GRACE_PERIOD_EXCEEDED posts (false, its status text), and running out of retries posts
     * (false, "").
     */
    val livenessResult: MutableLiveData<Result<Pair<Boolean, String>>> = MutableLiveData()
    val zoomSessionState: MutableLiveData<LivenessUiState> = MutableLiveData()
    /**
     * Set on the main thread, either from the progress subject or from launchZoomSession when the
     * device is locked out or past its grace period.
     */
    val zoomError = SingleEventLiveData<Boolean>()
    val zoomSuccess = SingleEventLiveData<Boolean>()

    /**
     * Assigned only in initialize. launchZoomSession, relaunchZoomSession and observeZoomCallbacks
     * throw UninitializedPropertyAccessException if they run before initialize.
     */
    lateinit var handleZoomSDKCallbackUseCase: ZoomProcessorSubjects

    private lateinit var zoomLicenseUseCase: ZoomLicenseUseCase
    /**
     * Set at construction time. It stays null when the helper class can't be loaded in this build.
     */
    private var livenessHelper: GallazaLivenessHelper? = createLivenessHelper()

    /**
     * Counts failed initialization attempts in retryZoomInit. The count goes back to 0 once
     * maxRetries is reached and the failure result is posted.
     */
    private var retryCount = 0
    private var loggingEnabled = false
    private val maxRetries = 5
    private var logTag: String = "gallazaSDKLiveness"
    private val disposables = CompositeDisposable()

    /**
     * PEM public key, passed as is to ZoomSDK.initializeWithLicense together with the license key
     * and developer token.
     */
    private val publicKey = "-----BEGIN PUBLIC KEY-----\n" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArHQrrYUheFa1TE2/UHV5\n" +
            "7DeNI6H7ksrPyHZR4Asm60Cp1qyy3xeJrDFtmOd08s+bhK2l8E4r+SWFuiCcnP0Z\n" +
            "ZpolS1WHdz7J1Fh9Yz5H2/UtXrs632ALOF/x5ub3SwjT85AM1+qBVZ22juFe3h+x\n" +
            "N/2k7ZLP9b2Ol/2za7LMhgu5F2xzKkx319MksbMWeTrDeMqVFsvzjHhSgg2quSpj\n" +
            "q/4t2Q4xMXgf6Fy0sNdlDYaY5QPPG+s7E/yJMHlWrH6rrDdi2Jaic8OZfnyRonWi\n" +
            "GXoJCu2qyesUBTxM0Ip60U8FRgMfP6Adpq+i8ziRPbMO+zRUhSeCBuBp8zGRcWOd\n" +
            "jwIDAQAB\n" +
            "-----END PUBLIC KEY-----\n"

    /**
     * Stays empty until initialize copies in the caller's token. Retries reuse this field, not the
     * argument given to retryZoomInit.
     */
    private var developerToken: String = ""
    /**
     * Makes initialize take effect only once per ViewModel instance, even when the class check
     * fails later in the method.
     */
    private var initialized = false

    /**
     * Bridges the three callback subjects into LiveData. Every subscription is added to
     * disposables, so it is cleared on re-initialization and disposed in onCleared.
     */
    private fun observeZoomCallbacks() {
        if (loggingEnabled) {
            Log.d(logTag, "start observing liveliness results")
        }
        // Each chain delivers on the main thread, because it writes through .value, which
        // MutableLiveData accepts only on the main thread.
        disposables.add(handleZoomSDKCallbackUseCase.cancelSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (loggingEnabled) {
                    Log.d(logTag, "zoom success occurred from UseCase")
                }
                zoomSuccess.value = it
            })


        disposables.add(handleZoomSDKCallbackUseCase.progressSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (loggingEnabled) {
                    Log.d(logTag, "zoom error occurred from UseCase")
                }
                zoomError.value = it
            })

        disposables.add(handleZoomSDKCallbackUseCase.resultSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (loggingEnabled) {
                    Log.d(logTag, "zoom session response from UseCase: $it")
                }
                zoomSessionState.value = it
            })
    }

    /**
     * Ui Customization of Zoom SDK
     */
    private fun buildZoomCustomization(
        activity: Activity?,
        customSettings: GallazaLivenessUISettings?,
        gallazaLivelinessSettings: LivenessSettings,
        gallazaSettings: GallazaSettings?,
        primaryColor: Int,
        secondaryColor: Int,
        overlayColor: Int?,
    ): ZoomCustomization {
        // A prebuilt ZoomCustomization from the caller is returned unchanged, and every default
        // below is skipped, including the frame and exit-animation settings.
        customSettings?.livenessCustomUISettings?.let {
            return it
        }
        val zoomCustomization = ZoomCustomization() // SDK main config
        val zoomFeedbackCustomization = ZoomFeedbackCustomization() // Feedback messaging configuration
        val zoomFrameCustomization = ZoomFrameCustomization() // Face capture frame
        // Base settings shared by both branches below: a full-size frame with no top margin, the
        // feedback background in secondaryColor, and no exit animations.
        zoomFrameCustomization.topMargin = 0
        zoomFrameCustomization.sizeRatio = 1.0f
        zoomFeedbackCustomization.backgroundColors = secondaryColor
        zoomCustomization.mainInterfaceEntryTransitionTime = 1.0
        zoomCustomization.frameCustomization = zoomFrameCustomization
        zoomCustomization.feedbackCustomization = zoomFeedbackCustomization
        zoomCustomization.exitAnimationSuccessCustom = ZoomExitAnimationStyle.NONE
        zoomCustomization.exitAnimationUnsuccessCustom = ZoomExitAnimationStyle.NONE

        // Settings supplied without a prebuilt customization are applied onto the base object by
        // GallazaLivenessUIHelper.
        if (customSettings != null) {
            val gallazaLivenessUIHelper = GallazaLivenessUIHelper(customSettings)
            gallazaLivenessUIHelper.setupCustomLiveness(zoomCustomization)
        } else {
            // With no caller settings, a default theme is built from the two colors and then
            // applied through the same helper.
            val customLivenessUISettings = GallazaLivenessUISettings()
            customLivenessUISettings.livenessFeedbackBackgroundColor = secondaryColor
            customLivenessUISettings.livenessFrameBackgroundColor = primaryColor // bg color
            customLivenessUISettings.livenessFrameColor = primaryColor // bounding frame color
            customLivenessUISettings.livenessFrameWidth = 0 // frame width
            customLivenessUISettings.livenessIdentificationProgressStrokeWidth = 2
            customLivenessUISettings.livenessIdentificationProgressRadialOffset = 6
            customLivenessUISettings.livenessIdentificationProgressStrokeColor = secondaryColor
            customLivenessUISettings.livenessIdentificationOvalProgressColor1 = primaryColor // ring
            customLivenessUISettings.livenessIdentificationOvalProgressColor2 = primaryColor
            // Both when blocks leave the branding and success images unset when gallazaSettings is
            // null, since the null branch does nothing.
            when (gallazaSettings?.isDesignV2FlowEnabled) {
                true -> customLivenessUISettings.livenessOverlayBrandingImage =
                    R.drawable.ic_gallaza_logo_vector_v2

                false -> customLivenessUISettings.livenessOverlayBrandingImage =
                    R.drawable.ic_gallaza_logo_vector_v1

                null -> {}
            }
            customLivenessUISettings.livenessReadyScreenForegroundColor =
                R.color.gallazaSecondColorV2
            customLivenessUISettings.livenessReadyScreenBackgroundColor = primaryColor
            customLivenessUISettings.livenessReadyScreenTextBackgroundColor = secondaryColor
            customLivenessUISettings.livenessReadyScreenButtonBorderColor = secondaryColor
            customLivenessUISettings.livenessReadyScreenButtonBorderWidth = 1
            customLivenessUISettings.livenessReadyScreenButtonCornerRadius = 4
            customLivenessUISettings.livenessReadyScreenButtonBackgroundNormalColor =
                secondaryColor
            customLivenessUISettings.livenessReadyScreenButtonBackgroundHighlightedColor =
                secondaryColor
            customLivenessUISettings.livenessReadyScreenButtonBackgroundDisabledColor =
                R.color.gallazaSecondColorV2
            customLivenessUISettings.livenessReadyScreenShowBrandingImage = true
            customLivenessUISettings.livenessResultScreenForegroundColor = R.color.gallazaSecondColorV2
            customLivenessUISettings.livenessResultScreenIndicatorColor = secondaryColor
            customLivenessUISettings.livenessResultScreenUploadProgressFillColor = secondaryColor
            customLivenessUISettings.livenessResultScreenUploadProgressTrackColor = primaryColor
            customLivenessUISettings.livenessResultScreenShowUploadProgressBar = true
            when (gallazaSettings?.isDesignV2FlowEnabled) {
                true -> customLivenessUISettings.livenessResultScreenResultAnimationSuccessBackgroundImage =
                    R.drawable.gallaza_ic_liveliness_results_success_icon_background_v2

                false -> customLivenessUISettings.livenessResultScreenResultAnimationSuccessBackgroundImage =
                    R.drawable.gallaza_ic_liveliness_results_success_icon_background

                null -> {}
            }
            // The oval progress colors set earlier are always overwritten here: with overlayColor,
            // both become that value, and without it, both become secondaryColor. For example,
            // overlayColor = null with secondaryColor = S leaves both as S, not primaryColor.
            overlayColor?.let {
                customLivenessUISettings.livenessIdentificationOvalProgressColor1 = it
                customLivenessUISettings.livenessIdentificationOvalProgressColor2 = it
            } ?: kotlin.run {
                customLivenessUISettings.livenessIdentificationOvalProgressColor1 = secondaryColor
                customLivenessUISettings.livenessIdentificationOvalProgressColor2 = secondaryColor
            }

            // The feedback font is read from the app's assets through the activity's AssetManager.
            customLivenessUISettings.livenessFeedbackFont =
                Typeface.createFromAsset(activity?.assets, "fonts/hkgrotesk_bold.ttf")

            val gallazaLivenessUIHelper = GallazaLivenessUIHelper(customLivenessUISettings)
            gallazaLivenessUIHelper.setupCustomLiveness(zoomCustomization)
        }

        return zoomCustomization
    }

    /**
     * Global SDK settings for audit-trail image height and time-based session images. initialize
     * applies them before setting the customization and loading the license.
     */
    private fun configureZoomSDK() {
        ZoomSDK.setAuditTrailType(ZoomAuditTrailType.HEIGHT_640)
        ZoomSDK.setTimeBasedSessionImagesEnabled(true)
    }

    /**
     * Zoom SDK initialized here
     */
    private fun initializeZoom(
        activity: Activity,
        livelinessLicense: ZoomLicense,
        openLivelinessOnSuccess: Boolean
    ) {
        // Initializes the SDK with the license key, the stored developer token and the embedded
        // public key. The result comes back through the callback below.
        ZoomSDK.initializeWithLicense(
            activity,
            livelinessLicense.licenseKey,
            developerToken,
            publicKey,
            true,
            object : ZoomSDK.InitializeCallback {
                // Routing of the result: when openLivelinessOnSuccess is true, INITIALIZED opens a
                // session and any other status posts LivenessStateError. Otherwise, INITIALIZED
                // posts (true, status), GRACE_PERIOD_EXCEEDED posts (false, status), and any other
                // status or a failed initialization retries. postValue is used so the posts don't
                // depend on the callback's thread.
                override fun onCompletion(success: Boolean) {
                    if (success) {
                        val status = ZoomSDK.getStatus(activity)
                        if (openLivelinessOnSuccess) {
                            if (status == ZoomSDKStatus.INITIALIZED) {
                                relaunchZoomSession(activity)
                            } else {
                                zoomSessionState.postValue(LivenessStateError(true, null, false))
                            }
                        } else {
                            if (status == ZoomSDKStatus.INITIALIZED) {
                                livenessResult.postValue(Result.Success(Pair(true, status.toString())))
                            } else if (status == ZoomSDKStatus.GRACE_PERIOD_EXCEEDED) {
                                livenessResult.postValue(Result.Success(Pair(false, status.toString())))
                            } else {
                                retryZoomInit(activity, developerToken)
                            }
                        }
                    } else {
                        retryZoomInit(activity, developerToken)
                    }
                }
            })
    }

    /**
     * Drops all RxJava subscriptions, so no callback writes to LiveData after the ViewModel is
     * gone.
     */
    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }

    /**
     * Returns null when the helper class can't be found or construction throws. Otherwise it
     * creates the helper on first use and reuses it after that.
     */
    fun createLivenessHelper(): GallazaLivenessHelper? {
        return try {
            Class.forName("com.gallaza.idenfyliveness.GallazaLivenessHelper")
            if (livenessHelper == null) livenessHelper = GallazaLivenessHelper()
            livenessHelper
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Does nothing when the helper class is missing. Otherwise it runs PreloadLivenessTask on
     * AsyncTask's background executor.
     */
    fun preloadLivenessHelper(activity: Activity?) {
        try {
            Class.forName("com.gallaza.idenfyliveness.GallazaLivenessHelper")
        } catch (e: ClassNotFoundException) {
            return
        }
        AsyncTask.execute(PreloadLivenessTask(activity))
    }

    fun initialize(
        activity: Activity?,
        primaryColor: Int,
        secondaryColor: Int,
        overlayColor: Int?,
        frameWidth: Int,
        developerToken: String,
        customUISettings: GallazaLivenessUISettings?,
        gallazaLivenessSettings: LivenessSettings,
        gallazaSettings: GallazaSettings,
        loggingEnabled: Boolean?,
        logTag: String?,
        zoomLicenseUseCase: ZoomLicenseUseCase,
        handleZoomSDKCallbackUseCase: ZoomProcessorSubjects
    ) {
        if (initialized) return
        initialized = true
        this.zoomLicenseUseCase = zoomLicenseUseCase
        this.handleZoomSDKCallbackUseCase = handleZoomSDKCallbackUseCase
        // A missing helper class stops setup here. The use cases are already stored and
        // initialized is true, so later calls to initialize do nothing.
        try {
            Class.forName("com.gallaza.idenfyliveness.GallazaLivenessHelper")
        } catch (e: ClassNotFoundException) {
            return
        }
        // A null argument keeps the current default: logging off and the built-in tag.
        loggingEnabled?.let { this.loggingEnabled = it }
        logTag?.let { this.logTag = it }
        configureZoomSDK()
        this.developerToken = developerToken
        ZoomSDK.setCustomization(
            buildZoomCustomization(
                activity,
                customUISettings,
                gallazaLivenessSettings,
                gallazaSettings,
                primaryColor,
                secondaryColor,
                overlayColor
            )
        )

        // Resets the license use case and clears old subscriptions before starting a new license
        // load and new observers. clear(), unlike dispose(), leaves the composite usable for the
        // additions that follow.
        this.zoomLicenseUseCase.reset()
        disposables.clear()
        loadZoomLicense(activity)
        observeZoomCallbacks()
    }

    fun loadZoomLicense(
        activity: Activity?,
        openLivelinessOnSuccess: Boolean = false
    ) {
        // A null activity turns this into a no-op, because the SDK needs a context to initialize.
        activity ?: return
        try {
            Class.forName("com.gallaza.idenfyliveness.GallazaLivenessHelper")
        } catch (e: ClassNotFoundException) {
            return
        }

        // The license is fetched on the io scheduler, and initializeZoom then runs on the main
        // thread with the emitted ZoomLicense.
        val d1 = zoomLicenseUseCase.getLicense()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                initializeZoom(activity, it, openLivelinessOnSuccess)
            }
        disposables.add(d1)
    }

    // try multiple times to initialize the zoom SDK
    fun retryZoomInit(activity: Activity?, developerToken: String) {
        // Reloads the license while fewer than maxRetries (5) attempts have failed. With
        // retryCount values 0 to 4, each failure triggers another load. At 5, it resets the count
        // and posts (false, "") instead.
        if (retryCount < maxRetries) {
            loadZoomLicense(activity)
        } else {
            retryCount = 0
            livenessResult.postValue(Result.Success(Pair(false, "")))
        }
        retryCount++
    }

    fun launchZoomSession(activity: FragmentActivity) {
        // When the status is DEVICE_LOCKED_OUT or GRACE_PERIOD_EXCEEDED, no session is opened, and
        // zoomError receives true.
        if (ZoomSDK.getStatus(activity) == ZoomSDKStatus.DEVICE_LOCKED_OUT || ZoomSDK.getStatus(activity) == ZoomSDKStatus.GRACE_PERIOD_EXCEEDED) {
            zoomError.value = true
        } else {
            // The cast requires the caller to be an GallazaMainActivity. Any other FragmentActivity
            // throws ClassCastException.
            ZoomSessionActivity.createAndLaunchZoomSession(
                activity as GallazaMainActivity,
                handleZoomSDKCallbackUseCase
            )
        }
    }

    /**
     * Called from the initialization callback after the status has been confirmed as INITIALIZED,
     * so it skips the lockout check that launchZoomSession does. It keeps the class check and the
     * same activity cast.
     */
    fun relaunchZoomSession(activity: Activity) {
        try {
            Class.forName("com.gallaza.idenfyliveness.GallazaLivenessHelper")
        } catch (e: ClassNotFoundException) {
            return
        }

        ZoomSessionActivity.createAndLaunchZoomSession(
            activity as GallazaMainActivity,
            handleZoomSDKCallbackUseCase
        )

    }
}
