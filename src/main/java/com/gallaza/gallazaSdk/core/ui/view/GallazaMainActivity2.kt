/*
 * Runs the identification flow's host activity: it routes back presses, shows the restart and
 * abort dialogs, rebuilds view-model state when the activity is recreated, and turns view-model
 * LiveData into navigation calls. Back handling looks up which tagged fragment is present and then
 * either navigates, opens a dialog or does nothing. The restart dialog's negative button and the
 * confirmation screen's back press both lead to handleRestart. handleRestart picks one of three
 * exits: resetToStart, onSessionReset or submitSavedOrExit. restoreState sets up mainViewModel
 * either from a saved Bundle or from GallazaController's settings, and the observe methods
 * subscribe this activity to mainViewModel LiveData.
 */
package com.gallaza.gallazaSdk.core.ui.view

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import app.dialogs.applyButtonsStyle
import app.dialogs.DialogCreator
import app.dialogs.DialogFactory
import app.identification.results.ui.IdentificationResultsFragment
import app.ui.variant.SealedOption
import com.google.android.material.snackbar.Snackbar
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaIdentificationStatus
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.idenfysdk.core.extensions.livedataextensions.EventObserver
import com.gallaza.idenfysdk.core.internal.settings.GallazaInternalSettings
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.networking.Status
import com.gallazaSdk.R
import com.gallaza.idenfysdk.core.networking.Resource
import sdk.internal.flow.camera.analysis.model.DocumentAnalysisEvent
import sdk.internal.flow.events.tracking.EventTracker
import java.util.Locale

/**
 * Being open lets the class be subclassed, and implementing RetryListener lets
 * IdentificationResultsFragment call onRetryRequested on this activity.
 */
open class GallazaMainActivity2 : ResultActivity(), IdentificationResultsFragment.RetryListener {

    /**
     * Written only by onDocumentTypeSelected, and it is set even when camera permission is
     * missing, so it holds the last choice rather than the one actually applied.
     */
    var documentType: DocumentTypeClass? = null
        private set
    /**
     * Null until showRestartDialog first runs; each later call replaces it with a newly built
     * dialog.
     */
    var restartAlertDialog: AlertDialog? = null
        private set
    /**
     * Assigned only in showAbortDialog, so reading it before the first abort dialog throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var closeAppAlertDialog: AlertDialog
    /**
     * True while the document-capture LiveData last reported true, and false once it reports
     * anything else.
     */
    var permissionPending = false

    /**
     * This handler only closes the dialog, so the user stays on the current screen.
     */
    private val restartDialogPositive: (DialogInterface, Int) -> Unit = { dialog, _ ->
        dialog.dismiss()
    }

    /**
     * handleRestart runs before the dismiss, so the restart path is already chosen while the
     * dialog is still up.
     */
    private val restartDialogNegative: (DialogInterface, Int) -> Unit = { dialog, _ ->
        handleRestart()
        dialog.dismiss()
    }

    private val abortDialogPositive: (DialogInterface, Int) -> Unit = { dialog, _ ->
        dialog.dismiss()
    }

    /**
     * This handler does not dismiss the dialog; it leaves the outcome entirely to
     * submitSavedOrExit.
     */
    private val abortDialogNegative: (DialogInterface, Int) -> Unit = { _, _ ->
        submitSavedOrExit()
    }

    /**
     * super.onBackPressed is never called, so the default back behaviour never finishes the
     * activity.
     */
    override fun onBackPressed() {
        handleBackPress()
    }

