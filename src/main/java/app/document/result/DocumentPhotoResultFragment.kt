/*
 * Shows the cropped document photo after capture and lets the user retake it or submit it. The
 * layout and bound views depend on the V2 flag of the activity-scoped CameraSessionViewModel.
 * Results arrive on getPhotoResult as ResourceState values. AnalysisStateObserver hides the V2
 * card while loading and, on success, calls bindResultData, after 200 ms in V2. bindResultData
 * keeps the bitmap, sizes the image to the crop rectangle and draws that rectangle on the custom
 * shape. Next hands the kept bitmap to onPhotoCaptured; retake clears it and re-enables the
 * document camera flow.
 */
package app.document.result

import android.os.Handler
import android.view.View
import androidx.lifecycle.Observer
import app.resource.ResourceState
import app.resource.ResourceState.LoadingResource
import app.resource.ResourceState.SuccessResource
import app.analysis.AnalysisResult
import app.photo.CameraSessionViewModel
import app.common.ui.helpers.ViewAnimationHelper
import app.sdk.core.common.views.clicks
import app.liveness.viewmodel.LivenessViewModel
import app.sdk.core.text.formatting.SpannableTextFormatter
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.camerasession.ui.model.ButtonStates
import com.gallaza.gallazaSdk.camerasession.ui.model.RectBounds
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModel
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModelStepIsDefined
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModelStepIsNotDefined
import com.gallaza.idenfysdk.core.extensions.livedataextensions.observeOnce
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.ui.customviews.CustomViewHolder
import com.gallazaSdk.R

class DocumentPhotoResultFragment : Fragment() {
    private lateinit var backTextView: TextView
    private lateinit var backImage: ImageView

    /**
     * Typed as View so either layout's retake control fits; applyTypeface styles it only when it
     * is a Button.
     */
    private lateinit var retakeButton: View
    private lateinit var nextButton: Button

    /**
     * These lateinit views are bound only in V2, and reading them in V1 throws. Their uses
     * therefore sit behind isDesignV2Flow checks or run from the V2-only step observer.
     */
    private lateinit var resultTitleV2: TextView
    private lateinit var resultDescriptionV2: TextView
    private lateinit var documentCardViewV2: CardView
    private lateinit var documentPhotoImageViewV2: ImageView
    /**
     * Bound only in V1; setResultImage uses it, and bindResultData calls that only outside V2.
     */
    private lateinit var imageViewResultV1: ImageView
    private lateinit var retakeButtonTextViewV2: TextView
    private lateinit var gallazaTitleLayoutV2: ConstraintLayout

    /**
     * Bound only in V1 and null in V2.
     */
    private var documentResultTextView: TextView? = null
    private var customShapesLayout: RelativeLayout? = null

    private lateinit var gallazaMainViewModel: CameraSessionViewModel
    /**
     * Created only when isInitialViewOrDocumentSelectionHidden is true. submitPhoto dereferences
     * it under the same condition, so that condition must not change in between.
     */
    private var photoResultOverlay: DocumentAnalysisView? = null

    /**
     * Filled by bindResultData and handed on by the next button. documentBitmap is null before a
     * result binds and after a retake, so the next button then does nothing.
     */
    private var forceRotation: Boolean = false
    private var documentBitmap: Bitmap? = null

    /**
     * First child of the custom shapes layout, or null; always null in V2, where that layout is
     * not bound.
     */
    private fun getCustomShapesChildView(): View? = if (customShapesLayout != null && customShapesLayout!!.getChildAt(0) != null) customShapesLayout!!.getChildAt(0) else null

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        super.onCreate(savedInstanceState)

        LoggingHelper.LogLifecycleInfo("onCreateDocumentPhotoResult")

