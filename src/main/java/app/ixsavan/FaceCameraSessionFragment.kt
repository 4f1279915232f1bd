/*
 * Runs a front-camera face capture screen in one of two layouts, chosen by the view model's
 * isDesignV2Flow flag. Lifecycle callbacks bind the views, build a Fotoapparat camera with a
 * CameraFrameProcessor in onStart, start it with delayed retries in onResume and stop it in
 * onPause. A capture tap installs a photo listener on the frame processor, and each delivered
 * photo goes through handlePhoto. handlePhoto then waits for the liveness result, reports a
 * missing liveness module, or hands the photo to the view model for face cropping. Three
 * activity-scoped view models hold the shared state, and LiveData observers added in
 * onActivityCreated keep texts, colours, buttons and masks in step with it.
 */
package app.ixsavan

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.appbar.AppBarLayout
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.api.logging.GallazaSDKLoggingSettings
import com.gallaza.gallazaSdk.camerasession.ui.model.ButtonStates
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoToCroppingType
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.idenfyliveness.Result
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.extensions.livedataextensions.observeOnce
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import com.gallazaSdk.R
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.selector.*
import io.fotoapparat.view.CameraView
import java.util.Objects
import app.common.click.ClickBinder
import app.faceframeprocessor.CameraFrameProcessor
import app.gallaza.instructions.ui.InstructionsView
import app.instructions.viewmodel.InstructionViewModel
import app.facemap.HandleZoomSDKCallbackUseCase
import app.facemap.ZoomLicenseUseCase
import app.liveness.viewmodel.LivenessViewModel
import app.photo.CameraSessionViewModel

class FaceCameraSessionFragment : Fragment() {
    /**
     * Inflated view, kept so the current-step observer can look up the session text view later;
     * cleared in onDestroyView.
     */
    private var rootView: View? = null
    /**
     * Preview surface that Fotoapparat renders into; its size is stored with each photo. It is set
     * to null in onDestroyView, after which handlePhoto ignores photos.
     */
    private var cameraView: CameraView? = null
    /**
     * Built anew on every onStart by initCamera, started by restartCamera, and stopped in onPause
     * and before liveness. It is null before the first onStart and again after onDestroyView, so
     * the delayed runnables read it at run time.
     */
    internal var fotoapparat: Fotoapparat? = null

    /**
     * Bound in both layouts; clicks on either back view call goBack. In the older layout the
     * current-step observer hides them while instructions are shown.
     */
    private lateinit var backImageDefault: ImageView
    private lateinit var backTextViewDefault: TextView

    /**
     * Only the older layout has this button, so it stays null in the V2 flow and every use goes
     * through a safe call.
     */
    internal var takePictureButton: AppCompatImageButton? = null

    /**
     * The V2-only views below are assigned only in the V2 branch of bindViews. Every access is
     * guarded by isDesignV2Flow, because reading them in the other layout would throw an
     * uninitialized lateinit error.
     */
    private lateinit var uploadImageButtonV2: AppCompatImageView
    private lateinit var documentTitleV2: TextView
    private lateinit var takePhotoFabV2: ImageView
    private lateinit var takePhotoFabIconV2: ImageView
    private lateinit var appBarV2: AppBarLayout
    /**
     * Created on the thread that builds the fragment. It carries identification-recording tasks
     * and is cleared when the user starts a gallery pick and in onDestroyView.
     */
    internal val uiHandler = Handler()
    /**
     * Kept separate from uiHandler for the liveness launch and the post-liveness restart, so
     * onDestroyView can cancel these along with the other posts.
     */
    private val livenessHandler = Handler()

    /**
     * Points at whichever instruction text view the current step needs. The current-step observer
     * reassigns it, and it is null until the first step arrives.
     */
    private var sessionInformationTextView: TextView? = null
    /**
     * Its visibility follows the camera-ready LiveData, and its margins are reset on every new
     * step.
     */
    private lateinit var croppingPlaceholderImageView: ImageView
    /**
     * The two liveness masks are always shown or hidden together by setLivenessMaskVisible.
     */
    private lateinit var livenessPreviewMask: View
    private lateinit var instructionLivenessPreviewMask: View

    /**
     * Recreated in every onStart before initCamera passes it to the camera builder; capture works
     * by setting a photo listener on it.
     */
    internal lateinit var frameProcessor: CameraFrameProcessor
    /**
     * Only the current-step observer sets this, to true, when a step needs instructions. It
     * selects the text colours and the span colours of the instruction sentence.
     */
    private var isFaceSession = false

    /**
     * When a camera error occurs, this asks the view model to navigate again if another capture
     * attempt is allowed; otherwise it asks the host activity to restart, and nothing happens if
     * the activity is not GallazaMainActivity.
     */
    private val cameraErrorCallback: (error: CameraException) -> Unit = {
        if (gallazaMainViewModel.canRetryDocumentCapture()) {
            gallazaMainViewModel.setNavigateToFaceCamera(true)
        } else {
            (activity as? GallazaMainActivity)?.handleRestart()
        }
    }

