/*
 * Shows the captured face or document photo with retake and next actions, all driven through the
 * activity-scoped CameraSessionViewModel. onCreate fetches the view model first, because
 * onCreateView reads its isDesignV2Flow to choose between two layouts, and initViews binds ids
 * from that same layout. onViewCreated applies colors and fonts, then onActivityCreated wires
 * clicks and subscribes to LiveData. A result reaches the screen through applyPhotoResult, which
 * stores the bitmap and its kind in fields. The next and retake clicks read those same fields
 * later.
 */
package app.ixsavan

import app.analysis.AnalysisResult
import app.common.ui.helpers.BitmapRectUtils
import app.common.ui.helpers.ViewAnimationHelper
import app.common.view.runAfterLayout
import app.common.view.setClickAction
import app.photo.CameraSessionViewModel
import app.session.ResponsesViewModel
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.idenfysdk.core.extensions.livedataextensions.observeOnce
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallazaSdk.R
import java.util.HashMap

class FacePhotoResultFragment: Fragment() {

    private lateinit var backImage: ImageView
    private lateinit var backTextView: TextView
    /**
     * Nullable because only the non-V2 layout binds it, so in the V2 flow every safe-call write to
     * it is skipped.
     */
    private var documentResultTextView: TextView? = null
    private lateinit var imageViewResult: ImageView
    /**
     * Typed as View because the V2 layout binds an ImageView here; applyTypeface sets a font only
     * when it is a Button.
     */
    private lateinit var retakeButton: View
    private lateinit var nextButton: Button

    /**
     * V2-only lateinit fields; every use shown here is guarded by isDesignV2Flow, since reading
     * them unbound throws UninitializedPropertyAccessException.
     */
    private lateinit var retakeButtonTextViewV2: TextView
    private lateinit var gallazaTitleLayoutV2: ConstraintLayout

    internal lateinit var documentCardViewV2: CardView
    private lateinit var cardViewInnerDocumentV2: CardView

    /**
     * Assigned in onCreate and read by onCreateView, so no view work may run before onCreate.
     */
    lateinit var gallazaMainViewModel: CameraSessionViewModel

    /**
     * Written by applyPhotoResult; the next button submits it, and retake passes it to
     * releaseBitmap.
     */
    private var resultBitmap: Bitmap? = null
    private var isDocumentResult = false

    /**
     * The no-argument Handler uses the Looper of the thread that constructs the fragment;
     * onDestroy removes everything posted to it.
     */
    private val handler = Handler()

    /**
     * Posted 30 ms after showPhotoResult sizes the V2 card for a face result.
     */
    private val showCardRunnable = Runnable {
        documentCardViewV2.visibility = View.VISIBLE
    }

    private var viewCache: HashMap<Any, Any>? = null

    /**
     * The ids differ per layout, so this branch must match the inflation branch in onCreateView.
     */
    private fun initViews(view: View) {
        if (gallazaMainViewModel.isDesignV2Flow) {
            retakeButtonTextViewV2 = view.findViewById(R.id.gallaza_textview_photo_result_retake_button_title)
            gallazaTitleLayoutV2 =
                    view.findViewById(R.id.gallaza_constraintlayout_photo_result_information)
            view.findViewById<TextView>(R.id.gallaza_textview_photo_result_information_title)
            view.findViewById<TextView>(R.id.gallaza_textview_photo_result_information_description)

            documentCardViewV2 = view.findViewById(R.id.gallaza_cardview_photo_result)
            cardViewInnerDocumentV2 = view.findViewById(R.id.gallaza_cardview_photo_result_inner_in_cardview)

            backImage = view.findViewById(R.id.gallaza_imageview_common_back_button)
            backTextView = view.findViewById(R.id.gallaza_textview_camera_session_back_title)

            imageViewResult = view.findViewById(R.id.gallaza_imageview_face_photo_result_image)
            nextButton = view.findViewById(R.id.gallaza_button_photo_result_next_step)
            retakeButton = view.findViewById(R.id.gallaza_imageview_photo_result_retake_photo)
        } else {
            backImage = view.findViewById(R.id.backImage)
            backTextView = view.findViewById(R.id.back_text_view)
            documentResultTextView = view.findViewById(R.id.document_photo_result_text_view)

            imageViewResult = view.findViewById(R.id.gallaza_iv_face_photo_result)

            retakeButton = view.findViewById(R.id.recreateButton)
            nextButton = view.findViewById(R.id.nextButton)
        }
    }

    private fun observeViewModel() {
        gallazaMainViewModel.faceFlowEnabledLiveData.observe(viewLifecycleOwner, Observer {

            it?.let {
                // INVISIBLE keeps the view's space in layout, unlike GONE, and a null value leaves
                // visibility unchanged.
                imageViewResult.visibility = if (it) View.VISIBLE else View.INVISIBLE
            }
        })

        observeResultTitle()
        observeCaptureState()
        observeButtonsEnabled()
    }