    /**
     * All tags are looked up first, and the checks below are ordered by precedence: language
     * selection, upload photo, confirmation, authentication, then the camera and result screens,
     * splash, the initial session screen, and finally the fallback. If several fragments are
     * present, the earliest check wins.
     */
    private fun handleBackPress() {
        val authenticationFragment: Fragment? = supportFragmentManager.findFragmentByTag("AuthenticationFragment")
        val documentsCameraSessionFragment: Fragment? = supportFragmentManager.findFragmentByTag("DocumentsCameraSessionFragment")
        val splashScreenFragment: Fragment? = supportFragmentManager.findFragmentByTag("SplashScreenFragment")
        val documentPhotoResultFragment: Fragment? = supportFragmentManager.findFragmentByTag("DOCUMENT_PHOTO_RESULT_FRAGMENT")
        val faceCameraResultFragment: Fragment? = supportFragmentManager.findFragmentByTag("FACE_CAMERA_RESULT_FRAGMENT")
        val faceCameraSessionFragment: Fragment? = supportFragmentManager.findFragmentByTag("FACE_CAMERA_SESSION_FRAGMENT")
        val documentScanningFragment: Fragment? = supportFragmentManager.findFragmentByTag("DocumentScanningFragment")
        val identificationSessionInitialFragment: Fragment? = supportFragmentManager.findFragmentByTag("IdentificationSessionInitialFragment")
        val designV2ConfirmationFragment: Fragment? = supportFragmentManager.findFragmentByTag("ConfirmationFragment")
        val designV2UploadPhotoFragment: Fragment? = supportFragmentManager.findFragmentByTag("UploadPhotoFragment")
        // When the language selection screen is present, the view model steps back and no other
        // screen is considered.
        supportFragmentManager.findFragmentByTag("LanguageSelectionFragment")?.let {
            mainViewModel.navigateBack()
        } ?: run {
            // Routes to the upload-photo screen again and turns the loading overlay on, then
            // stops.
            designV2UploadPhotoFragment?.let {
                router.navigateToUploadPhoto(supportFragmentManager)
                mainViewModel.setLoadingOverlay(true)
                return
            }
            // Back on the confirmation screen restarts straight away through handleRestart, with
            // no confirmation dialog.
            designV2ConfirmationFragment?.run {
                router.navigateToConfirmation(supportFragmentManager)
                handleRestart()
                return
            }
            // On the authentication screen back is consumed either way; the restart dialog only
            // appears when the partner requires liveness.
            authenticationFragment?.run {
                if (mainViewModel.isLivenessRequired()) {
                    showRestartDialog()
                }
                return
            }
            when {
                // Any camera, scanning or photo-result screen asks for confirmation before the
                // capture is discarded.
                documentPhotoResultFragment != null || faceCameraResultFragment != null || faceCameraSessionFragment != null || documentsCameraSessionFragment != null || documentScanningFragment != null -> {
                    showRestartDialog()
                }
                // Back is ignored while the splash screen is shown.
                splashScreenFragment != null -> {
                    return
                }
                identificationSessionInitialFragment != null -> {
                    showAbortDialog()
                }
                else -> {
                    // With the agreement screen set up, back returns to the initial fragment
                    // instead of offering to abort.
                    if (mainViewModel.sdkSettings.setupAgreementFragment) {
                        mainViewModel.returnToInitialFragmentEvent.value = true
                    } else {
                        showAbortDialog()
                    }
                }
            }
        }
    }

    /**
     * authenticationResult must be non-null or the !! throws. The raw retake steps go to the UI
     * use case, their string form goes to setupStepValues, and the retake flag is set before
     * navigateNext so it is already in place when navigation happens. The isFacePhotoExists
     * argument is not read.
     */
    override fun onRetryRequested(isFacePhotoExists: Boolean?) {
        mainViewModel.apply {
            val steps = getRetakeSteps(
                authenticationResult!!.retakeSteps
            )
            identificationSessionUIUseCase.updateRetakeSteps(authenticationResult!!.retakeSteps)
            setupStepValues(
                steps
                    .map { it.toString() }
            )
            setRetakeDocument(true)
            navigateNext()
        }
    }

    fun onDocumentTypeSelected(documentTypeClass: DocumentTypeClass) {
        documentType = documentTypeClass
        // With permission granted, the document type is applied after a 300 ms delay through a
        // Handler on the current thread's looper. Without permission, a snackbar appears only once
        // permission has been denied; otherwise nothing happens here.
        if (checkCameraPermission()) {
            Handler().postDelayed({
                mainViewModel.setDocumentTypeNow(documentTypeClass)
            }, 300)
        } else {
            if (isCameraPermissionDenied) {
                val message: String = resources.getString(R.string.gallaza_permission_asks_to_provide_camera_permission_manually)
                showSnackbar(message, mainViewModel.sdkSettings)
            }
        }
    }