    /**
     * The three view models are taken from the host activity in onCreate, so their state is shared
     * with the activity and with any other fragment that asks the same provider.
     */
    internal lateinit var gallazaMainViewModel: CameraSessionViewModel
    private lateinit var instructionViewModel: InstructionViewModel
    internal lateinit var livenessesViewModel: LivenessViewModel

    /**
     * Built in onViewCreated from the bound views and released in onDestroyView; observers that
     * touch it must be registered after onViewCreated.
     */
    private lateinit var instructionView: InstructionsView

    /**
     * Reads the preview's current pixel size. cameraView must be non-null, so callers check it
     * first, as handlePhoto does; before layout both sides are 0.
     */
    private fun computeCameraViewSize() =
        CameraViewSize(cameraView!!.width, cameraView!!.height)

    /**
     * Builds a configuration with the highest preview frame rate and sensor sensitivity. For
     * anti-banding and focus, firstAvailable takes the first listed option the device supports.
     * For example, a camera without continuous picture focus gets continuous video focus, then
     * auto, then fixed.
     */
    private fun configureCamera(frameProcessor: FrameProcessor) {
        CameraConfiguration.builder()
            .previewFpsRange(highestFps())
            .sensorSensitivity(highestSensorSensitivity())
            .frameProcessor(frameProcessor)
            .antiBandingMode(
                firstAvailable(
                    auto(),
                    hz60(),
                    hz50(),
                    none()
                )
            )
            .focusMode(
                firstAvailable(
                    continuousFocusPicture(),
                    continuousFocusVideo(),
                    autoFocus(),
                    fixed()
                )
            )
            .build()
    }

    /**
     * Binds views by the ids of the layout inflated in onCreateView; the two layouts use different
     * ids. The V2 layout adds the capture button, upload button, title and app bar, and the older
     * one adds takePictureButton. This must run before initInstructionView, which receives several
     * of these views.
     */
    private fun bindViews(view: View) {
        if (gallazaMainViewModel.isDesignV2Flow) {
            backImageDefault = view.findViewById(R.id.gallaza_imageview_common_back_button)

            takePhotoFabV2 =
                view.findViewById(R.id.gallaza_fab_camera_preview_session_take_photo)
            takePhotoFabIconV2 =
                view.findViewById(R.id.gallaza_imageview_camera_preview_session_take_photo_icon)
            uploadImageButtonV2 =
                view.findViewById(R.id.gallaza_imageview_camera_preview_session_upload_photo)
            documentTitleV2 =
                view.findViewById(R.id.gallaza_textview_camera_session_instructions_information_title)

            appBarV2 = view.findViewById(R.id.gallaza_appbarlayout_common)
            // Moves the app bar to the top of its parent's drawing order so it stays above the
            // camera preview.
            appBarV2.bringToFront()

            backTextViewDefault = view.findViewById(R.id.gallaza_textview_camera_session_back_title)

            croppingPlaceholderImageView =
                view.findViewById(R.id.gallaza_imageview_camera_preview_session_placeholder_for_cropping)
            instructionLivenessPreviewMask =
                view.findViewById(R.id.gallaza_view_instructions_camera_session_liveness_mask_preview)
            cameraView = view.findViewById(R.id.gallaza_cameraview_face_camera_preview_session)
            livenessPreviewMask =
                view.findViewById(R.id.gallaza_view_face_camera_preview_session_liveness_mask_preview)
        } else {
            backTextViewDefault = view.findViewById(R.id.back_text_view)
            backImageDefault = view.findViewById(R.id.backImage)

            takePictureButton = view.findViewById(R.id.takePictureButton)
            croppingPlaceholderImageView = view.findViewById(R.id.imageView);
            instructionLivenessPreviewMask =
                view.findViewById(R.id.gallaza_view_instructions_liveness_mask_preview)
            cameraView = view.findViewById(R.id.gallaza_camera_view_face_camera_preview_session)
            livenessPreviewMask = view.findViewById(R.id.gallaza_view_liveness_mask_preview)
        }
    }

