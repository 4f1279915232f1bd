/*
 * Shows a captured or picked photo in a cropper and lets the user continue with it, pick another
 * from the gallery, or go back. All state lives in an activity-scoped CameraSessionViewModel.
 * onCreate fetches it and the preview rectangle, onCreateView inflates and binds views, and
 * onActivityCreated wires listeners, observers and the layout listener, in that order. For steps
 * other than FACE, a cropping rectangle is overlaid and sized from the preview area on each layout
 * pass. Continue requests a crop into the view model's bitmap callback, then fires a navigation
 * event chosen by the current step.
 */
package app.upload2

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import app.photo.CameraSessionViewModel
import com.gallaza.gallazaSdk.camerasession.ui.model.RectBounds
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.uicomponents.GallaZaButton
import com.gallaza.gallazaSdk.uicomponents.uploadviewcropping.InstaCropperView
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepUploadTextViewModel
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepUploadTextViewModelStepIsDefined
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepUploadTextViewModelStepIsNotDefined
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.ui.customviews.CustomViewHolder
import com.gallaza.idenfysdk.core.utils.ui.DpToPixelConverter
import com.gallazaSdk.R

class UploadPhotoFragment : Fragment() {

    /**
     * Root view of the fragment
     */
    private var rootView: View? = null

    /**
     * ViewModel shared with the hosting activity
     */
    lateinit var gallazaMainViewModel: CameraSessionViewModel

    /**
     * Title of the fragment TextView
     */
    private var titleText: TextView? = null

    /**
     * Choose another picture button
     */
    private var chooseAnotherButton: AppCompatImageView? = null

    /**
     * Use current picture button
     */
    private var continueButton: GallaZaButton? = null

    /**
     * Cropper for the picture.
     */
    private var cropperView: InstaCropperView? = null

    /**
     * Back button
     */
    private var backButton: ImageView? = null

    /**
     * Cropping rectangle shown over the picture
     */
    private var croppingRectangle: ImageView? = null

    /**
     * Coordinates for the rectangle
     */
    private lateinit var rectangleCoordinates: RectBounds

    /**
     * Background holder where the rectangle may be plotted
     */
    private var cropHolder: CustomViewHolder? = null

    /**
     * globalLayout listener
     */
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * On create actions
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LoggingHelper.LogLifecycleInfo("onCreateUploadPhotoResultFragment")

        /**
         * Scoped to the activity, so all fragments of that activity share one instance of the ViewModel.
         */
        gallazaMainViewModel =
            ViewModelProviders.of(activity!!).get(CameraSessionViewModel::class.java)