    /**
     * Fields are set before showPhotoResult because it reads isDocumentResult to style the card,
     * and the buttons reuse both values later.
     */
    internal fun applyPhotoResult(analysisResult: AnalysisResult) {
        resultBitmap = analysisResult.bitmap
        isDocumentResult = analysisResult.isDocumentResult

        showPhotoResult(resultBitmap)
    }

    private fun observeResultTitle() {
        // observeOnce sets the title only from the first step emitted; resultsInformationTitle is
        // used as a string resource id, and in the V2 flow the target view is null.
        gallazaMainViewModel.currentStepLiveData.observeOnce(viewLifecycleOwner, Observer {
            it?.let {
                documentResultTextView?.text = resources.getString(it.resultsInformationTitle)
            }
        })
    }

    private fun observeCaptureState() {
        // ResultStateObserver is given this fragment; being tied to viewLifecycleOwner, it stops
        // receiving updates once the view is destroyed.
        gallazaMainViewModel.getPhotoResult().observe(viewLifecycleOwner, ResultStateObserver(this))
    }

    private fun observeButtonsEnabled() {
        gallazaMainViewModel.getCameraUiState().observe(viewLifecycleOwner, Observer {
            // A null state keeps the previous enabled flags.
            if (it == null) return@Observer
            LoggingHelper.logCameraSessionEvents("facePhotoResult buttons state: $it")
            retakeButton.isEnabled = it.retakeEnabled
            nextButton.isEnabled = it.nextEnabled
        })
    }

    /**
     * apply returns its non-null receiver, so the run branch runs only when liveness is not
     * required; navigation then targets the face camera exactly when liveness is required.
     */
    private fun releaseBitmap(bitmap: Bitmap?) {
        gallazaMainViewModel.setNavigationEnabled(false)
        gallazaMainViewModel.takeIf {
            it.isLivenessRequired()
        }?.apply {
            setNavigateToFaceCamera(true)
        } ?: run {
            gallazaMainViewModel.setNavigateToFaceCamera(false)
        }
        gallazaMainViewModel.setLoadingOverlay(true)

        // Only the field's reference is cleared; the bitmap itself is not recycled here.
        if (bitmap != null && !bitmap.isRecycled) {
            resultBitmap = null
        }
    }

    /**
     * With a null bitmap a press on next does nothing and logs nothing.
     */
    private fun submitPhoto(bitmap: Bitmap?, isDocument: Boolean) {
        bitmap?.let {
            LoggingHelper.logCameraSessionEvents("nextButton pressed facePhotoResult")
            gallazaMainViewModel.onPhotoCaptured(it, isDocument)
            return
        }
    }

    private fun applyTypeface(typeface: Typeface?, titleTypeface: Typeface?) {
        // Only titleTypeface is applied, and a null titleTypeface leaves every font unchanged.
        titleTypeface?.let {
            backTextView.setTypeface(it)
            nextButton.setTypeface(it)

            (retakeButton as? Button)?.setTypeface(it)

            documentResultTextView?.setTypeface(it)
        }
    }

    private fun applyCustomFonts(settings: GallazaSettings) {
        // Returns early while the fragment has no activity.
        activity?: return
        applyTypeface(settings.customRegularFont, settings.customBoldTypeFace)
    }