    private fun showSnackbar(message: String, gallazaSettings: GallazaSettings) {
        // The design V2 flow shows the snackbar in the fragments' coordinator layout, and the
        // older flow shows it in the activity root.
        val container = if (gallazaSettings.isDesignV2FlowEnabled) R.id.gallaza_coordinatorlayout_main_fragments_container else R.id.gallaza_layout_activity_main_root
        Snackbar.make(findViewById<View>(container), message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Each call builds a new dialog and overwrites closeAppAlertDialog. Button styling comes after
     * show(), because an AlertDialog's buttons are only created once it is shown.
     */
    private fun showAbortDialog() {
        closeAppAlertDialog = DialogCreator.createDialog(
            DialogFactory.createBuilder(
                this,
                R.string.gallaza_alert_title_abort_identification_information,
                R.string.gallaza_alert_message_abort_identification_information,
                R.string.gallaza_alert_negative_button_abort_identification_information,
                R.string.gallaza_alert_positive_button_abort_identification_information,
                abortDialogPositive,
                abortDialogNegative
            )
        )
        closeAppAlertDialog.show()
        closeAppAlertDialog.applyButtonsStyle(this, mainViewModel.isDesignV2Flow)
    }

    /**
     * Clears the event tracker, clears flags only outside the design V2 flow, returns to the
     * initial fragment, and clears the view model's documentDisposables.
     */
    private fun onSessionReset() {
        EventTracker.clear()
        if (!mainViewModel.isDesignV2Flow) {
            clearFlags()
        }
        mainViewModel.returnToInitialFragmentEvent.value = true
        mainViewModel.documentDisposables.clear()
    }

    /**
     * A non-null bundle means the activity is being recreated, so skipActivityResult is set to
     * true. Both settings parcels must be present or the !! throws. A custom font is applied only
     * in this branch, while a fresh start applies only the locale.
     */
    fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            skipActivityResult = true
            // Restored settings are pushed back into the controller so later code reading
            // GallazaController sees the same settings as the view model.
            val gallazaSettings = savedInstanceState.getParcelable<GallazaSettings?>(GALLAZA_SETTINGS_KEY)?.also {
                GallazaController.getInstance().settings = it
            }
            val gallazaInternalSettings: GallazaInternalSettings? = savedInstanceState.getParcelable<GallazaInternalSettings>("GALLAZA_INTERNAL_SETTINGS_KEY")
            mainViewModel.setupViewModel(gallazaSettings!!, gallazaInternalSettings!!, true)
            applyCustomLocale(gallazaSettings)
            applyCustomFont(gallazaSettings)
            val authenticationResultData: AuthenticationResultResponseInternal? = savedInstanceState.getParcelable<AuthenticationResultResponseInternal>("IDENTIFICATION_RESPONSE_DATA_KEY")
            if (authenticationResultData != null) {
                // The status is compared without regard to case. An approved result goes through
                // setAuthenticationResultData, and any other status is stored directly on
                // authenticationResult.
                if (GallazaIdentificationStatus.APPROVED.status.equals(authenticationResultData.identificationStatus, ignoreCase = true)) {
                    mainViewModel.setAuthenticationResultData(authenticationResultData)
                } else {
                    mainViewModel.authenticationResult = authenticationResultData
                }
            }

            val gallazaError = savedInstanceState.getParcelable<GallazaError>(GALLAZA_ERROR_RESPONSE_KEY)
            // A saved error finishes the activity: with activity results it returns ERROR_CODE
            // plus an ON_ERROR extra, and with a static listener it stores the error on
            // GallazaController. If neither applies, the error is left unused.
            if (gallazaError != null) {
                if (GallazaController.getInstance().settings.isWithActivityResults) {
                    val data = Intent()
                    data.putExtra("ON_ERROR", gallazaError.gallazaErrorResponse)
                    setResult(GallazaController.ERROR_CODE, data)
                    finish()
                } else {
                    if (isWithStaticListener()) {
                        GallazaController.gallazaError = gallazaError.gallazaErrorResponse
                        finish()
                    }
                }
            }
        } else {
            skipActivityResult = false
            mainViewModel.setupViewModel(GallazaController.getInstance().settings, GallazaInternalSettings(), false)
            applyCustomLocale(GallazaController.getInstance().settings)
        }
    }

    /**
     * Nothing happens when customLocale is null. Otherwise the string becomes the JVM default
     * locale and is written into this activity's configuration object, which is then pushed to the
     * base context's resources.
     */
    private fun applyCustomLocale(gallazaSettings: GallazaSettings) {
        gallazaSettings.customLocale?.let {
            val conf: Configuration = resources.configuration
            val locale = Locale(it)
            Locale.setDefault(locale)
            conf.locale = locale
            baseContext.resources.updateConfiguration(conf, baseContext.resources.displayMetrics)
        }
    }

