package com.gallaza.gallazaSdk.core.ui.view

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.google.android.material.appbar.AppBarLayout
import com.gallaza.gallazaSdk.CoreSdkInitialization.FontEnum
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.idenfysdk.core.features.OnDocumentScanningFeatureListener
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallazaSdk.R
import app.document.result.CameraSessionFragment
import app.identification.results.ui.IdentificationResultsFragment

/**
 * The purpose of this class is to configure UI elements and their visibility, such as toolbar, etc.
 */
class GallazaMainActivity : GallazaMainActivity2(),
    IdentificationResultsFragment.ResultsHost,
    CameraSessionFragment.BackCallback,
    OnDocumentScanningFeatureListener
{
    /**
     * The toolbar of the current layout
     */
    lateinit var toolbar: Toolbar

    /**
     * The app bar of the first design layout.
     * Its visibility is set using the [AppBarLayout.setVisibility] method.
     */
    private var appBarLayout: AppBarLayout? = null

    /**
     * Back button of the current layout
     */
    private var backImageView: AppCompatImageView? = null


    var titleTextView: TextView? = null
        private set
    private var selectDocumentTypeView: TextView? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Enabled before super.onCreate so vector resources can be inflated from the first layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)

        LoggingHelper.LogLifecycleInfo("onCreateCameraPreviewActivity")

        // Runs before the settings are read so restored state is in place first.
        restoreState(savedInstanceState)

        /*
		reads the identification results settings of the session
		 */
        readIdentificationResultsSettings()

        // Depends on the design flag from settings, so it must follow state restoration.
        initRouter(mainViewModel.sdkSettings.isDesignV2FlowEnabled)

        /*
		resets the session if the activity was recreated after the ViewModel was initialized
		 */
        resetSessionIfRecreated(savedInstanceState)

        /*
		 sets the theme, the layout and the toolbar
		  */
        setupThemeAndLayout()

        observeLoadingState()

        observeNetwork()

        observeConsent()

        observeUpload()

        observeReview()

        observeIdentity()

        observeVerificationStep()

        observeDocuments()

        observeDocumentStep()

        observeStartScreens()

        /*
		responsible for showing/hiding the [backImageView] based on the camera loading state of the ViewModel
		 */
        observeBackButtonVisibility()

        observeRetry()

        observeCaptureStep()

        observeErrors()

        observeLivenessStep()

        observeResult()

        observeCameraPermission()

        observeResponseEvents()

        observeNavigationEvent()

        observeResults()

        observeSdkState()

        observeResultFlow()

        /*
		 Registers the ViewModel's LifecycleObserver,
		 which receives information about the whole process lifecycle.
		 */
        addProcessLifecycleObserver()

        /*
			Checks the authentication flow again when the app goes to the background
		 */
        observeAppInBackground()
    }

    override fun onStart() {
        super.onStart()
        LoggingHelper.LogLifecycleInfo("onStartCameraPreviewActivity")

        // Controllers may be null before a session is set up; start and stop are skipped then.
        val cameraSessionController = mainViewModel.identificationSessionUiController

        if (cameraSessionController != null) {
            cameraSessionController.start()
        }

        val authPollContract = mainViewModel.stepsStateController

        if (authPollContract != null) {
            // Polling runs only between onStart and onStop, so it pauses while the activity is
            // hidden.
            authPollContract.restart()
        }
    }

    override fun onResume() {
        super.onResume()
        LoggingHelper.LogLifecycleInfo("onResumeCameraPreviewActivity")
    }

    override fun onPostResume() {
        super.onPostResume()

        // The grant is handled here rather than in the permission callback, once the activity is
        // resumed; the flag is cleared first so it is processed only once.
        if (isCameraPermissionGranted)
        {
            setCameraPermissionGranted(false)

            if (permissionPending)
            {
                mainViewModel.loadDeviceInfo()
                mainViewModel.setDocumentCapture(false)
            } else {
                // With no pending permission and no document type selected, the grant triggers
                // nothing.
                if (documentType != null) {
                    mainViewModel.setDocumentTypeNow(documentType!!)
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()

        val cameraSessionController = mainViewModel.identificationSessionUiController

        if (cameraSessionController != null) {
            cameraSessionController.stop()
        }

        LoggingHelper.LogLifecycleInfo("onStopCameraPreviewActivity")

        val authPollContract = mainViewModel.stepsStateController

        if (authPollContract != null) {
            authPollContract.stop()
        }
    }

    /**
     * Removes pending handler callbacks before the activity is destroyed
     */
    override fun onDestroy() {
        // Pending callbacks are cleared before destruction so none run against a destroyed
        // activity.
        stateHandler.removeCallbacksAndMessages(null)
        handler.removeCallbacksAndMessages(null)
        successHandler.removeCallbacksAndMessages(null)

        super.onDestroy()

        LoggingHelper.LogLifecycleInfo("onDestroyCameraPreviewActivity")
    }

    private fun resetSessionIfRecreated(savedInstanceState: Bundle?) {
        // It triggers the logic only if the activity was destroyed and recreated
        val wasAlreadyInitialized = mainViewModel.isInitialized
        // Both conditions are needed: a saved bundle alone may mean first creation of the
        // ViewModel, which needs no reset.
        if (wasAlreadyInitialized && savedInstanceState != null) {
           resetSession()
        }
    }

    private fun readIdentificationResultsSettings() {
        val settings = mainViewModel.sdkSettings

        if (settings.gallazaIdentificationResultsSettings == null) {
        }
    }

    /**
     * Sets the theme and the layout of the chosen design and sets up the toolbar and the back button
     */
    private fun setupThemeAndLayout() {

        if (mainViewModel.isDesignV2Flow) {
            setTheme(R.style.GallazaThemeV2)
            this.setContentView(R.layout.gallaza_activity_main_v2)
            // The two layouts use different view ids; appBarLayout is found only in the first
            // design and stays null in V2.
            toolbar = findViewById(R.id.gallaza_toolbar_common);
            backImageView = findViewById(R.id.gallaza_imageview_common_back_button)
        } else {
            setTheme(R.style.GallazaTheme);
            this.setContentView(R.layout.gallaza_activity_main_layout)
            appBarLayout = findViewById(R.id.gallaza_app_bar_layout_activity_main_root);
            backImageView = findViewById(R.id.backImage)
            toolbar = findViewById(R.id.gallaza_toolbar_activity_main_root)

        }

        // Looked up after setContentView; either may be null if the chosen layout lacks the id.
        titleTextView = findViewById(R.id.toolbar_title)
        selectDocumentTypeView = findViewById(R.id.select_document_type)

        backImageView?.setOnClickListener {
            onBackPressed()
        }

        // Sets up the default toolbar
        setupToolbar(toolbar)

        // Fonts are applied here, after titleTextView and selectDocumentTypeView are bound.
        configureToolbar()

        // Set after setSupportActionBar, since setting the action bar can replace the navigation
        // listener.
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun configureToolbar() {
        val settings = mainViewModel.sdkSettings

        applyFonts()

        setActionBarVisibility(settings.actionBarEnabled)
    }

    /**
     * Shows or hides the app bar of the first design layout.
     *
     * @param shouldShowActionBar             Whether the main ActionBar should be shown, or not.
     */
    private fun setActionBarVisibility(shouldShowActionBar: Boolean) {
        // Visibility is changed only in the first design; in V2 appBarLayout is null anyway.
        if (!mainViewModel.isDesignV2Flow) {
            if (appBarLayout != null) {
                appBarLayout!!.visibility = if (shouldShowActionBar) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Applies the SDK fonts to the document type selection title and the toolbar title
     */
    private fun applyFonts()
    {
        val identitySdkSettings = GallazaController.getInstance().settings

        if (identitySdkSettings != null)
        {
            selectDocumentTypeView?.typeface = identitySdkSettings.getGallazaBold(FontEnum.DEFAULT_BOLD);
            titleTextView?.typeface = identitySdkSettings.getGallazaFont(FontEnum.DEFAULT_BOLD);
        }
    }

    private fun observeBackButtonVisibility() {
        mainViewModel.cameraLoadingEvent.observe(this, Observer { isVisible ->
            isVisible?.let {
                if (it) {
                    // Show the back image view
                    backImageView?.visibility = View.VISIBLE
                } else {
                    // Hide the back image view
                    backImageView?.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Sets the toolbar as the support action bar and configures its title and home button
     */
    fun setupToolbar(toolbar: Toolbar?) {

        titleTextView?.setText(R.string.gallaza_documents_selection_toolbar_title);

        setSupportActionBar(toolbar)

        // Elevation is in pixels here, not dp.
        supportActionBar?.elevation = 4f

        supportActionBar?.setDisplayShowTitleEnabled(false)

        // The title is shown through titleTextView instead, so the action bar title is blanked.
        supportActionBar?.title = ""

        // V2 supplies its own back image, so the home-as-up arrow is hidden there.
        if(mainViewModel.isDesignV2Flow) supportActionBar?.setDisplayHomeAsUpEnabled(false)
        else supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onBack(autoNavigation: Boolean) {
        onBackPressed()
    }

    override fun OnProvideDocScanningResults(bitmap: Bitmap) {
        mainViewModel.uploadDocumentPhoto(bitmap)
    }

    override fun onDocScanningBackPressed(isBack: Boolean) {
        if (isBack) onBackPressed()
    }

    override fun onDocScanningDismiss(isDissmiss: Boolean) {
        handleRestart()
        restartAlertDialog?.dismiss()
    }

    override fun fragmentShouldBeSwitched() {
        mainViewModel.setNavigateToDocumentCamera(true)
    }

    // The document analysis failed: the flow goes on with the document type it has.
    fun onDocumentAnalysisErrorConfirmed() {
        mainViewModel.navigateNext()
    }
}