    private fun applyResultColors() {
        activity?: return

        // Only the non-V2 flow is recolored; the V2 layout keeps its own colors.
        if (!gallazaMainViewModel.isDesignV2Flow) {
            // From API 22 tinting goes through DrawableCompat; below that, mutate gives the
            // drawable its own state, so the SRC_IN filter recolors only this icon and keeps its
            // alpha shape.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                DrawableCompat.setTint(
                    backImage.drawable,
                    ContextCompat.getColor(activity!!, R.color.gallazaFaceResultsCameraBackArrowColor)
                )

            } else {
                activity!!.let { context ->
                    backImage.drawable?.mutate()?.apply {
                        setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.gallazaFaceResultsCameraBackArrowColor
                            ), PorterDuff.Mode.SRC_IN
                        )
                    }
                }
            }
            backTextView.setTextColor(resources.getColor(R.color.gallazaFaceResultsBackTextViewColor))
            documentResultTextView?.setTextColor(resources.getColor(R.color.gallazaFaceResultsInformationTextViewColor))
        }
    }

    private fun hideActionButtons() {
        // In the non-V2 flow onActivityCreated makes both buttons VISIBLE again right after this
        // call.
        if (gallazaMainViewModel.isFaceFlowStarted) {
            retakeButton.visibility = View.INVISIBLE
            nextButton.visibility = View.INVISIBLE

            if (gallazaMainViewModel.isDesignV2Flow) {
                retakeButtonTextViewV2.visibility = View.INVISIBLE
            }
        }
    }

    private fun setClickListeners() {
        backTextView.setOnClickListener {
            this.onBackClicked()
        }

        backImage.setOnClickListener {
            this.onBackClicked()
        }

        retakeButton.setClickAction {
            LoggingHelper.logCameraSessionEvents("retakeButton pressed facePhotoResult")
            // releaseBitmap then sets navigation back to false, so the retake click ends with it
            // disabled.
            gallazaMainViewModel.setNavigationEnabled(true)

            releaseBitmap(resultBitmap)
            // Runs after releaseBitmap, so the navigation target and loading overlay are set
            // before face capture is flagged.
            gallazaMainViewModel.setFaceCaptureLiveData(true)
        }

        nextButton.setClickAction {
           submitPhoto(resultBitmap, isDocumentResult)
        }
    }

    /**
     * The cast throws ClassCastException if the host activity is not GallazaMainActivity.
     */
    fun onBackClicked(){
        (activity as GallazaMainActivity).onBackPressed()
    }

    fun showPhotoResult(bitmap: Bitmap?) {
        gallazaMainViewModel.setLoadingOverlay(true)
        gallazaMainViewModel.showCameraOverlayState()

        gallazaMainViewModel.setFaceFlowEnabledLiveData(true)

        // Clearing to null first drops the previous image before the new bitmap is set.
        imageViewResult.setImageBitmap(null)
        imageViewResult.setImageBitmap(bitmap)

        if (gallazaMainViewModel.isDesignV2Flow) {
            // A document result shows the card at once with a white inner background, without
            // resizing it.
            if (isDocumentResult) {
                documentCardViewV2.visibility = View.VISIBLE
                cardViewInnerDocumentV2.setCardBackgroundColor(Color.WHITE)
            } else {
                // Size the card to the displayed bitmap, then reveal it shortly after
                imageViewResult.runAfterLayout {
                    val layoutParams = documentCardViewV2.layoutParams
                    val viewRect = BitmapRectUtils.getBitmapRectangle(imageViewResult)

                    layoutParams?.run {
                        // Float sizes are truncated, so a width of 719.6 becomes 719 pixels.
                        height = viewRect.height().toInt()
                        width = viewRect.width().toInt()
                    }
                    documentCardViewV2.layoutParams = layoutParams
                    cardViewInnerDocumentV2.setCardBackgroundColor(Color.TRANSPARENT)

                    // Posting through handler lets onDestroy cancel the reveal if the fragment
                    // goes away within the delay.
                    handler.postDelayed(showCardRunnable, 30L)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super so vector drawables referenced by the layouts can load from
        // resources on older API levels.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)
        LoggingHelper.LogLifecycleInfo("onCreateFacePhotoResult")

        // get creates the ResponsesViewModel in the activity scope if it is absent; activity!!
        // throws when the fragment is not attached.
        ViewModelProviders.of(activity!!).get(ResponsesViewModel::class.java)
        gallazaMainViewModel = ViewModelProviders.of(activity!!).get(CameraSessionViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Must choose the same layout branch that initViews expects.
        val view = if (gallazaMainViewModel.isDesignV2Flow) {
            inflater.inflate(R.layout.gallaza_fragment_face_photo_result_v2, container, false)
        } else {
            inflater.inflate(R.layout.gallaza_face_photo_result_fragment, container, false)
        }

        initViews(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        applyResultColors()
        applyCustomFonts(gallazaMainViewModel.sdkSettings)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Listeners are set before observers start, so button states pushed by
        // observeButtonsEnabled apply to views that already react to clicks.
        setClickListeners()
        gallazaMainViewModel.setLoadingOverlay(true)

        hideActionButtons()
        observeViewModel()

        if (gallazaMainViewModel.isDesignV2Flow) {
            ViewAnimationHelper.animateViewGeneralV2(retakeButton, null)

            ViewAnimationHelper.animateViewGeneralV2(retakeButtonTextViewV2, null)

            ViewAnimationHelper.animateViewGeneralV2(nextButton, null)

            ViewAnimationHelper.animateViewGeneralV2(null, gallazaTitleLayoutV2)
        } else {
            retakeButton.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
        LoggingHelper.LogLifecycleInfo("onStartFacePhotoResult")
    }

    override fun onResume() {
        super.onResume()
        LoggingHelper.LogLifecycleInfo("onResumeFacePhotoResult")
    }

    override fun onPause() {
        super.onPause()
        LoggingHelper.LogLifecycleInfo("onPauseFacePhotoResult")
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.LogLifecycleInfo("onStopFacePhotoResult")
    }

    /**
     * The same cast as onBackClicked applies; the action bar is cleared before the view cache.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        LoggingHelper.onDestroyView(FacePhotoResultFragment::class.java.simpleName)

        (activity as GallazaMainActivity).setSupportActionBar(null)
        clearViewCache()
    }

    override fun onDestroy() {
        // Passing null removes every pending callback and message, including showCardRunnable, so
        // it cannot touch the card after destruction.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
        LoggingHelper.LogLifecycleInfo("onDestroyFacePhotoResult")
    }

    fun clearViewCache() {
        // Does nothing while viewCache is null.
        viewCache?.clear()
    }
}