    /**
     * If the asset fails to load, the exception is printed and the settings keep whatever typeface
     * they already had.
     */
    private fun applyCustomFont(gallazaSettings: GallazaSettings) {
        gallazaSettings.customFontPath?.let {
            try {
                gallazaSettings.setCustomTypeface(Typeface.createFromAsset(applicationContext.assets, it))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Only a true value does any work: once permission is granted it loads device info and sets
     * capture back to false. If permission has been denied, it shows the same manual-permission
     * snackbar as onDocumentTypeSelected.
     */
    fun observeCameraPermission() {
        mainViewModel.getDocumentCapture().observe(this, Observer {
            if (it == true) {
                permissionPending = true
                if (checkCameraPermission()) {
                    mainViewModel.loadDeviceInfo()
                    mainViewModel.setDocumentCapture(false)
                } else {
                    if (isCameraPermissionDenied) {
                        val message: String = resources.getString(R.string.gallaza_permission_asks_to_provide_camera_permission_manually)
                        showSnackbar(message, mainViewModel.sdkSettings)
                    }
                }
            } else {
                permissionPending = false
            }
        })
    }

    fun observeNavigationEvent() {
        mainViewModel.documentAnalysisEvent.observe(this, Observer {
            when (it) {
                // Requesting and Retry need no screen change here.
                DocumentAnalysisEvent.Requesting, DocumentAnalysisEvent.Retry -> {
                }
                // A running flow keeps its screen, as after the splash.
                DocumentAnalysisEvent.Completed -> {
                    if (!mainViewModel.isFlowInProgress()) showCurrentScreen()
                }
            }
        })
    }

    fun observeResponseEvents() {
        // FirstOption is ignored, SecondOption and the Instructions or CameraSession options all
        // call navigateNext, and ThirdOption requests a retry of the analysis.
        mainViewModel.navigationEventLiveData.observe(this, EventObserver {
            when (it) {
                SealedOption.FirstOption -> {
                }
                SealedOption.SecondOption -> {
                    mainViewModel.navigateNext()
                }
                SealedOption.ThirdOption -> {
                    mainViewModel.setRetryAnalysisEvent(true)
                }
                // A chosen document moves to its first step, whose camera shows the instructions itself.
                SealedOption.Instructions, SealedOption.CameraSession -> {
                    mainViewModel.navigateNext()
                }
            }
        })
    }

    fun observeLoadingState() {
        // Null values are skipped. Loading turns face capture on and success turns it off, while
        // any other status leaves it unchanged.
        mainViewModel.initialLoadingResult.observe(this, Observer {
            if (it == null) return@Observer
            when (it.status) {
                Status.SUCCESS -> {
                    mainViewModel.setFaceCaptureLiveData(false)
                }
                Status.LOADING -> {
                    mainViewModel.setFaceCaptureLiveData(true)
                }
                else -> {}
            }
        })
    }

    /**
     * The dialog is rebuilt each time and replaces restartAlertDialog; styling is applied after
     * show(), for the same reason as in showAbortDialog.
     */
    fun showRestartDialog() {
        restartAlertDialog = DialogCreator.createDialog(
            DialogFactory.createBuilder(
                this,
                R.string.gallaza_alert_title_restart_identification_information,
                R.string.gallaza_alert_message_restart_identification_information,
                R.string.gallaza_alert_negative_button_restart_identification_information,
                R.string.gallaza_alert_positive_button_restart_identification_information,
                restartDialogPositive,
                restartDialogNegative
            )
        )
        restartAlertDialog?.show()
        restartAlertDialog?.let {
            it.applyButtonsStyle(this, mainViewModel.isDesignV2Flow)
        }
    }

    /**
     * Precedence: the partner policy is checked first, and it must be exactly true, so null or
     * false falls through. Then comes the initial-view check, and submitSavedOrExit handles every
     * other case.
     */
    fun handleRestart() {
        if (mainViewModel.getPartnerInfoPolicy() == true) {
            resetToStart()
        } else if (mainViewModel.isInitialViewNeeded()) {
            onSessionReset()
        } else {
            submitSavedOrExit()
        }
    }

    /**
     * Unlike onSessionReset, this path leaves the event tracker alone and clears flags in both
     * design flows. It first posts an empty successful authentication resource, then shows the
     * current screen.
     */
    fun resetToStart() {
        mainViewModel.apply {
            authenticationResultResponseLiveData.value = Resource.success(null)
            showCurrentScreen()
            clearFlags()
            clearDocumentState()
        }
    }
}