    /**
     * Each new step selects the instruction text view, fills and recolours it, and expands the
     * instruction view when instructions are needed. Example: in the older layout with
     * instructions needed, the "with instructions" text view is used and both back views are
     * hidden. Without instructions, the plain one is used and they are shown. In V2 both cases use
     * the same description view.
     */
    private fun observeCurrentStep() {
        gallazaMainViewModel.currentStepLiveData.observe(
            viewLifecycleOwner,
            Observer { currentStepModel ->
                currentStepModel ?: return@Observer
                // Placeholder margins and the instruction enum are refreshed first, before the
                // text view is chosen.
                updateFrameRatio(currentStepModel.documentCameraFrameRatio)
                instructionViewModel.setInstruction(currentStepModel.instructionEnum)

                if (gallazaMainViewModel.isCurrentStepInstructionNeeded()) {
                    isFaceSession = true
                    if (!gallazaMainViewModel.isDesignV2Flow) {
                        sessionInformationTextView =
                            rootView!!.findViewById(R.id.camera_session_information_text_view_with_instructions)
                        backImageDefault.visibility = View.GONE
                        backTextViewDefault.visibility = View.GONE
                    } else {
                        sessionInformationTextView = rootView!!.findViewById(R.id.gallaza_textview_camera_session_instructions_information_description)
                    }
                } else {
                    if (!gallazaMainViewModel.isDesignV2Flow) {
                        sessionInformationTextView =
                            rootView!!.findViewById(R.id.camera_session_information_text_view)
                        backImageDefault.visibility = View.VISIBLE
                        backTextViewDefault.visibility = View.VISIBLE
                    } else {
                        sessionInformationTextView = rootView!!.findViewById(R.id.gallaza_textview_camera_session_instructions_information_description)
                    }
                }
                // These must run after sessionInformationTextView is reassigned so the new view
                // gets the text and the colours.
                updateDescription(currentStepModel.sessionInformationTitle)
                updateTextColors()

                // isFaceSession may have just been set above, so expansion uses the value for this
                // step.
                instructionView.setExpanded(isFaceSession)
                instructionView.applyFaceTheme(sessionInformationTextView)
            }
        )
    }

    /**
     * In the older layout the array holds two string resource ids: index 0 is a plain message and
     * index 1 a document-name resource. When index 1 is 0 the plain message is shown; otherwise
     * the name is wrapped in the coloured sentence from buildInstructionText. Example: [msg, 0]
     * shows msg, and [msg, name] shows part 0, name, part 2. Arrays shorter than two throw. The V2
     * layout ignores the array and uses fixed strings.
     */
    private fun updateDescription(sessionInformationArray: IntArray) {
        if (!gallazaMainViewModel.isDesignV2Flow) {
            when {
                sessionInformationArray[1] == 0 -> sessionInformationTextView?.text =
                    resources.getString(sessionInformationArray[0])
                else -> sessionInformationTextView?.text =
                    buildInstructionText(resources.getString(sessionInformationArray[1]))
            }
        } else {
            sessionInformationTextView?.text = getString(R.string.gallaza_face_camera_preview_session_description_v2)
            if (gallazaMainViewModel.isDesignV2Flow) {
                documentTitleV2.text = getString(R.string.gallaza_face_camera_preview_title_v2)
            }
        }
    }

    /**
     * Any non-null finish event starts a one-time observation of the liveness result, which either
     * starts the liveness session or posts an error.
     */
    private fun observeLivenessTrigger() {
        gallazaMainViewModel.getFinishEvent().observe(
            viewLifecycleOwner,
            Observer {
                it?.let {
                    observeLivenessResult()
                }
            }
        )
    }

    /**
     * Needs bindViews and the view models to be ready first. takePictureButton is null in the V2
     * layout, and no overlay shape view is passed.
     */
    private fun initInstructionView(rootView: View) {
        instructionView = InstructionsView(
            gallazaMainViewModel,
            rootView,
            viewLifecycleOwner,
            requireContext(),
            croppingPlaceholderImageView,
            takePictureButton,
            overlayShapeView = null,
            backImageDefault = backImageDefault,
            instructionViewModel = instructionViewModel
        )
    }

    /**
     * Three LiveData flags act as one-shot triggers. The navigation and document-flow flags
     * request identification recording and move the instruction pages, and the face-capture flag
     * resets to the first page. onPause writes false to all three, so when observers become active
     * again they receive false and do not repeat the action.
     */
    private fun observeCameraEvents() {
        gallazaMainViewModel.shouldNavigateLiveData
            .observe(viewLifecycleOwner, Observer { shouldNavigate ->
                if (shouldNavigate != null && shouldNavigate) {
                    requestRecordIdentification()
                    instructionView.showNavigationButtons()
                }
            })

        gallazaMainViewModel.documentFlowEnabledLiveData
            .observe(viewLifecycleOwner, Observer { documentFlowEnabled ->
                if (documentFlowEnabled != null && documentFlowEnabled) {
                    requestRecordIdentification()
                    instructionView.resetToFirstPage()
                }
            })

        gallazaMainViewModel.faceCaptureLiveData
            .observe(viewLifecycleOwner, Observer { faceCaptured ->
                if (faceCaptured != null && faceCaptured) {
                    instructionView.resetToFirstPage()
                }
            })
    }