        // Read once here and reused on every layout pass in setupRectangleLayout; being lateinit,
        // it must be assigned before onActivityCreated runs.
        rectangleCoordinates = gallazaMainViewModel.cameraPreviewArea
    }

    /**
     * Init UI
     * @param inflater inflater
     * @param container container
     * @param savedInstanceState
     * @return root view for the fragment
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.gallaza_fragment_upload_photo_v2, container, false)

        // bindViews reads the view model's current step, which works because onCreate has already
        // assigned gallazaMainViewModel.
        bindViews(rootView!!)

        return rootView
    }

    /**
     * Here only events listeners and observers are set
     * @param savedInstanceState instance state
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        LoggingHelper.LogLifecycleInfo("onActivityCreatedUploadPhotoResultFragment")

        // All four calls rely on views bound in onCreateView, and the observers use
        // viewLifecycleOwner, which only exists once the view is created.
        setListeners()

        observeCurrentStep()

        setupRectangleLayout()

        observeImageUri()
    }

    /**
     * Remove listeners etc.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // Below API 16 only the deprecated removeGlobalOnLayoutListener exists. In the FACE step
        // cropHolder is null, so neither branch calls anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            @Suppress("DEPRECATION")
            cropHolder?.viewTreeObserver
                ?.removeGlobalOnLayoutListener(globalLayoutListener)
        } else {
            cropHolder?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        }

        // Dropping view references lets the destroyed view hierarchy be released while the
        // fragment instance itself may live on.
        globalLayoutListener = null
        rootView = null
        cropHolder = null
        croppingRectangle = null
        cropperView = null
        chooseAnotherButton = null
        continueButton = null
        titleText = null
        backButton = null
    }

    override fun onPause() {
        super.onPause()
        LoggingHelper.LogLifecycleInfo("onPauseUploadPhotoResultFragment")
    }

    override fun onStart() {
        super.onStart()
        LoggingHelper.LogLifecycleInfo("onStartUploadPhotoResultFragment")
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.LogLifecycleInfo("onStopUploadPhotoResultFragment")
    }

    override fun onResume() {
        super.onResume()
        LoggingHelper.LogLifecycleInfo("onResumeUploadPhotoResultFragment")
    }

    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.LogLifecycleInfo("onDestroyUploadPhotoResultFragment")
    }

    /**
     * Observe when a picture is taken/uploaded
     */
    private fun observeImageUri() {
        gallazaMainViewModel.getPhotoUri().observe(viewLifecycleOwner, Observer {
            // A null URI is ignored. The rectangle becomes visible only once an image is set, and
            // in the FACE step croppingRectangle is null, so nothing is shown.
            it?.let { uri ->
                cropperView?.setImageUri(uri)
                croppingRectangle?.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Bind views to fields
     */
    private fun bindViews(view: View) {
        titleText = view.findViewById(R.id.gallaza_textview_upload_information_title)
        chooseAnotherButton =
            view.findViewById(R.id.gallaza_imageview_upload_choose_another_photo)
        continueButton = view.findViewById(R.id.gallaza_button_upload_continue)
        cropperView = view.findViewById(R.id.gallaza_instacropperview_upload)
        backButton = view.findViewById(R.id.gallaza_imageview_upload_back)

        // In the FACE step croppingRectangle and cropHolder stay null, so every later null-safe
        // use of them is skipped.
        if (gallazaMainViewModel.getCurrentStepName() != Step.FACE.name) {
            croppingRectangle = view.findViewById(R.id.gallaza_imageview_upload_cropping_rectangle)
            cropHolder = view.findViewById(R.id.gallaza_customviewholder_upload)
            cropHolder?.visibility = View.VISIBLE
        }
    }

    /**
     * Set title text
     */
    private fun observeCurrentStep() {
        gallazaMainViewModel.currentStepLiveData.observe(viewLifecycleOwner, Observer {
            it?.let {
                updateTitle(it.getUploadSessionTitleV2())
            }
        })
    }

    /**
     * Update title for text view
     */
    private fun updateTitle(model: IdentificationStepUploadTextViewModel) {
        // Used as a statement, this when is not exhaustive: any other subtype leaves the title
        // unchanged.
        when (model) {
            is IdentificationStepUploadTextViewModelStepIsDefined -> {
                titleText?.text = getString(model.resTitle)
            }
            is IdentificationStepUploadTextViewModelStepIsNotDefined -> {
                titleText?.text = model.getCustomFormattedUnknownStepTitle()
            }
        }
    }

    /**
     * Send current picture for processing
     */
    private fun submitUpload() {
        // The previous photo result is reset before the new crop is requested.
        gallazaMainViewModel.resetPhotoResult()
        // The measure specs cap the cropped width at 1024 and leave the height unconstrained. The
        // navigation below fires right after this call without waiting for the bitmap callback.
        cropperView?.crop(
            View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            gallazaMainViewModel.createBitmapCallback()
        )

        // FACE step: if the face flow has already started, finish and show the loading overlay;
        // otherwise open the face camera. Any other step goes to the document camera.
        if (gallazaMainViewModel.getCurrentStepName() == Step.FACE.name) {
            if (gallazaMainViewModel.isFaceFlowStarted) {
                gallazaMainViewModel.setFinishEvent(true)
                gallazaMainViewModel.setLoadingOverlay(true)
            } else {
                gallazaMainViewModel.setNavigateToFaceCamera(true)
            }
        } else {
            // Setting value directly requires the main thread, which holds here because this runs
            // from a click listener.
            gallazaMainViewModel.navigateToDocumentCameraEvent.value = true
        }
    }

    /**
     * Set listeners for the whole fragment
     */
    private fun setListeners() {

        /**
         * Choose another button listener
         */
        val chooseAnotherListener: View.OnClickListener = View.OnClickListener {
            activity?.let {
                // The overlay is hidden and retake is flagged before the gallery opens.
                gallazaMainViewModel.setLoadingOverlay(false)

                gallazaMainViewModel.setPhotoRetake(true)

                // ACTION_PICK on external images opens a gallery picker. It is started through the
                // activity, so the result arrives in the activity's onActivityResult, not in this
                // fragment's.
                val mIntent = Intent(
                    Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                )

                // 103: request code for picking from the gallery
                activity?.startActivityForResult(mIntent, 103)
            }
        }
        chooseAnotherButton?.setOnClickListener(chooseAnotherListener)

        /**
         * Fragment back button event
         */
        backButton?.setOnClickListener {
            (activity as GallazaMainActivity).onBackPressed()
        }

        /**
         * Continue to result
         */
        continueButton?.setOnClickListener {
            // The continue button only calls submitUpload.
            submitUpload()
        }

    }

    /**
     * Once laid out, size the cropping rectangle and draw its margins
     */
    private fun setupRectangleLayout() {
        if (gallazaMainViewModel.getCurrentStepName() != Step.FACE.name) {
            // This runs on every global layout pass, not once. Layout params always come from the
            // same rectangleCoordinates, and they are set again only when the size differs, since
            // setting them requests another layout pass.
            globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                val layoutParams = croppingRectangle?.layoutParams
                // The size check must run before the assignments below, because those mutate the
                // same layoutParams object in place. Example: bounds left 40, right 1040, top 200,
                // bottom 900 give 1000x700; if the params are already 1000x700, sizeSet is true
                // and no reassignment happens.
                val sizeSet = layoutParams?.width == rectangleCoordinates.right - rectangleCoordinates.left &&
                    layoutParams.height == rectangleCoordinates.bottom - rectangleCoordinates.top
                layoutParams?.width =
                    rectangleCoordinates.right - rectangleCoordinates.left
                layoutParams?.height =
                    rectangleCoordinates.bottom - rectangleCoordinates.top
                // Only reassigning layoutParams requests a new layout, so skipping it when the
                // size matches stops the listener from retriggering itself endlessly.
                if (!sizeSet) croppingRectangle?.layoutParams = layoutParams
                croppingRectangle?.scaleType = ImageView.ScaleType.FIT_XY

                cropHolder?.let { customViewHolder ->
                    val xOffset = customViewHolder.left
                    // view!! is the fragment root; xEndOffset is the gap between the holder's
                    // right edge and the root's right edge.
                    val xEndOffset = view!!.right - customViewHolder.right
                    val yOffset = customViewHolder.top
                    val strokeWidth = DpToPixelConverter.dpToPx(2)

                    // Shifts the preview bounds into the holder's coordinates and insets them by
                    // the stroke width. Example: holder left 0, top 100, right 1080 with root
                    // right 1080, bounds 40,200,1040,900, and a stroke of 6px give 46, 106, 1034,
                    // 794.
                    customViewHolder.setValuesForRectangle(
                        rectangleCoordinates.left - xOffset + strokeWidth,
                        rectangleCoordinates.top - yOffset + strokeWidth,
                        rectangleCoordinates.right - xEndOffset - strokeWidth,
                        rectangleCoordinates.bottom - yOffset - strokeWidth,
                        true
                    )
                    // Forces a redraw so the holder paints the rectangle with the new values.
                    customViewHolder.invalidate()
                }
            }
            // Attached to cropHolder's tree, from which onDestroyView removes it.
            cropHolder?.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
        }
    }
}
