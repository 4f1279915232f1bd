/*
 * Runs the document camera screen, using one of two layouts chosen by the activity-scoped view
 * model's V2 flag. Views are driven by CameraSessionViewModel LiveData for the current step,
 * camera readiness, button states and navigation flags. The camera is built by CameraConfigurator
 * in onStart, started 100 ms after onResume and stopped in onPause. A capture press registers a
 * FrameCallback on CaptureHost, and the resulting photo goes to processPhoto with the preview size
 * and the current crop ratio. A pre-draw listener sizes the crop placeholder and the custom shape
 * to that ratio, and the crop values are pushed into the view model.
 */
package app.document.result

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.Spanned
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.appbar.AppBarLayout
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoToCroppingType
import com.gallaza.gallazaSdk.camerasession.ui.model.RectBounds
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModel
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModelStepIsDefined
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModelStepIsNotDefined
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.ui.customviews.CustomViewHolder
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraDisplayHelpers
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import com.gallaza.idenfysdk.core.utils.ui.DpToPixelConverter
import com.gallazaSdk.R
import io.fotoapparat.Fotoapparat
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import app.photo.CameraSessionViewModel
import app.gallaza.instructions.ui.InstructionsView
import app.instructions.viewmodel.InstructionViewModel
import app.document.crop.CropCalculator
import app.document.capture.CaptureHost
import app.document.capture.CameraConfigurator
import app.common.click.ClickBinder

class CameraSessionFragment : Fragment() {

    // --- Views ---
    private var rootView: View? = null
    /**
     * Null until bindViews and again after onDestroyView; cameraViewSize dereferences it with !!,
     * so callers must check it first, as onPhotoCaptured does.
     */
    private var cameraView: CameraView? = null
    /**
     * Rebuilt on every onStart when the fragment is added and both camera views are bound; set to
     * null in onDestroyView, so every use checks for null.
     */
    private var fotoapparat: Fotoapparat? = null
    private var focusView: FocusView? = null
    private var customViewContainer: RelativeLayout? = null
    private var informationTextView: TextView? = null
    /**
     * Only bound in the non-V2 layout and stays null in V2, so all uses go through null checks.
     */
    private var takePictureButton: AppCompatImageButton? = null
    /**
     * Only bound in the non-V2 layout; showOverlayTitle returns at once while it is null.
     */
    private var overlayTitleView: TextView? = null
    private lateinit var croppingPlaceholderImageView: ImageView
    private lateinit var backImage: ImageView
    private lateinit var backTextView: TextView
    /**
     * uploadImageButton, takePhotoFab, takePhotoFabIcon, appBarLayout and documentTitle are
     * assigned only in the V2 branch of bindViews. Reading them in V1 throws
     * UninitializedPropertyAccessException, so every use sits behind isDesignV2Flow.
     */
    private lateinit var uploadImageButton: AppCompatImageView
    private lateinit var takePhotoFab: ImageView
    private lateinit var takePhotoFabIcon: ImageView
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var documentTitle: TextView

    // --- Threading ---
    private val uiHandler = Handler()
    /**
     * Carries the identification recording runnable; onPause and the upload button clear
     * everything still queued on it.
     */
    private val handler = Handler()

    // --- Callbacks / Components ---
    private var backCallback: BackCallback? = null
    /**
     * Created in onActivityCreated, which runs after bindViews and before onStart passes it to
     * CameraConfigurator.
     */
    private lateinit var frameProcessor: CaptureHost
    private val cropCalculator = CropCalculator()

    // --- State ---
    private var isPassport = false
    /**
     * Starts true and is never changed in this class, so the focus touch listener always returns
     * false and leaves the touch unconsumed.
     */
    private val focusLocked = AtomicBoolean(true)
    /**
     * Frame aspect ratio used for cropping. Each step replaces it through applyCropRatio; a value
     * of -1.0 makes the pre-draw listener wait without laying anything out.
     */
    private var cropRatio = 1.4367816f.toDouble()
    /**
     * Last step's information title ids, kept so that a documentFlowEnabled event can rerun
     * updateInstructions with them.
     */
    private var textResIds: IntArray? = null

    // --- ViewModels ---
    private lateinit var mainViewModel: CameraSessionViewModel
    private lateinit var instructionViewModel: InstructionViewModel

    // --- UI controller ---
    private lateinit var instructionView: InstructionsView

    // --- Crop measurements (written by layout listener) ---
    private var cropWidth = 0
    /**
     * Written by updateCropValues from the measured preview and copied into the view model at the
     * same time.
     */
    private var cropLeft = 0
    private var cropHeight = 0
    private var cropTop = 0
    /**
     * Margin in dp handed to CropCalculator after conversion to pixels; bindViews sets -2 for the
     * V2 layout.
     */
    private var cropMarginDp = 5

    // --- Size helpers ---
    private val cameraViewSize: CameraViewSize
        get() = CameraViewSize(cameraView!!.width, cameraView!!.height)