    /**
     * In V2, an enabled capture button gets the unfocused background and tint, and a disabled one
     * gets the focused colours. In the older layout only takePictureButton's enabled state
     * follows. Null states are ignored.
     */
    private fun observeButtonState() {
        gallazaMainViewModel.getCameraUiState()
            .observe(viewLifecycleOwner, Observer { states: ButtonStates? ->
                if (states == null) return@Observer
                Log.d("buttonsStatesession", states.toString())

                if (gallazaMainViewModel.isDesignV2Flow) {
                    if (states.isTakePhotoEnabled()) {
                        // View background tint lists need API 21, so older devices keep the
                        // layout's background.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            takePhotoFabV2.backgroundTintList =
                                ColorStateList.valueOf(
                                    ContextCompat.getColor(
                                        context!!,
                                        R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonUnFocusedBackgroundColor
                                    )
                                )
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            takePhotoFabV2.backgroundTintList =
                                ColorStateList.valueOf(
                                    ContextCompat.getColor(
                                        context!!,
                                        R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonFocusedBackgroundColor
                                    )
                                )
                    }

                    // The same colour resource tints the icon and colour-filters the button
                    // itself.
                    val colorRes =
                        if (states.isTakePhotoEnabled()) R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonUnFocusedTintColor else R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonFocusedTintColor

                    takePhotoFabIconV2.setTint(colorRes)
                    takePhotoFabV2.setColorFilter(ContextCompat.getColor(context!!, colorRes))
                    takePhotoFabV2.isEnabled = states.isTakePhotoEnabled()
                }

                takePictureButton?.isEnabled = states.isTakePhotoEnabled()
            })

        // Only V2 has the upload button, and it is enabled exactly while the loading-overlay value
        // is true. onViewCreated sets that value to true before this observer attaches, so the
        // observer receives true first.
        if (gallazaMainViewModel.isDesignV2Flow) {
            gallazaMainViewModel.getLoadingOverlay()
                .observe(viewLifecycleOwner, Observer { visible ->
                    if (visible != null) {
                        uploadImageButtonV2.isEnabled = visible
                    }
                })
        }
    }