        val activity = activity!!
        val livenessViewModel = ViewModelProviders.of(activity).get(LivenessViewModel::class.java)
        // Activity scope shares this view model's state with CameraSessionFragment, which gets the
        // same class from the same activity.
        gallazaMainViewModel = ViewModelProviders.of(activity).get(CameraSessionViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The V2 design uses its own layout with a different set of views
        return if (gallazaMainViewModel.isDesignV2Flow) {
            // gallazaMainViewModel from onCreate picks the layout. initViews binds it right after
            // inflation, so later callbacks can use the lateinit fields.
            inflater.inflate(R.layout.gallaza_fragment_document_photo_result_v2, container, false)
                .also { initViews(it) }
        } else {
            inflater.inflate(R.layout.gallaza_document_photo_result_fragment, container, false)
                .also { initViews(it) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The overlay, colors and fonts all need the views bound in onCreateView.
        initPhotoResultOverlay(view)
        updateTextColors()
        applySettings(gallazaMainViewModel.sdkSettings)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Listeners and observers are set here, after the activity and the view exist.
        setClickListeners()
        setupObservers()

        if (gallazaMainViewModel.isDesignV2Flow) {
            // Only V2 has the title and description views; each step emitted rewrites them.
            gallazaMainViewModel.currentStepLiveData.observe(
                viewLifecycleOwner, Observer { currentStep ->
                    setStepText(currentStep.documentResultTitleV2)
                }
            )
            // V2 hands the buttons and the title block to ViewAnimationHelper; V1 only makes the
            // two buttons visible.
            ViewAnimationHelper.animate(retakeButton, null)
            ViewAnimationHelper.animate(retakeButtonTextViewV2, null)
            ViewAnimationHelper.animate(nextButton, null)
            ViewAnimationHelper.animate(null, gallazaTitleLayoutV2)
        } else {
            retakeButton.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE
        }
    }

    override fun onStart() {
        super.onStart()

        LoggingHelper.LogLifecycleInfo("onStartDocumentPhotoResult")
    }

    override fun onResume() {
        super.onResume()

        LoggingHelper.LogLifecycleInfo("onResumeDocumentPhotoResult")
    }

    override fun onPause() {
        super.onPause()

        LoggingHelper.LogLifecycleInfo("onPauseDocumentPhotoResult")
    }

    override fun onStop() {
        super.onStop()

        LoggingHelper.LogLifecycleInfo("onStopDocumentPhotoResult")
    }

    override fun onDestroyView() {
        // Dismisses any analysis dialog before the view goes away and drops the overlay.
        photoResultOverlay?.dismiss()
        photoResultOverlay = null

        super.onDestroyView()
        (activity as GallazaMainActivity).setSupportActionBar(null)
    }

    override fun onDestroy() {
        super.onDestroy()

        LoggingHelper.LogLifecycleInfo("onDestroyDocumentPhotoResult")
    }

    private fun initViews(view: View) {
        // V2 binds its own views and returns, so the V1-only fields below stay unset or null in
        // that mode.
        if (gallazaMainViewModel.isDesignV2Flow) {
            resultTitleV2 = view.findViewById(R.id.gallaza_textview_photo_result_information_title)
            resultDescriptionV2 = view.findViewById(R.id.gallaza_textview_photo_result_information_description)
            documentPhotoImageViewV2 = view.findViewById(R.id.gallaza_imageview_document_photo_result_image)
            documentCardViewV2 = view.findViewById(R.id.gallaza_cardview_photo_result)

            gallazaTitleLayoutV2 = view.findViewById(R.id.gallaza_constraintlayout_photo_result_information)
            retakeButtonTextViewV2 = view.findViewById(R.id.gallaza_textview_photo_result_retake_button_title)

            backImage = view.findViewById(R.id.gallaza_imageview_common_back_button)
            backTextView = view.findViewById(R.id.gallaza_textview_camera_session_back_title)

            nextButton = view.findViewById(R.id.gallaza_button_photo_result_next_step)
            retakeButton = view.findViewById(R.id.gallaza_imageview_photo_result_retake_photo)
            return
        }

        backTextView = view.findViewById(R.id.back_text_view)
        backImage = view.findViewById(R.id.backImage)

        documentResultTextView = view.findViewById(R.id.document_photo_result_text_view)

        customShapesLayout = view.findViewById(R.id.custom_shapes)
        customShapesLayout?.visibility = View.VISIBLE

        retakeButton = view.findViewById(R.id.recreateButton)
        nextButton = view.findViewById(R.id.nextButton)

        imageViewResultV1 = view.findViewById(R.id.gallaza_iv_document_photo_result)
    }

    private fun applySettings(gallazaSettings: GallazaSettings) {
        activity ?: return

        applyTypeface(gallazaSettings.customRegularFont, gallazaSettings.customBoldTypeFace)
    }

    private fun applyTypeface(regularTypeface: Typeface?, boldTypeface: Typeface?) {
        // Only the bold typeface is used, and nothing changes when it is null.
        if (boldTypeface == null) {
            return
        }
        backTextView.typeface = boldTypeface
        nextButton.typeface = boldTypeface

        (retakeButton as? Button)?.typeface = boldTypeface
        documentResultTextView?.typeface = boldTypeface
    }

    private fun initPhotoResultOverlay(view: View) {
        // The overlay exists only under this condition; submitPhoto checks the same one.
        if (gallazaMainViewModel.isInitialViewOrDocumentSelectionHidden()) {
            photoResultOverlay = DocumentAnalysisView(gallazaMainViewModel, view, layoutInflater, viewLifecycleOwner, requireContext())
        }
    }

    private fun updateTextColors() {
        activity ?: return

        if (!gallazaMainViewModel.isDesignV2Flow) {
            backTextView.setTextColor(resources.getColor(R.color.gallazaDocumentsResultsBackTextViewColor))

            // Older API levels tint the back arrow through a color filter instead
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                DrawableCompat.setTint(
                    backImage.drawable, ContextCompat.getColor(activity!!, R.color.gallazaDocumentsResultsCameraBackArrowColor)
                )
            } else {
                backImage.drawable?.mutate()?.setColorFilter(
                    ContextCompat.getColor(activity!!, R.color.gallazaDocumentsResultsCameraBackArrowColor), PorterDuff.Mode.SRC_IN
                )
            }
        }

        // Runs in both modes, but in V2 the view is null and the call is skipped.
        documentResultTextView?.setTextColor(resources.getColor(R.color.gallazaDocumentsResultsInformationTextViewColor))
    }

    private fun setupObservers() {
        observeButtonsState()
        observeResultTitle()
        observeUiState()
    }

    private fun observeButtonsState() {
        // Enabled states follow each ButtonStates emission; null emissions are ignored.
        gallazaMainViewModel.getCameraUiState().observe(
            viewLifecycleOwner, Observer<ButtonStates> { buttonStates ->
                if (buttonStates == null) {
                    return@Observer
                }
                retakeButton.isEnabled = buttonStates.retakeButtonEnabled()
                nextButton.isEnabled = buttonStates.nextButtonEnabled()

                LoggingHelper.logCameraSessionEvents("documentPhotoResult buttons state: $buttonStates")
            }
        )
    }

    private fun observeResultTitle() {
        // Reads resultsInformationTitle through the observeOnce extension. Only V1 has a text view
        // to fill, so V2 skips the write.
        gallazaMainViewModel.currentStepLiveData.observeOnce(
            viewLifecycleOwner,
            Observer { currentStepUIViewModel ->
                if (currentStepUIViewModel != null && documentResultTextView != null) {
                    documentResultTextView!!.text = resources.getString(currentStepUIViewModel.resultsInformationTitle)
                }
            }
        )
    }

    private fun observeUiState() {
        // The observer is bound to the view lifecycle, so results stop arriving after
        // onDestroyView.
        gallazaMainViewModel.getPhotoResult().observe(viewLifecycleOwner, AnalysisStateObserver(this))
    }

    /**
     * Keeps the bitmap and rotation flag for the next button, then sizes the image view to the
     * rectangle. Example: left 40, right 1040, top 300 and bottom 930 give a 1000 by 630 px image.
     * Finally the view model is told to show the camera overlay state.
     */
    internal fun bindResultData(analysisResult: AnalysisResult) {
        documentBitmap = analysisResult.bitmap()
        forceRotation = analysisResult.forceRotation()

        val rectBounds = analysisResult.rectBounds()

        applyCropRect(rectBounds)

        if (gallazaMainViewModel.isDesignV2Flow) {
            documentCardViewV2.visibility = View.VISIBLE
            documentCardViewV2.layoutParams?.width = rectBounds.right() - rectBounds.left()
            documentCardViewV2.layoutParams?.height = rectBounds.bottom() - rectBounds.top()

            // Assigning the params again requests a new layout, so the changed width and height
            // take effect.
            documentCardViewV2.setLayoutParams(documentCardViewV2.layoutParams)
            documentPhotoImageViewV2.setImageBitmap(documentBitmap)
        } else {
            setResultImage(documentBitmap, rectBounds.right(), rectBounds.left(), rectBounds.bottom(), rectBounds.top())
        }

        gallazaMainViewModel.showCameraOverlayState()
    }

    fun setResultImage(photoBitmap: Bitmap?, right: Int, left: Int, bottom: Int, top: Int) {
        imageViewResultV1.visibility = View.VISIBLE

        val lp = imageViewResultV1.layoutParams
        lp.width = right - left
        lp.height = bottom - top

        // Same as in V2: assigning the params again makes the new size take effect.
        imageViewResultV1.layoutParams = lp
        imageViewResultV1.setImageBitmap(photoBitmap)
    }

    private fun applyCropRect(rectBounds: RectBounds) {
        val customShapesChildView = getCustomShapesChildView()

        // Only a CustomViewHolder child gets the rectangle. V2 shows its transparent background
        // and V1 hides it.
        if (customShapesChildView is CustomViewHolder) {
            if (gallazaMainViewModel.isDesignV2Flow) {
                customShapesChildView.changeTransparentBackgroundVisibility(true)
            } else {
                customShapesChildView.changeTransparentBackgroundVisibility(false)
            }

            customShapesChildView.setValuesForRectangle(rectBounds.left(), rectBounds.top(), rectBounds.right(), rectBounds.bottom(), this.gallazaMainViewModel.isDesignV2Flow)
            customShapesChildView.invalidate()
        }
    }

    /**
     * Defined steps take title and description from resources, and undefined steps use the custom
     * formatted title and a description id. Any other subtype returns and leaves both texts as
     * they were.
     */
    private fun setStepText(documentStepTitle: IdentificationStepTextViewModel) {
        val resultDescriptionSpannable: SpannableStringBuilder

        if (documentStepTitle is IdentificationStepTextViewModelStepIsDefined) {
            val resultTitle = context!!.resources.getString(documentStepTitle.resTitle)
            resultTitleV2.text = resultTitle

            val resultDescription = getString(documentStepTitle.resDescriptionFullPart)

            resultDescriptionSpannable = SpannableTextFormatter.format(resultDescription, context!!)
        } else if (documentStepTitle is IdentificationStepTextViewModelStepIsNotDefined) {
            val resultTitle = documentStepTitle.customFormattedUnknownStepTitle
            resultTitleV2.text = resultTitle

            val resultDescription = getString(documentStepTitle.customFormattedUnknownStepDescription)

            resultDescriptionSpannable = SpannableTextFormatter.format(resultDescription, context!!)
        } else {
            return
        }
        resultDescriptionV2.text = resultDescriptionSpannable
    }

    private fun resetPhoto(bitmap: Bitmap?) {
        // Disables navigation, turns the loading overlay on and clears the document camera
        // navigation flag, then drops the kept bitmap. In V2 the image view's drawing cache is
        // recycled unless it already was.
        gallazaMainViewModel.setNavigationEnabled(false)

        gallazaMainViewModel.setLoadingOverlay(true)
        gallazaMainViewModel.setNavigateToDocumentCamera(false)

        documentBitmap = null

        if (gallazaMainViewModel.isDesignV2Flow) {
            val drawingCache = documentPhotoImageViewV2.drawingCache

            if (drawingCache?.isRecycled == false) {
                drawingCache.recycle()
            }
        }
    }

    private fun submitPhoto(bitmap: Bitmap?, forceRotation: Boolean) {
        // Nothing is submitted before a result has bound a bitmap or after a retake has cleared
        // it.
        if (bitmap == null) {
            return
        }

        LoggingHelper.logCameraSessionEvents("nextButton pressed documentPhotoResult")

        // Sends the photo with its rotation flag. When the overlay exists, the analysis dialog
        // observer is registered right after the submit.
        gallazaMainViewModel.onPhotoCaptured(bitmap, forceRotation)

        if (gallazaMainViewModel.isInitialViewOrDocumentSelectionHidden()) {
            photoResultOverlay!!.observeViewState()
        }
    }

    private fun setClickListeners() {
        backTextView.setOnClickListener { navigateBack() }
        backImage.setOnClickListener { navigateBack() }

        // Retake resets the photo and sets documentFlowEnabled; CameraSessionFragment observes
        // that flag and resets its instructions.
        retakeButton.clicks {
            LoggingHelper.logCameraSessionEvents("retakeButton pressed documentPhotoResult")
            resetPhoto(documentBitmap)
            gallazaMainViewModel.setDocumentFlowEnabled(true)
        }

        nextButton.clicks { submitPhoto(documentBitmap, forceRotation) }
    }

    private fun navigateBack() {
        (activity as GallazaMainActivity).onBackPressed()
    }

    internal class AnalysisStateObserver(private val documentPhotoResultFragment: DocumentPhotoResultFragment) : Observer<ResourceState<AnalysisResult>>
    {
        /**
         * Null values and state types other than loading and success are ignored.
         */
        override fun onChanged(resourceState: ResourceState<AnalysisResult>?)
        {
            if (resourceState == null)
            {
                return
            }

            if (resourceState is LoadingResource)
            {
                if (documentPhotoResultFragment.gallazaMainViewModel.isDesignV2Flow)
                {
                    documentPhotoResultFragment.documentCardViewV2.visibility = View.INVISIBLE
                }
            }
            else if (resourceState is SuccessResource)
            {
                if (documentPhotoResultFragment.gallazaMainViewModel.isDesignV2Flow)
                {
                    // V2 delays binding by 200 ms on a Handler created on the observer's thread,
                    // which LiveData keeps on the main thread.
                    val calculatedDelay = 200L
                    val handler = Handler()
                    handler.postDelayed(ResultRunnable(this, resourceState), calculatedDelay)
                }
                else
                {
                    // V1 binds the result right away.
                    documentPhotoResultFragment.bindResultData(resourceState.value)
                }
            }
        }

        // Binds the result that the observer received, once the V2 delay has passed.
        internal class ResultRunnable(private val observer: AnalysisStateObserver, private val resourceState: SuccessResource<AnalysisResult>) : Runnable
        {
            override fun run()
            {
                observer.documentPhotoResultFragment.bindResultData(resourceState.value)
            }
        }
    }
}