    /**
     * First child of the custom shape container, or null when the container is unbound or empty.
     * layoutPreview draws the crop rectangle into it when it is a CustomViewHolder.
     */
    private val customViewChild: View?
        get() {
            val container = customViewContainer
            if (container != null && container.getChildAt(0) != null) {
                return container.getChildAt(0)
            }
            return null
        }

    // --- Lifecycle: onCreate ---

    override fun onCreate(savedInstanceState: Bundle?) {
        // Enabled before any layout is inflated, so vector resources referenced by the layouts
        // load through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)
        // Both view models are scoped to the activity, so their state is shared with other
        // fragments of the same activity; activity!! throws if the fragment is not attached.
        mainViewModel = ViewModelProviders.of(activity!!).get(CameraSessionViewModel::class.java)
        instructionViewModel = ViewModelProviders.of(activity!!).get(InstructionViewModel::class.java)
    }

    // --- CameraStartup ---

    private fun startCamera() {
        // Builds the camera but does not start it; onResume starts it after a delay. If the
        // fragment is detached or a camera view is unbound, nothing is built and fotoapparat keeps
        // its old value. errorHandler receives the camera failures of the built instance.
        val activity = activity
        if (isAdded && activity != null && focusView != null && cameraView != null) {
            fotoapparat = CameraConfigurator.configure(
                activity,
                cameraView!!,
                focusView!!,
                frameProcessor,
                errorHandler
            )
                .build()
        }
    }