    /**
     * Member extension, usable only inside this fragment. It resolves the colour resource with the
     * image view's own context and sets it as a single-colour image tint.
     */
    fun ImageView.setTint(@ColorRes colorRes: Int) {
        ImageViewCompat.setImageTintList(
            this,
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    context,
                    colorRes
                )
            )
        )
    }

    /**
     * Shows the cropping placeholder when the camera reports ready. INVISIBLE rather than GONE
     * keeps its space in the layout.
     */
    private fun observeImageVisibility() {
        gallazaMainViewModel.getCameraReady().observe(
            viewLifecycleOwner,
            Observer { ready ->
                ready ?: return@Observer
                croppingPlaceholderImageView.visibility =
                    if (ready) View.VISIBLE else View.INVISIBLE
            }
        )
    }

    /**
     * Both capture buttons start the same flow. The V2 upload button first drops any saved photo
     * and cancels pending uiHandler posts, such as a queued identification recording. It then sets
     * the loading overlay to false, which the overlay observer turns into disabling the upload
     * button. Finally it raises the camera loading event and starts the gallery picker.
     */
    private fun setupClickListeners() {
        takePictureButton?.let {
            ClickBinder.bindClick(it) {
                startLivenessFlow()
            }
        }

        if (gallazaMainViewModel.isDesignV2Flow) {
            ClickBinder.bindClick(takePhotoFabV2) {
                startLivenessFlow()
            }

            ClickBinder.bindClick(uploadImageButtonV2)
            {
                gallazaMainViewModel.setSavedPhoto(null)
                uiHandler.removeCallbacksAndMessages(null)
                activity?.let {
                    gallazaMainViewModel.setLoadingOverlay(false)
                    gallazaMainViewModel.setCameraLoadingEvent(true)

                    val pickPhoto = Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    )

                    // The cast inside throws if the host is not GallazaMainActivity.
                    if (gallazaMainViewModel.isDesignV2Flow) {
                        (activity as GallazaMainActivity).setCameraSessionActive(false)
                        // The picker is launched from the activity with request code 103, so the
                        // result is delivered to the activity's onActivityResult.
                        activity?.startActivityForResult(pickPhoto, 103)
                    } else {
                        activity?.startActivityForResult(pickPhoto, 102)
                    }
                }
            }
        }
    }

    /**
     * Called by the capture buttons. In V2 on API 21+, the capture button shows its focused
     * colours at once; onResume sets the unfocused ones back. A detached fragment stops after the
     * colours; otherwise a photo listener is installed through setFrameListener.
     */
    fun startLivenessFlow() {
        if (gallazaMainViewModel.isDesignV2Flow && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            takePhotoFabIconV2.setTint(R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonFocusedTintColor)

            takePhotoFabV2.backgroundTintList =
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context!!,
                        R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonFocusedBackgroundColor
                    )
                )
        }

        activity ?: return

        setFrameListener()
    }

    /**
     * Does nothing until initCamera has built the camera. Otherwise each call gives the frame
     * processor a new listener, which passes delivered photos to handlePhoto.
     */
    private fun setFrameListener() {
        if (fotoapparat != null) {
            frameProcessor.setPhotoListener(
                FrameProcessorListener()
            )
        }
    }

    /**
     * Method observes the liveness result once; on success it starts the liveness session,
     * otherwise it posts a face liveness error
     */
    private fun observeLivenessResult() {
        // Only a Success whose data's first element is non-null counts; other results are dropped.
        // true stops the camera and launches liveness. false posts a face-liveness error, but only
        // while the fragment has an activity.
        livenessesViewModel.livenessResult.observeOnce(
            viewLifecycleOwner,
            Observer { result ->
                val isSuccessful = (result as? Result.Success)?.data?.first ?: return@Observer

                if (isSuccessful) {
                    stopCameraAndStartLiveness()
                } else {
                    activity?.let {
                        gallazaMainViewModel.setErrorSyncViewModel(
                            GallazaError(
                                GallazaErrorResponse(
                                    ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER,
                                    ErrorsHelper.getErrorMessageFromIdentifier(
                                        it,
                                        ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER
                                    )
                                ),
                                true,
                                1200
                            )
                        )
                    }
                }
            }
        )
    }

    /**
     * Sets up the liveness check when the partner requires it: the licence is fetched and the
     * liveness engine initialised. With the liveness module present, face photos wait for the
     * liveness result.
     */
    private fun initLiveness() {
        val activity = activity ?: return
        // Skipped when partnerInfo is null or zoomLiveliness is not true, which leaves
        // isFaceFlowStarted unchanged.
        if (gallazaMainViewModel.partnerInfo?.zoomLiveliness != true) return
        val settings = gallazaMainViewModel.sdkSettings
        livenessesViewModel.initialize(
            activity,
            ContextCompat.getColor(activity, R.color.gallazaColorPrimary),
            ContextCompat.getColor(activity, R.color.gallazaColorAccent),
            null,
            0,
            "",
            settings.gallazaUISettings.gallazaLivenessUISettings,
            settings.gallazaUISettings.gallazaLivenessSettings,
            settings,
            settings.sdkLogging == GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.FULL,
            GallazaSDKLoggingSettings.GallazaSDKLoggingConstants.gallazaLivenessFeatureLogging,
            ZoomLicenseUseCase(gallazaMainViewModel.apiService, settings.token),
            HandleZoomSDKCallbackUseCase(gallazaMainViewModel::setLivenessCheck)
        )
        // isFaceFlowStarted becomes true only when a liveness helper can be created. handlePhoto
        // reads this flag to choose between waiting for liveness and reporting the module as
        // missing.
        gallazaMainViewModel.isFaceFlowStarted = livenessesViewModel.createLivenessHelper() != null
    }

    /**
     * Method posts the identification recording task when the partner requires it
     */
    private fun requestRecordIdentification() {
        // partnerInfo must be non-null here, or the !! throws. The task goes through uiHandler, so
        // it runs after the current message and is dropped if the handler is cleared first.
        val recordIdentificationTask = RecordIdentificationTask(this)
        if (gallazaMainViewModel.partnerInfo!!.recordIdentification) {
            uiHandler.post(recordIdentificationTask)
        }
    }

    /**
     * Method handles a photo taken by the camera or picked from the gallery
     *
     * @param photo            Photo taken by camera
     * @param photoWasSelected if user selected image from gallery
     */
    private fun handlePhoto(photo: BitmapPhoto, photoWasSelected: Boolean) {
        // Runs on the UI thread because it touches views and view-model state; runOnUiThread runs
        // at once when already on that thread. A detached fragment, a destroyed camera view or a
        // missing current document type drops the photo.
        activity?.runOnUiThread(Runnable {
            activity ?: return@Runnable
            if (cameraView == null) return@Runnable
            if (gallazaMainViewModel.currentDocumentType == null) return@Runnable

            // Photo and preview size are stored before branching, so every path below leaves them
            // in the view model.
            gallazaMainViewModel.setSavedPhoto(photo)
            gallazaMainViewModel.savedCameraPreviewSize = computeCameraViewSize()

            // Three outcomes. If a liveness helper was created, the code waits for the liveness
            // result. Otherwise, if the partner requires liveness, it posts the missing-module
            // error and stops. Otherwise it crops the photo as a face with the measured preview
            // size and navigates to the face camera again.
            if (gallazaMainViewModel.isFaceFlowStarted) {
                observeLivenessResult()
            } else {
                if (gallazaMainViewModel.partnerInfo != null) {
                    if (gallazaMainViewModel.partnerInfo!!.zoomLiveliness) {

                        gallazaMainViewModel.setErrorSyncViewModel(
                            GallazaError(
                                GallazaErrorResponse(
                                    ErrorsHelper.LIVENESS_SDK_NOT_INTEGRATED,
                                    "Liveness SDK module not integrated in the app module. Check documentation for integrating liveness SDK"
                                ),
                                true,
                                1200
                            )
                        )

                        return@Runnable
                    }
                }

                gallazaMainViewModel.processPhoto(
                    photo,
                    computeCameraViewSize(),
                    PhotoToCroppingType.FACE,
                    false
                )

                gallazaMainViewModel.setNavigateToFaceCamera(true)
            }
        })
    }

    /**
     * Method stops camera and starts Liveliness SDK
     */
    private fun stopCameraAndStartLiveness() {
        // In the older layout, disabling the button first keeps a second tap from starting another
        // capture while the camera shuts down.
        takePictureButton?.isEnabled = false

        // Stop is issued now, again after 200 ms, and a third time at 400 ms, just before the mask
        // is shown and the session launched.
        fotoapparat?.stop()

        // This Handler is not one of the fields, so onDestroyView does not cancel it; the safe
        // call makes it do nothing once fotoapparat is null.
        Handler().postDelayed({
            fotoapparat?.stop()
        }, 200)

        // Posted to livenessHandler, so onDestroyView cancels it before the fragment can detach.
        livenessHandler.postDelayed({
            fotoapparat?.stop()

            setLivenessMaskVisible(true)
            // The cast throws if the host activity is not GallazaMainActivity.
            livenessesViewModel.launchZoomSession(activity as GallazaMainActivity)
        }, 400)
    }

    fun updateFrameRatio(documentCameraFrameRatio: Float) {
        adjustPlaceholderMargins(documentCameraFrameRatio)
    }

    /**
     * Sets all four margins to the parent's current size. For example, a 1080 × 1920 parent gives
     * left and right margins of 1080 and top and bottom margins of 1920. Before the parent is laid
     * out both sizes are 0, so the margins are 0. The placeholder must sit directly in a
     * ConstraintLayout, or the casts throw.
     */
    private fun adjustPlaceholderMargins(documentCameraFrameRatio: Float) {
        val layoutParams =
            croppingPlaceholderImageView.layoutParams as ConstraintLayout.LayoutParams

        val layout =
            croppingPlaceholderImageView.parent as ConstraintLayout
        val layoutWidth = layout.width
        val layoutHeight = layout.height

        layoutParams.setMargins(layoutWidth, layoutHeight, layoutWidth, layoutHeight)

        croppingPlaceholderImageView.layoutParams = layoutParams
    }

    /**
     * Method sets liveliness mask visibility
     *
     * @param isVisible if liveliness view should be visible
     */
    internal fun setLivenessMaskVisible(isVisible: Boolean) {
        // GONE removes both masks from layout when hidden, and VISIBLE puts them back over the
        // preview.
        if (isVisible) {
            livenessPreviewMask.visibility = View.VISIBLE
            instructionLivenessPreviewMask.visibility = View.VISIBLE
        } else {
            livenessPreviewMask.visibility = View.GONE
            instructionLivenessPreviewMask.visibility = View.GONE
        }
    }

    /**
     * Method builds up mask text with instruction document type
     *
     * @return Span with instructions
     */
    private fun buildInstructionText(documentName: String): SpannableStringBuilder {
        // Builds three coloured spans: part 0, the document name padded with one space on each
        // side, and part 2. Face sessions and V2 use one instruction colour throughout; otherwise
        // the name is white between black parts. Example: the name Passport gives part 0, "
        // Passport ", part 2. A detached fragment gets an empty builder.
        val colorText = SpannableStringBuilder()
        val activity = activity ?: return SpannableStringBuilder().append("")

        if (isFaceSession || gallazaMainViewModel.isDesignV2Flow) {
            val color = ContextCompat.getColor(
                activity,
                R.color.gallazaInstructionFaceCameraSessionInformationTextViewColor
            )

            colorText.append(
                spanText(
                    ForegroundColorSpan(color),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_0_document_type_default)
                )
            )
            colorText.append(spanText(ForegroundColorSpan(color), " $documentName "))
            colorText.append(
                spanText(
                    ForegroundColorSpan(color),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_2_document_type_default)
                )
            )
        } else {
            colorText.append(
                spanText(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity,
                            R.color.gallazaBlack
                        )
                    ),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_0_document_type_default)
                )
            )
            colorText.append(
                spanText(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity,
                            R.color.gallazaWhite
                        )
                    ),
                    " $documentName "
                )
            )
            colorText.append(
                spanText(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity,
                            R.color.gallazaBlack
                        )
                    ),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_2_document_type_default)
                )
            )
        }

        return colorText
    }

    /**
     * The span covers the whole string, and EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
     * from taking its colour.
     */
    private fun spanText(foregroundSpan: ForegroundColorSpan, text: String) =
        SpannableString(text).apply {
            setSpan(foregroundSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

    /**
     * Method restarts camera after short delays
     */
    internal fun restartCamera() {
        // Starts the camera at 100 ms and again at 200 ms on a local Handler that onDestroyView
        // does not clear. fotoapparat is read when each runnable runs, so once it is nulled they
        // do nothing. Only the first start also requests identification recording.
        val handler = Handler()
        handler.postDelayed(Runnable {
            if (fotoapparat != null) {
                fotoapparat!!.start()
                requestRecordIdentification()
            }
        }, 100)

        handler.postDelayed(Runnable {
            fotoapparat?.start()
        }, 200)
    }

    private fun initCamera() {
        // Needs an attached fragment, a bound cameraView and the frameProcessor made in onStart.
        if (!isAdded || activity == null) return

        // Uses the front lens, a centre-cropped preview that fills the view, and the highest
        // preview and photo resolution available, falling back to the lowest. Focus takes the
        // first supported mode in the list, and camera errors go to cameraErrorCallback.
        fotoapparat = Fotoapparat
            .with(activity!!)
            .into(cameraView!!)
            .previewScaleType(
                ScaleType.CenterCrop
            ) // we want the preview to fill the view
            .previewResolution(
                firstAvailable(
                    highestResolution(),
                    lowestResolution()
                )
            )
            .lensPosition(
                front()
            ) // we want to have the front camera
            .focusMode(
                firstAvailable(
                    continuousFocusPicture(),
                    autoFocus(),
                    fixed(),
                    infinity(),
                    edof(),
                    macro()
                )
            )
            .photoResolution(
                firstAvailable(
                    highestResolution(),
                    lowestResolution()
                )
            )
            .frameProcessor(frameProcessor)
            .cameraErrorCallback(cameraErrorCallback)
            .build()
    }

    /**
     * Method navigates back through the main activity
     */
    private fun goBack() {
        (activity as GallazaMainActivity).onBackPressed()
    }

    /**
     * Method applies custom / default TypeFaces to "Back" title and instructions
     *
     * @param typefaceRegular default or custom regular typeface if used
     * @param typefaceBold    default or custom bold typeface if used
     */
    private fun applyFonts(typefaceRegular: Typeface?, typefaceBold: Typeface?) {
        // Without a bold typeface nothing changes. The bold typeface goes to the back title and,
        // when a step has already chosen it, to the session text view.
        if (typefaceBold == null) return

        backTextViewDefault.typeface = typefaceBold
        sessionInformationTextView?.typeface = typefaceBold
    }

    /**
     * Method updates instruction font color
     */
    private fun updateTextColors() {
        // Also sets V2 upload visibility: the button is shown only when partnerInfo has canUpload
        // true, and hidden when partnerInfo is null.
        if (activity == null) return
        if (gallazaMainViewModel.isDesignV2Flow) {
            uploadImageButtonV2.visibility =
                if (gallazaMainViewModel.partnerInfo?.canUpload == true) View.VISIBLE else View.GONE
        }

        // Face sessions use the instruction text colour; otherwise the back title and session text
        // get the face-session colours.
        if (isFaceSession) {
            sessionInformationTextView?.setTextColor(
                ContextCompat.getColor(
                    activity!!,
                    R.color.gallazaInstructionFaceCameraSessionInformationTextViewColor
                )
            )
        } else {
            backTextViewDefault.setTextColor(
                resources.getColor(
                    R.color.gallazaFaceSessionBackTextViewColor
                )
            )
            sessionInformationTextView?.setTextColor(
                ContextCompat.getColor(
                    activity!!,
                    R.color.gallazaFaceCameraSessionInformationTextViewColor
                )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Enabled before super.onCreate, so it is in place before any layout is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so activity!! throws if the fragment is not attached yet.
        livenessesViewModel =
            ViewModelProviders.of(activity!!).get(LivenessViewModel::class.java)
        instructionViewModel =
            ViewModelProviders.of(Objects.requireNonNull(activity!!))
                .get(InstructionViewModel::class.java)
        gallazaMainViewModel =
            ViewModelProviders.of(Objects.requireNonNull(activity!!))
                .get(CameraSessionViewModel::class.java)

        LoggingHelper.LogLifecycleInfo("onFaceSessionOnCreate")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout depends on isDesignV2Flow from the view model obtained in onCreate. bindViews
        // runs at once, so every lateinit view it sets is ready before onViewCreated.
        rootView = if (gallazaMainViewModel.isDesignV2Flow) {
            inflater.inflate(
                R.layout.gallaza_fragment_face_camera_preview_session_v2,
                container,
                false
            )
        } else {
            inflater.inflate(
                R.layout.gallaza_face_camera_preview_session_fragment_with_instructions,
                container,
                false
            )
        }

        bindViews(rootView!!)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set before the observers attach in onActivityCreated, so the V2 overlay observer
        // receives true and enables the upload button.
        gallazaMainViewModel.setLoadingOverlay(true)
        initInstructionView(view)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // initLiveness runs here, before the camera is started in onResume, so isFaceFlowStarted
        // is settled before handlePhoto can read it.
        observeLivenessTrigger()
        initLiveness()

        setupClickListeners()

        // Fonts are applied only when the controller already has settings.
        val gallazaController: GallazaController = GallazaController.getInstance()

        if (gallazaController.settings != null) {
            val gallazaSettings =
                GallazaController.getInstance().settings
            applyFonts(gallazaSettings.customRegularFont, gallazaSettings.customBoldTypeFace)
        }

        // Every zoom session state change hides the masks and restarts the camera, through
        // livenessHandler.
        livenessesViewModel.zoomSessionState
            .observe(viewLifecycleOwner, app.ixsavan.LivenessStateObserver(this))

        //Set click listeners
        backImageDefault.setOnClickListener { v: View? -> goBack() }
        backTextViewDefault.setOnClickListener { v: View? -> goBack() }

        observeImageVisibility()
        observeButtonState()
        observeCurrentStep()
        observeCameraEvents()
        LoggingHelper.LogLifecycleInfo("onFaceSessionActivityCreated")
    }

    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.LogLifecycleInfo("onDestroyFaceCameraSessionFragment")
    }

    override fun onPause() {
        super.onPause()
        // Stops the preview while paused; the !! throws if initCamera never built a camera. The
        // three trigger flags watched in observeCameraEvents are then cleared.
        fotoapparat!!.stop()
        gallazaMainViewModel.setFaceCaptureLiveData(false)
        gallazaMainViewModel.setShouldNavigate(false)
        gallazaMainViewModel.setDocumentFlowEnabled(false)
        LoggingHelper.LogLifecycleInfo("onPauseFaceCameraSessionFragment")
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.LogLifecycleInfo("onStopFaceCameraSessionFragment")
    }

    override fun onStart() {
        super.onStart()

        if (activity != null) {
            // A new frame processor is created on each start. When the activity is null it stays
            // unset, but initCamera also returns early in that case.
            frameProcessor = CameraFrameProcessor(activity!!)

            configureCamera(frameProcessor)
        }

        // This only builds the camera; onResume starts it through restartCamera.
        initCamera()

        LoggingHelper.LogLifecycleInfo("onStartFaceCameraSessionFragment")
    }

    override fun onResume() {
        super.onResume()
        // restartCamera schedules the start after a delay instead of starting at once.
        instructionView.resetNavButtons()
        restartCamera()
        LoggingHelper.LogLifecycleInfo("onResumeFaceCameraSessionFragment")

        // Returns the V2 capture button to its unfocused colours, undoing the focused colours set
        // by startLivenessFlow.
        if (gallazaMainViewModel.isDesignV2Flow) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                takePhotoFabV2.backgroundTintList =
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            context!!,
                            R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonUnFocusedBackgroundColor
                        )
                    )

            takePhotoFabIconV2.setTint(R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonUnFocusedTintColor)
        }
    }

    override fun onDestroyView() {
        LoggingHelper.onDestroyView(FaceCameraSessionFragment::class.java.simpleName)
        super.onDestroyView()

        // Releases the instruction view first; the references to the destroyed view's parts are
        // then dropped.
        instructionView.release()

        cameraView = null
        fotoapparat = null
        takePictureButton = null
        (activity as GallazaMainActivity).setSupportActionBar(null)
        rootView = null

        // Cancels every post on both field handlers, including a pending liveness launch or
        // identification recording. The handlers created locally in restartCamera and
        // stopCameraAndStartLiveness are not covered.
        uiHandler.removeCallbacksAndMessages(null)
        livenessHandler.removeCallbacksAndMessages(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles only the older layout. The picked image is decoded through the content resolver
        // and passed on as a selected photo with rotation 0. If decoding throws, the exception is
        // caught and nothing else happens.
        if (gallazaMainViewModel.isDesignV2Flow) return
        val imageUri = data?.data

        if (activity == null || imageUri == null) return

        try {
            val bitmap = MediaStore.Images.Media.getBitmap(
                activity!!.contentResolver,
                imageUri
            )
            handlePhoto(BitmapPhoto(bitmap, 0), true)
        } catch (ignored: Exception) {
        }
    }

    /**
     * The emitted value is ignored, so any state change triggers it. The work goes through the
     * fragment's livenessHandler, so onDestroyView can cancel it.
     */
    private class LivenessStateObserver<T>(private val fragment: FaceCameraSessionFragment) : Observer<T> {
        override fun onChanged(state: T) {
            fragment.livenessHandler.post {
                fragment.setLivenessMaskVisible(false)
                fragment.restartCamera()
            }
        }
    }

    /**
     * Inner class, so it reaches the fragment's camera and button directly; setFrameListener
     * installs a fresh instance for each capture request.
     */
    private inner class FrameProcessorListener : CameraFrameProcessor.PhotoListener {

        /**
         * Runs for every photo the frame processor delivers. A null photo skips handling but still
         * resets the take-picture button alpha; when photoWasSelected is false the camera is stopped
         * after the photo is handed over, and when true it keeps running.
         */
        override fun onPhotoProcessed(jpegBytes: ByteArray?, bitmapPhoto: BitmapPhoto?, photoWasSelected: Boolean) {
            if (bitmapPhoto != null) {
                handlePhoto(bitmapPhoto, photoWasSelected)
                if (!photoWasSelected) {
                    fotoapparat!!.stop()
                }
            }
            // Runs even when bitmapPhoto is null, so the button alpha is always restored after a
            // processed frame; the V2 layout has no such button.
            takePictureButton?.alpha = 1.0f
        }
    }
}