    // --- onCreateView ---

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view model from onCreate must exist here. Its flag picks the layout and also which
        // IDs bindViews looks up.
        rootView = if (mainViewModel.isDesignV2Flow) {
            inflater.inflate(
                R.layout.gallaza_fragment_document_camera_preview_session_v2,
                container,
                false
            )
        } else {
            inflater.inflate(
                R.layout.gallaza_document_camera_preview_session_fragment_with_instructions,
                container,
                false
            )
        }
        bindViews(rootView!!)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sets the loading overlay flag on entry; in V2, observeButtonStates copies this flag into
        // the upload button's enabled state.
        mainViewModel.setLoadingOverlay(true)
        // Needs croppingPlaceholderImageView, backImage and the custom child bound by bindViews,
        // so it must follow onCreateView.
        initInstructionView(view)
        updateUploadButtonVisibility()
    }

    private fun bindViews(view: View) {
        if (mainViewModel.isDesignV2Flow) {
            appBarLayout = view.findViewById(R.id.gallaza_appbarlayout_common)
            // Raised above its siblings so the camera preview drawn in the same parent does not
            // cover it.
            appBarLayout.bringToFront()

            uploadImageButton =
                view.findViewById(R.id.gallaza_imageview_camera_preview_session_upload_photo)
            takePhotoFab = view.findViewById(R.id.gallaza_fab_camera_preview_session_take_photo)
            takePhotoFabIcon =
                view.findViewById(R.id.gallaza_imageview_camera_preview_session_take_photo_icon)
            documentTitle =
                view.findViewById(R.id.gallaza_textview_camera_session_instructions_information_title)
            backImage = view.findViewById(R.id.gallaza_imageview_common_back_button)
            backTextView = view.findViewById(R.id.gallaza_textview_camera_session_back_title)
            cameraView =
                view.findViewById(R.id.gallaza_cameraview_document_camera_preview_session)
            focusView =
                view.findViewById(R.id.gallaza_focusview_document_camera_preview_session)
            croppingPlaceholderImageView =
                view.findViewById(R.id.gallaza_imageview_camera_preview_session_placeholder_for_cropping)
            customViewContainer =
                view.findViewById(R.id.gallaza_relativelayout_document_camera_preview_session_customviewholder)
            // V2 passes -2 dp instead of the default 5 dp into the crop calculation.
            cropMarginDp = -2
        } else {
            overlayTitleView = view.findViewById(R.id.document_overlay_title)
            takePictureButton = view.findViewById(R.id.takePictureButton)
            backImage = view.findViewById(R.id.backImage)
            backTextView = view.findViewById(R.id.back_text_view)
            cameraView = view.findViewById(R.id.gallaza_camera_view_document_camera_preview_session)
            focusView =
                view.findViewById(R.id.gallaza_focus_view_document_camera_session)
            croppingPlaceholderImageView = view.findViewById(R.id.imageView)
            customViewContainer = view.findViewById(R.id.custom_shapes)
        }

        // Both layouts have this view. observeCurrentStep and updateInstructions may later point
        // the field at a different text view.
        informationTextView = view.findViewById(R.id.camera_session_information_text_view)
        // !! throws if the inflated layout lacks the container.
        customViewContainer!!.visibility = View.VISIBLE
        focusView?.visibility = View.VISIBLE
    }

    // --- Instruction view init ---

    private fun initInstructionView(view: View) {
        // In V2, takePictureButton is null, and customViewChild may be null in either layout;
        // InstructionsView receives them as they are.
        instructionView = InstructionsView(
            mainViewModel,
            view,
            viewLifecycleOwner,
            requireContext(),
            croppingPlaceholderImageView,
            takePictureButton,
            customViewChild,
            backImage,
            instructionViewModel
        )
    }

    // --- Bootstrap ---

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must exist before setCaptureListeners and before onStart, because startCamera hands it
        // to CameraConfigurator.
        frameProcessor = CaptureHost(activity)
        setCaptureListeners()
        // Custom typefaces are applied only when global settings exist.
        if (GallazaController.getInstance().settings != null) {
            val settings = GallazaController.getInstance().settings
            applyTypeface(settings.customRegularFont, settings.customBoldTypeFace)
        }
        // Listeners come first, then the observers. LiveData sends the latest value once the view
        // lifecycle starts, so a step already in the view model renders on first start.
        setFocusTouchListener()
        setFocusClickListener()
        observeImageVisibility()
        observeButtonStates()
        observeCurrentStep()
        observeCameraEvents()
    }

    // --- Instruction sequence observer ---

    private fun observeCurrentStep() {
        // Reruns the whole step setup for each step emitted. The instruction enum is stored first,
        // because updateInstructions and InstructionsView read it. informationTextView is chosen
        // before showInformationText and applyTextTheme write to it.
        mainViewModel.currentStepLiveData.observe(viewLifecycleOwner, Observer<CurrentStepUIViewModel?> { stepUi ->
            if (stepUi == null) return@Observer

            instructionViewModel.instructionEnum = stepUi.instructionEnum

            if (mainViewModel.isDesignV2Flow) {
                showDocumentTitle(stepUi.cameraSessionTitleV2)
            }

            // Queues a pre-draw layout of the crop frame for the new ratio.
            applyCropRatio(stepUi.documentCameraFrameRatio)
            showOverlayTitle(stepUi.overlayTitle)

            // Once a step needs instructions, isPassport becomes true, and nothing in this class
            // sets it back; later steps keep the expanded instruction view and the passport text
            // styling.
            if (mainViewModel.isCurrentStepInstructionNeeded()) {
                isPassport = true
                informationTextView = if (mainViewModel.isDesignV2Flow) {
                    rootView!!.findViewById(R.id.gallaza_textview_camera_session_instructions_information_description)
                } else {
                    rootView!!.findViewById(R.id.camera_session_information_text_view_with_instructions)
                }
            }

            // In V2 the description view is used whichever branch ran above.
            if (mainViewModel.isDesignV2Flow) {
                informationTextView = rootView!!
                    .findViewById(R.id.gallaza_textview_camera_session_instructions_information_description)
            }

            showInformationText(stepUi.sessionInformationTitle)
            instructionView.setExpanded(isPassport)
            instructionView.applyTextTheme(informationTextView)

            // Stored so that a documentFlowEnabled event can reapply the same instructions.
            textResIds = stepUi.sessionInformationTitle
            updateInstructions(textResIds)
            // Rebound on each step; setOnClickListener replaces the previous listener, so handlers
            // do not pile up.
            setBackListeners()
        })
    }

    /**
     * A non-null second element is literal text and takes priority. Otherwise the first element is
     * a string resource, and for five known step titles an optional resource looked up by name can
     * replace it. getIdentifier returns 0 when no such resource exists, which leaves the default
     * text. Example: a passport front step first gets its default title, then
     * gallaza_overlay_title_passport if the app defines one.
     */
    private fun showOverlayTitle(titleIds: Pair<Int, String?>) {
        if (overlayTitleView == null) return

        if (titleIds.second != null) {
            overlayTitleView?.text = titleIds.second
        } else {
            overlayTitleView?.text = resources.getString(titleIds.first)
            var resId: Int

            if (titleIds.first == R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_passport_front) {
                resId = resources.getIdentifier(
                    "gallaza_overlay_title_passport",
                    "string",
                    context!!.packageName
                )
                val titleView = overlayTitleView
                if (resId != 0 && titleView != null) {
                    titleView.text = resources.getString(resId)
                }
            }

            if (titleIds.first == R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_passport_cover) {
                resId = resources.getIdentifier(
                    "gallaza_overlay_title_passport_cover",
                    "string",
                    context!!.packageName
                )
                val titleView = overlayTitleView
                if (resId != 0 && titleView != null) {
                    titleView.text = resources.getString(resId)
                }
            }

            if (titleIds.first == R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_proof_of_address) {
                resId = resources.getIdentifier(
                    "gallaza_overlay_title_utility_bill",
                    "string",
                    context!!.packageName
                )
                val titleView = overlayTitleView
                if (resId != 0 && titleView != null) {
                    titleView.text = resources.getString(resId)
                }
            }

            if (titleIds.first == R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_default_front) {
                resId = resources.getIdentifier(
                    "front_document_element_text",
                    "string",
                    context!!.packageName
                )
                val titleView = overlayTitleView
                if (resId != 0 && titleView != null) {
                    titleView.text = resources.getString(resId)
                }
            }

            if (titleIds.first == R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_default_back) {
                resId = resources.getIdentifier(
                    "back_document_element_text",
                    "string",
                    context!!.packageName
                )
                val titleView = overlayTitleView
                if (resId != 0 && titleView != null) {
                    titleView.text = resources.getString(resId)
                }
            }
        }
    }

    /**
     * titleIds needs at least two entries. If index 1 is 0, the index 0 string is shown plainly;
     * otherwise only index 1 is used, wrapped by buildInstructionText. V2 ignores the ids and
     * shows one fixed description.
     */
    private fun showInformationText(titleIds: IntArray) {
        if (!mainViewModel.isDesignV2Flow) {
            if (titleIds[1] == 0) {
                informationTextView?.text = resources.getString(titleIds[0])
            } else {
                val secondPart = resources.getString(titleIds[1])
                informationTextView?.text = buildInstructionText(secondPart)
            }
        } else if (mainViewModel.isDesignV2Flow && informationTextView != null) {
            informationTextView!!.text = getString(R.string.gallaza_document_camera_preview_session_view_information_description_v2)
        }
    }

    /**
     * Defined steps take their title from a string resource and undefined steps show a
     * preformatted custom title; any other subtype leaves the title unchanged.
     */
    private fun showDocumentTitle(documentTitle: IdentificationStepTextViewModel) {
        if (documentTitle is IdentificationStepTextViewModelStepIsDefined) {
            this.documentTitle.text = resources.getString(documentTitle.resTitle)
        } else if (documentTitle is IdentificationStepTextViewModelStepIsNotDefined) {
            this.documentTitle.text = documentTitle.customFormattedUnknownStepTitle
        }
    }

    // --- UI observers ---

    private fun observeImageVisibility() {
        // Made visible once at setup; in V2 overlayTitleView is null and that call is skipped.
        informationTextView?.visibility = View.VISIBLE
        overlayTitleView?.visibility = View.VISIBLE
        mainViewModel.getCameraReady().observe(viewLifecycleOwner, Observer { ready ->
            if (ready != null) {
                // INVISIBLE rather than GONE keeps the placeholder's layout space, whose margins
                // layoutPreview sets.
                croppingPlaceholderImageView.visibility = if (ready) View.VISIBLE else View.INVISIBLE
            }
        })
    }

    private fun observeButtonStates() {
        // In V2, an enabled capture button gets the unfocused background and tint colors and a
        // disabled one gets the focused colors. One tint resource drives both the icon tint and
        // the button's color filter. V1 only toggles takePictureButton.
        mainViewModel.getCameraUiState().observe(viewLifecycleOwner, Observer { buttonStates ->
            if (buttonStates == null) return@Observer

            Log.d("buttonsStatesession", buttonStates.toString())

            if (mainViewModel.isDesignV2Flow) {
                if (buttonStates.isTakePhotoEnabled()) {
                    // View.setBackgroundTintList needs API 21, hence the version checks around
                    // each call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        takePhotoFab.setBackgroundTintList(
                            ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    context!!,
                                    R.color.gallazaDocumentCameraPreviewSessionTakePhotoButtonUnFocusedBackgroundColor
                                )
                            )
                        )
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    takePhotoFab.setBackgroundTintList(
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                context!!,
                                R.color.gallazaDocumentCameraPreviewSessionTakePhotoButtonFocusedBackgroundColor
                            )
                        )
                    )
                }

                val tintColor = if (buttonStates.isTakePhotoEnabled()) {
                    R.color.gallazaDocumentCameraPreviewSessionTakePhotoButtonUnFocusedTintColor
                } else {
                    R.color.gallazaDocumentCameraPreviewSessionTakePhotoButtonFocusedTintColor
                }

                takePhotoFabIcon.setTint(tintColor)
                takePhotoFab.setColorFilter(ContextCompat.getColor(context!!, tintColor))
                takePhotoFab.setEnabled(buttonStates.isTakePhotoEnabled())
            }

            takePictureButton?.isEnabled = buttonStates.isTakePhotoEnabled()
        })

        if (mainViewModel.isDesignV2Flow) {
            mainViewModel.getLoadingOverlay().observe(
                viewLifecycleOwner,
                Observer<Boolean> { loadingVisible ->
                    if (loadingVisible != null) {
                        // The upload button's enabled state is set straight from the loading
                        // overlay flag.
                        uploadImageButton.isEnabled = loadingVisible
                    }
                })
        }
    }

    private fun observeCameraEvents() {
        // On a true shouldNavigate, identification recording is restarted when enabled and
        // InstructionsView shows its navigation buttons. onPause resets this flag to false so a
        // stale true is not replayed on return.
        mainViewModel.shouldNavigateLiveData.observe(viewLifecycleOwner, Observer { shouldNavigate ->
            if (shouldNavigate != null && shouldNavigate) {
                recordIdentificationIfEnabled()
                instructionView.showNavigationButtons()
            }
        })

        // DocumentPhotoResultFragment sets this flag on retake. The screen then restarts
        // recording, reapplies the stored instructions and resets the instruction view to its
        // first page.
        mainViewModel.documentFlowEnabledLiveData.observe(viewLifecycleOwner, Observer { flowEnabled ->
            if (flowEnabled != null && flowEnabled) {
                recordIdentificationIfEnabled()
                updateInstructions(textResIds)
                instructionView.resetToFirstPage()
            }
        })
    }

    // --- Touch listeners ---

    private fun setFocusClickListener() {
        // A tap on the focus view asks the camera to focus, if one is built.
        focusView?.setOnClickListener(FocusClickListener(this))
    }

    private fun setFocusTouchListener() {
        // Returning false leaves the event unconsumed, so the click listener above still fires;
        // returning true would swallow the tap before onClick.
        focusView?.let { view ->
            view.setOnTouchListener { _, _ ->
                if (focusLocked.get()) {
                    false
                } else {
                    true
                }
            }
        }
    }

    /**
     * Both capture buttons run prepareCapture through ClickBinder. The V2 upload button cancels
     * queued recording work, clears the loading flag, marks a photo retake, clears the activity's
     * camera-session flag and opens the image picker on the activity with request code 103.
     */
    private fun setCaptureListeners() {
        if (takePictureButton != null) {
            ClickBinder.bindClick(
                takePictureButton!!
            ) { prepareCapture() }
        }

        if (mainViewModel.isDesignV2Flow) {
            ClickBinder.bindClick(takePhotoFab) { prepareCapture() }

            ClickBinder.bindClick(uploadImageButton) {
                handler.removeCallbacksAndMessages(null)
                if (activity == null) return@bindClick
                mainViewModel.setLoadingOverlay(false)
                mainViewModel.setPhotoRetake(true)
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                if (mainViewModel.isDesignV2Flow) {
                    (activity as GallazaMainActivity).setCameraSessionActive(false)
                    activity?.startActivityForResult(intent, 103)
                } else {
                    activity?.startActivityForResult(intent, 101)
                }
            }
        }
    }

    /**
     * In V2 the capture button switches to its focused colors before frame processing starts.
     * Nothing is captured while the fragment is detached.
     */
    fun prepareCapture() {
        if (mainViewModel.isDesignV2Flow && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            takePhotoFabIcon.setTint(R.color.gallazaDocumentCameraPreviewSessionTakePhotoButtonFocusedTintColor)
            takePhotoFab.setBackgroundTintList(
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context!!,
                        R.color.gallazaDocumentCameraPreviewSessionTakePhotoButtonFocusedBackgroundColor
                    )
                )
            )
        }
        if (activity != null) {
            startFrameProcessing()
        }
    }

    // --- Navigation ---

    interface BackCallback {
        /**
         * The only caller here passes true.
         */
        fun onBack(userRequested: Boolean)
    }

    fun onBackRequested() {
        // Throws if the fragment is detached or the host activity does not implement BackCallback,
        // since backCallback is then null.
        backCallback!!.onBack(true)
    }

    private fun recordIdentificationIfEnabled() {
        // Without partner info nothing is recorded; otherwise its recordIdentification flag
        // decides. Posting through handler lets onPause and the upload button cancel the work
        // before it runs.
        if (mainViewModel.partnerInfo == null) return
        if (mainViewModel.partnerInfo!!.recordIdentification) {
            handler.post(RecordIdentificationRunnable(this))
        }
    }

    // --- Capture ---

    private var runnable: Runnable = InitRunnable(this)

    /**
     * On a camera failure, the session goes back to the document camera when the view model allows
     * a retry, and otherwise asks the activity to restart; as? skips the restart for other
     * activity types.
     */
    private val errorHandler: (CameraException) -> Unit = {
        if (mainViewModel.canRetryFaceCapture()) {
            mainViewModel.setNavigateToDocumentCamera(true)
        } else {
            (activity as? GallazaMainActivity)?.handleRestart()
        }
    }

    private fun startFrameProcessing() {
        // Without a built camera no callback is registered, so the capture press does nothing.
        if (fotoapparat != null) {
            frameProcessor.setFrameCallback(FrameCallback(this))
        }
    }

    private fun onPhotoCaptured(bitmapPhoto: BitmapPhoto, isRetake: Boolean?) {
        // Checked again on the UI thread because the activity, the view or the document type may
        // be gone by the time it runs. The LiveData value is set in the same block because
        // setValue must be called on the main thread. processPhoto receives the live preview size
        // and cropRatio.
        if (cameraView == null || activity == null) return
        activity!!.runOnUiThread {
            if (activity == null || cameraView == null || mainViewModel.currentDocumentType == null) return@runOnUiThread
            mainViewModel.processPhoto(
                bitmapPhoto,
                cameraViewSize,
                PhotoToCroppingType.DOCUMENT,
                false,
                cropRatio
            )
            mainViewModel.navigateToDocumentCameraEvent.value = true
        }
    }

    // --- Crop preview ---

    private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = object : ViewTreeObserver.OnPreDrawListener {
        // Runs before the next frame, when the root is already measured. The visible area for
        // cropRatio is turned into fractions of the root's width and height and laid out. The
        // listener then removes itself. While cropRatio is -1.0 it stays attached, and returning
        // true lets drawing go on.
        override fun onPreDraw(): Boolean {
            if (cropRatio != -1.0) {
                val screenWidth = rootView!!.width
                val screenHeight = rootView!!.height
                val rect = CameraDisplayHelpers.getVisibleArea(screenWidth, screenHeight, cropRatio)
                val widthCrop = (rect.left / screenWidth).toDouble()
                val heightCrop = (rect.top / screenHeight).toDouble()
                layoutPreview(widthCrop, heightCrop, cropRatio)
                rootView!!.viewTreeObserver.removeOnPreDrawListener(this)
            }
            return true
        }
    }

    /**
     * Each step re-adds the same listener object. Because it removes itself after laying out, each
     * step gets one layout pass.
     */
    private fun applyCropRatio(ratio: Float) {
        focusView?.visibility = View.VISIBLE
        cropRatio = ratio.toDouble()
        rootView!!.viewTreeObserver.addOnPreDrawListener(preDrawListener)
    }

    /**
     * Margins are the fractions times the parent's size. Example: 0.05 of a 1080 px wide parent
     * gives 54 px on each side, keeping the placeholder centered. The crop values reach the view
     * model only when the custom child exists.
     */
    private fun layoutPreview(widthPercentage: Double, heightPercentage: Double, aspectRatio: Double) {
        val layoutParams = croppingPlaceholderImageView.layoutParams as LayoutParams
        val parent = croppingPlaceholderImageView.parent as ConstraintLayout

        val previewWidth = parent.width
        val previewHeight = parent.height
        val marginFromSides = (parent.width * widthPercentage).toInt()
        val marginFromTopAndBottom = (parent.height * heightPercentage).toInt()

        layoutParams.setMargins(marginFromSides, marginFromTopAndBottom, marginFromSides, marginFromTopAndBottom)
        croppingPlaceholderImageView.layoutParams = layoutParams

        val child = customViewChild
        if (child != null) {
            if (child is CustomViewHolder) {
                val rect = calculateCrop(previewWidth, previewHeight, marginFromSides, marginFromTopAndBottom)
                child.setValuesForRectangle(
                    rect.left(), rect.top(), rect.right(), rect.bottom(), mainViewModel.isDesignV2Flow
                )
                child.invalidate()
            }
            // Runs for any non-null child, even one that is not a CustomViewHolder.
            updateCropValues(marginFromTopAndBottom, marginFromSides, previewHeight, previewWidth)
        }
    }

    /**
     * Turns margins and preview size into the stored crop values. Example: top 100, left 20,
     * height 1000 and width 600 give cropLeft 100 - 20 = 80, cropWidth 1000 - 200 + 40 = 840,
     * cropHeight 600 and cropTop 0.
     */
    private fun updateCropValues(top: Int, left: Int, height: Int, width: Int) {
        cropLeft = top - left
        cropWidth = height - top * 2 + left * 2
        cropHeight = width
        cropTop = 0
        mainViewModel.setCropTop(cropTop)
        mainViewModel.setCropLeft(cropLeft)
        mainViewModel.setCropHeight(cropHeight)
        mainViewModel.setCropWidth(cropWidth)
    }

    /**
     * The rectangle goes into the view model's cameraPreviewArea and is read back from there.
     * Other users of the view model therefore see the same preview area as the drawn shape.
     */
    private fun calculateCrop(
        previewWidth: Int, previewHeight: Int,
        marginFromSides: Int, marginFromTopAndBottom: Int
    ): RectBounds {
        val rectBounds = cropCalculator.calculateCrop(
            previewWidth,
            previewHeight,
            marginFromSides,
            marginFromTopAndBottom,
            DpToPixelConverter.dpToPx(cropMarginDp)
        )
        mainViewModel.cameraPreviewArea = rectBounds
        return mainViewModel.cameraPreviewArea
    }

    // --- Back listeners ---

    private fun setBackListeners() {
        backTextView.setOnClickListener { onBackRequested() }
        backImage.setOnClickListener { onBackRequested() }
    }

    // --- Lifecycle cleanup ---

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The callback is taken only when the context implements BackCallback; otherwise it stays
        // null.
        if (context is BackCallback) {
            this.backCallback = context
        }
        super.onAttach(context)
    }

    override fun onDetach() {
        // Cleared on detach so the fragment holds no reference to the old activity.
        super.onDetach()
        if (backCallback != null) {
            backCallback = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.LogLifecycleInfo("onDestroyDocumentCameraSession")
    }

    override fun onPause() {
        super.onPause()
        // Stops the camera and cancels queued recording work. Both navigation flags are reset to
        // false, so the observers do not get stale true values again when the view resumes.
        if (fotoapparat != null) {
            fotoapparat!!.stop()
        }
        handler.removeCallbacksAndMessages(null)
        mainViewModel.setShouldNavigate(false)
        mainViewModel.setDocumentFlowEnabled(false)
        LoggingHelper.LogLifecycleInfo("onPauseDocumentCameraSession")
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.LogLifecycleInfo("onStopDocumentCameraSession")
    }

    override fun onStart() {
        super.onStart()
        // Builds the camera here; it is started in onResume.
        startCamera()
        LoggingHelper.LogLifecycleInfo("onStartDocumentCameraSession")
    }

    override fun onResume() {
        super.onResume()
        instructionView.resetNavButtons()
        LoggingHelper.LogLifecycleInfo("onResumeDocumentCameraSession")
        // The Handler created here is bound to the main looper, since onResume runs on the main
        // thread. The null check skips the start if onDestroyView has cleared the camera.
        Handler().postDelayed({
            if (fotoapparat != null) {
                fotoapparat!!.start()
                recordIdentificationIfEnabled()
            }
        }, 100L)
    }

    override fun onDestroyView() {
        LoggingHelper.onDestroyView(CameraSessionFragment::class.java.simpleName)
        // Removes the pre-draw listener so it cannot run against the destroyed view.
        if (preDrawListener != null && rootView != null) {
            rootView!!.viewTreeObserver?.removeOnPreDrawListener(preDrawListener)
        }
        preDrawListener = null
        super.onDestroyView()
        // Released after super. The camera and its views are then dropped so they are not kept
        // alive by the fragment.
        instructionView.release()
        focusView = null
        cameraView = null
        fotoapparat = null
        val activity = activity
        if (activity != null) {
            (activity as GallazaMainActivity).setSupportActionBar(null)
            val container = customViewContainer
            if (container != null) {
                val childCount = container.childCount
                // Walk backwards so removals do not shift the remaining indices
                for (i in childCount - 1 downTo 0) {
                    if (container.getChildAt(i) != null) {
                        container.removeViewAt(i)
                    }
                }
                customViewContainer = null
            }
        } else {
            // Reached only when the fragment has no activity here; the cast to GallazaMainActivity
            // is then reported as a TypeCastException.
            throw TypeCastException("null cannot be cast to non-null type com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity")
        }
    }

    // --- Activity results ---

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are ignored here in V2.
        if (mainViewModel.isDesignV2Flow) return

        // A picked image is decoded and sent through the same path as a camera photo. Decoding
        // errors are printed and the image is dropped.
        val uri = data?.data
        if (activity == null) return
        if (uri != null) {
            try {
                val bitmap = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, uri)
                onPhotoCaptured(BitmapPhoto(bitmap, 0), true)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    // --- Instruction text builder ---

    private fun buildInstructionText(instructionText: String?): SpannableStringBuilder {
        // Joins part 0, the instruction text padded with one space on each side, and part 2 as
        // three colored spans. Passport steps use the instruction color for all three; the default
        // path uses black, white and black. Returns an empty builder when detached.
        val textBuilder = SpannableStringBuilder()
        if (activity == null) {
            textBuilder.append("")
            return textBuilder
        }

        if (isPassport) {
            textBuilder.append(
                createColoredSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaInstructionDocumentsCameraSessionInformationTextViewColor
                        )
                    ),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_0_document_type_default)
                )
            )
            textBuilder.append(
                createColoredSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaInstructionDocumentsCameraSessionInformationTextViewColor
                        )
                    ),
                    " $instructionText "
                )
            )
            textBuilder.append(
                createColoredSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaInstructionDocumentsCameraSessionInformationTextViewColor
                        )
                    ),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_2_document_type_default)
                )
            )
            return textBuilder
        }

        if (mainViewModel.isDesignV2Flow) {
            textBuilder.append(
                createColoredSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaInstructionDocumentsCameraSessionInformationTextViewColor
                        )
                    ),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_0_document_type_default)
                )
            )
            textBuilder.append(
                createColoredSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaInstructionDocumentsCameraSessionInformationTextViewColor
                        )
                    ),
                    " $instructionText "
                )
            )
            textBuilder.append(
                createColoredSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaInstructionDocumentsCameraSessionInformationTextViewColor
                        )
                    ),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_2_document_type_default)
                )
            )
            return textBuilder
        }

        textBuilder.append(
            createColoredSpan(
                ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaBlack)),
                resources.getString(R.string.gallaza_document_camera_preview_session_message_part_0_document_type_default)
            )
        )
        textBuilder.append(
            createColoredSpan(
                ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaWhite)),
                " $instructionText "
            )
        )
        textBuilder.append(
            createColoredSpan(
                ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaBlack)),
                resources.getString(R.string.gallaza_document_camera_preview_session_message_part_2_document_type_default)
            )
        )
        return textBuilder
    }

    /**
     * The span covers the whole string; SPAN_EXCLUSIVE_EXCLUSIVE keeps it from growing onto text
     * inserted at either edge.
     */
    private fun createColoredSpan(colorSpan: ForegroundColorSpan, text: String?): SpannableString {
        val spannableString = SpannableString(text)
        spannableString.setSpan(colorSpan, 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableString
    }

    private fun applyTypeface(regularTypeface: Typeface?, boldTypeface: Typeface?) {
        // Only the bold typeface is applied, and nothing changes when it is null.
        if (boldTypeface == null) return
        overlayTitleView?.typeface = boldTypeface
        informationTextView?.typeface = boldTypeface
        backTextView.typeface = boldTypeface
    }

    /**
     * V2 only: the upload button shows when partner info exists and allows uploads. Otherwise it
     * is removed from layout with GONE.
     */
    private fun updateUploadButtonVisibility() {
        if (activity == null) return
        if (mainViewModel.isDesignV2Flow) {
            if (mainViewModel.partnerInfo != null && mainViewModel.partnerInfo!!.canUpload) {
                uploadImageButton.visibility = View.VISIBLE
            } else {
                uploadImageButton.visibility = View.GONE
            }
        }
    }

    // --- Instruction setup ---

    private fun updateInstructions(informationTextResIds: IntArray?) {
        // Non-V2 hides the back controls on passport steps. A PASSPORT instruction also moves
        // informationTextView to the instruction-specific view, re-renders the text into it and
        // applies the instruction color. Every call ends by showing the current instruction and
        // refreshing the upload button.
        if (!mainViewModel.isDesignV2Flow) {
            if (isPassport) {
                backImage.visibility = View.GONE
                backTextView.visibility = View.GONE
            } else {
                backImage.visibility = View.VISIBLE
                backTextView.visibility = View.VISIBLE
            }
        }

        if (instructionViewModel.instructionEnum === InstructionEnum.PASSPORT) {
            isPassport = true
            if (!mainViewModel.isDesignV2Flow) {
                backImage.visibility = View.GONE
                backTextView.visibility = View.GONE
            }
            // The base view is hidden before the field is moved to the instruction view, so only
            // one of the two text views stays visible.
            informationTextView = rootView!!.findViewById(R.id.camera_session_information_text_view)
            informationTextView?.visibility = View.GONE

            informationTextView = if (mainViewModel.isDesignV2Flow) {
                rootView!!.findViewById(R.id.gallaza_textview_camera_session_instructions_information_description)
            } else {
                rootView!!.findViewById(R.id.camera_session_information_text_view_with_instructions)
            }

            informationTextView?.visibility = View.VISIBLE

            if (informationTextResIds != null) {
                showInformationText(informationTextResIds)
            }

            informationTextView?.setTextColor(resources.getColor(R.color.gallazaInstructionDocumentsCameraSessionInformationTextViewColor))
        }

        instructionView.showInstruction(instructionViewModel.instructionEnum)
        updateUploadButtonVisibility()
    }

    // --- Utilities ---

    fun ImageView.setTint(@ColorRes colorResId: Int) {
        // Takes a color resource id, not a color value, and resolves it against this view's
        // context before setting the tint list.
        ImageViewCompat.setImageTintList(
            this,
            ColorStateList.valueOf(ContextCompat.getColor(this.context, colorResId))
        )
    }

    /**
     * Posted by recordIdentificationIfEnabled. It registers a capture listener on CaptureHost that
     * passes reported bitmaps, as bytes, to shouldRecordIdentification.
     */
    internal class RecordIdentificationRunnable(private val fragment: CameraSessionFragment) : Runnable
    {
        override fun run() {
            fragment.frameProcessor.setBitmapCaptureListener(BitmapCaptureCallback(fragment))
        }

        internal class BitmapCaptureCallback(private val cameraSessionFragment: CameraSessionFragment) :
            CaptureHost.BitmapCaptureListener {
            /**
             * Only the byte array is passed on; size and bitmapUri are not used.
             */
            override fun onBitmapCaptured(bitmap: ByteArray, size: Int, bitmapUri: String) {
                cameraSessionFragment.mainViewModel.shouldRecordIdentification(bitmap)
            }
        }
    }

    /** Starts the built camera and the identification recording. */
    private class InitRunnable(private val fragment: CameraSessionFragment) : Runnable {
        override fun run() {
            val camera = fragment.fotoapparat ?: return
            camera.start()
            fragment.recordIdentificationIfEnabled()
        }
    }

    /** Hands the photo that the frame processor made to the fragment. */
    private class FrameCallback(private val fragment: CameraSessionFragment) : CaptureHost.PhotoListener {
        override fun onPhotoCaptured(photo: BitmapPhoto) {
            // Camera frames pass false; onActivityResult passes true for picked images.
            fragment.onPhotoCaptured(photo, false)
        }
    }

    /** Tap to focus. */
    private class FocusClickListener(private val fragment: CameraSessionFragment) : View.OnClickListener {
        override fun onClick(view: View?) {
            // Does nothing when the camera is not built yet or has been cleared in onDestroyView.
            fragment.fotoapparat?.focus()
        }
    }
}
