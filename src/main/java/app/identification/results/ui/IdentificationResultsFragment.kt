/*
 * Shows the outcome of an identity check after photos are uploaded, from the upload spinners
 * through to approved, denied, suspected, reviewing or error screens. onCreate takes the
 * activity-scoped CameraSessionViewModel, onCreateView reads the SDK settings, picks and inflates
 * a layout and binds its views, and onActivityCreated runs the view model's pending action and
 * then attaches three LiveData observers. The authentication observer drives the main path:
 * loading shows spinners, a mapped FINISHED status finishes the flow and branches on the
 * identification status, and any other status only updates per-step icons. The processingFinished
 * flag is shared by these observers and stops the upload-progress observer once a result or error
 * has arrived.
 */
package app.identification.results.ui

import app.identification.results.viewmodel.ResultsViewModel
import app.identification.results.mapper.ProcessingStatusMapper
import app.photo.CameraSessionViewModel
import app.results.map.ErrorMessageLocalizer
import app.results.state.PrimaryStateAction
import app.results.state.ResultsLoadedState
import app.results.state.ResultsUiState
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.gallaza.gallazaSdk.CoreSdkInitialization.FontEnum
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaIdentificationResultsSettings
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaIdentificationResultsUISettings
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaIdentificationStatus
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaResultsSubtitleUISettings
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUISettings
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.ErrorMessage
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.core.domain.models.GallazaProcessingStatus
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsState
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsUploadedPhotosState
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.Resource
import com.gallaza.idenfysdk.core.networking.Status
import com.gallaza.idenfysdk.core.viewmodelextensions.BaseViewModelFactory
import com.gallazaSdk.R
import sdk.internal.flow.results.domain.service.ErrorResponsePolicy
import java.util.Locale
import java.util.Objects
import kotlin.NoWhenBranchMatchedException

/**
 * Each view field is nullable because a host layout with the same name may replace the SDK layout
 * and lack some ids; findViewById then returns null and every later ?. call does nothing.
 */
internal class IdentificationResultsFragment : Fragment() {

    /**
     * Kept so onDestroyView can dismiss the manual-review dialog along with the view.
     */
    private var alertDialog: AlertDialog? = null
    private var backPlaceholderImage: ImageView? = null
    private var frontPlaceholderImage: ImageView? = null
    private var facePlaceholderImage: ImageView? = null
    private var backProgressBar: ProgressBar? = null
    private var faceProgressBar: ProgressBar? = null
    private var frontProgressBar: ProgressBar? = null
    private var loadingSpinner: ImageView? = null
    private var customResultsImage: AppCompatImageView? = null
    private var titleTextView: TextView? = null
    private var descriptionTextView: TextView? = null
    private var additionalInfoTextView: TextView? = null
    private var horizontalProgressBar: ProgressBar? = null
    private var additionalProgressBar: ProgressBar? = null
    private var frontDocumentTextView: TextView? = null
    private var backPhotoTextView: TextView? = null
    private var facePhotoTextView: TextView? = null
    private var subtitleTextView: TextView? = null
    private var closeButton: Button? = null
    /**
     * Set to true on a FINISHED result or on any error; from then on the upload observer only
     * hides the additional info text.
     */
    private var processingFinished: Boolean = false
    /**
     * Holds the context only while it implements ResultsHost; cleared in both onStop and onDetach.
     */
    private var hostListener: ResultsHost? = null
    /**
     * Set in onAttach when the context implements RetryListener; handleRetryable calls it when a
     * retry is allowed.
     */
    private var retryListener: RetryListener? = null

    /**
     * Assigned in onCreate and scoped to the activity, so state such as settings, the current
     * document type and the authentication result is shared with other screens of that activity.
     */
    private lateinit var gallazaMainViewModel: CameraSessionViewModel

    /**
     * Built on first access, which reads gallazaMainViewModel, so it must not be touched before
     * onCreate or the lateinit read throws; the factory lambda runs only when this fragment's
     * ViewModelStore has no ResultsViewModel yet.
     */
    private val resultsViewModel: ResultsViewModel by lazy {
        ViewModelProviders.of(
            this,
            BaseViewModelFactory {
                ResultsViewModel(
                    gallazaMainViewModel.flowCoordinator,
                    gallazaMainViewModel.getIdentificationStepsStateUIUseCase,
                    gallazaMainViewModel.cameraNavigator,
                    ErrorResponsePolicy()
                )
            }
        ).get(ResultsViewModel::class.java)
    }

    /**
     * Receives authentication results; LOADING shows spinners, and otherwise only a SUCCESS
     * resource with data goes on, to be split by its mapped processing status.
     */
    private val authObserver = Observer<Resource<AuthenticationResultResponseInternal>> { resource ->
        if (resource == null) return@Observer
        val status = resource.status
        if (status == Status.LOADING) {
            // Reads the same subtitle settings object as the FINISHED branch below, since
            // loadSettings fills both fields from the same sdkSettings chain.
            updateSubtitle(status, gallazaIdentificationResultsUISettings.gallazaResultsSubtitleUISettings)
            showLoadingSpinners()
        } else {
            // An ERROR or other non-loading resource without data is dropped here before the
            // status check, so no error view is shown from this observer.
            val data = resource.data ?: return@Observer
            if (status != Status.SUCCESS) return@Observer
            val mappedStatus = ProcessingStatusMapper.map(data.processingStatus)
            when (mappedStatus) {
                // The order matters: handleProcessingStatus first marks processing finished,
                // stores the result and finishes the flow, and only then is the identification
                // status rendered.
                GallazaProcessingStatus.FINISHED -> {
                    handleProcessingStatus(data, GallazaProcessingStatus.FINISHED)
                    handleIdentificationStatus(
                        data,
                        gallazaSettings.gallazaIdentificationResultsSettings,
                        gallazaUISettings.gallazaIdentificationResultsUISettings.gallazaResultsSubtitleUISettings
                    )
                }
                else -> updateRetakeSpinners(data)
            }
        }
    }

    /**
     * Marks processing finished whatever the error setting, so the upload progress stops updating
     * even when no error view is shown.
     */
    private val errorObserver = Observer<GallazaError> { error ->
        if (error == null) return@Observer
        processingFinished = true
        if (gallazaIdentificationResultsSettings.isErrorResultsViewVisible) {
            // Throws if the fragment is detached when an error arrives.
            val activity = activity!!
            val identifier = error.gallazaErrorResponse.identifier
            showErrorMessage(
                ErrorsHelper.getErrorMessageFromIdentifier(activity, identifier)
            )
        }
    }

    private lateinit var gallazaUISettings: GallazaUISettings
    private lateinit var gallazaSettings: GallazaSettings
    private lateinit var gallazaIdentificationResultsSettings: GallazaIdentificationResultsSettings
    private lateinit var gallazaIdentificationResultsUISettings: GallazaIdentificationResultsUISettings
    private var viewCache: HashMap<Any, Any>? = null

    /**
     * Must run before any lateinit settings field is read; onCreateView calls it first, and the
     * observers that read these fields are attached later in onActivityCreated.
     */
    private fun loadSettings() {
        gallazaUISettings = gallazaMainViewModel.sdkSettings.gallazaUISettings
        gallazaSettings = gallazaMainViewModel.sdkSettings
        gallazaIdentificationResultsSettings = gallazaMainViewModel.sdkSettings.gallazaIdentificationResultsSettings
        gallazaIdentificationResultsUISettings = gallazaMainViewModel.sdkSettings.gallazaUISettings.gallazaIdentificationResultsUISettings
    }

    /**
     * Looks up every view the fragment touches; any id missing from the inflated layout leaves its
     * field null.
     */
    private fun bindViews(view: View) {
        backPlaceholderImage = view.findViewById(R.id.back_pr_bar_place_holder)
        horizontalProgressBar = view.findViewById(R.id.horizontal_progress_bar)
        additionalProgressBar = view.findViewById(R.id.gallaza_progress_bar_additional_information_progress)
        loadingSpinner = view.findViewById(R.id.custom_loading_spinner)
        customResultsImage = view.findViewById(R.id.custom_results_image_view)
        backPhotoTextView = view.findViewById(R.id.back_photo_text_view)
        frontDocumentTextView = view.findViewById(R.id.front_document_text_view)
        facePhotoTextView = view.findViewById(R.id.face_photo_text_view)
        frontPlaceholderImage = view.findViewById(R.id.front_pr_bar_place_holder)
        facePlaceholderImage = view.findViewById(R.id.face_pr_bar_place_holder)
        titleTextView = view.findViewById(R.id.titleTextView)
        descriptionTextView = view.findViewById(R.id.descriptionTextView)
        additionalInfoTextView = view.findViewById(R.id.gallaza_tv_identification_results_additional_information_description)
        backProgressBar = view.findViewById(R.id.progressBarBack)
        faceProgressBar = view.findViewById(R.id.progressBarFace)
        frontProgressBar = view.findViewById(R.id.progressBarFront)
        closeButton = view.findViewById(R.id.btnClose)
        // The close button stays hidden until showErrorState shows it with a retry or proceed
        // action.
        closeButton?.visibility = View.INVISIBLE
    }

    private fun observeAuthenticationResult() {
        gallazaMainViewModel.authenticationResultResponseLiveData.observe(viewLifecycleOwner, authObserver)
    }

    /**
     * Shows per-step upload messages and an overall progress bar while photos upload, but only
     * when the additional uploading information setting is on; when it is off the bar is hidden
     * and no observer is attached.
     */
    private fun observeUploadState() {
        val uiSettings = gallazaMainViewModel.sdkSettings.gallazaUISettings
        val showAdditional = uiSettings.gallazaIdentificationResultsUISettings.isAdditionalUploadingInformationVisible
        if (!showAdditional) {
            additionalProgressBar?.visibility = View.GONE
            return
        }

        resultsViewModel.uiState.observe(viewLifecycleOwner, object : Observer<IdentificationResultsState<out ResultsUiState>> {
            override fun onChanged(resultState: IdentificationResultsState<out ResultsUiState>?) {
                if (resultState == null) return
                // Once a result or error has been handled, later upload states only hide the text.
                if (processingFinished) {
                    additionalInfoTextView?.visibility = View.INVISIBLE
                    return
                }
                when (resultState) {
                    is IdentificationResultsState.InProgress -> {
                        // Set when a step is still uploading, so the first uploading step met in
                        // the map's key order supplies the message and later steps are skipped.
                        var shouldBreak = false
                        for (step in resultState.value.steps.keys) {
                            val photoResultsState = resultState.value.steps[step]
                            // SECOND_UTILITY_BILL is matched by its jsonName while the other steps
                            // are matched by toString(); keys outside this set are skipped but
                            // still count toward the overall progress.
                            if (step == Step.PASSPORT_COVER.toString() ||
                                step == Step.FRONT.toString() ||
                                step == Step.BACK.toString() ||
                                step == Step.FACE.toString() ||
                                step == Step.LIVENESS.toString() ||
                                step == Step.UTILITY_BILL.toString() ||
                                step == Step.SECOND_UTILITY_BILL.jsonName
                            ) {
                                when (photoResultsState) {
                                    is IdentificationResultsUploadedPhotosState.Uploaded -> {
                                        showAdditionalInfo()
                                    }
                                    is IdentificationResultsUploadedPhotosState.Uploading -> {
                                        // The Uploading state carries a string resource id, which
                                        // is shown as the message.
                                        showSubtitleResource(photoResultsState.value)
                                        shouldBreak = true
                                    }
                                    null -> {}
                                }
                            }
                            if (shouldBreak) break
                        }
                        // Runs after the loop in every InProgress case, whether or not any step
                        // matched.
                        showUploadProgress(resultState.value)
                    }
                    is IdentificationResultsState.Finished -> scheduleDelayedUpdate()
                    is IdentificationResultsState.Initial -> {
                        additionalInfoTextView?.visibility = View.INVISIBLE
                        additionalProgressBar?.visibility = View.INVISIBLE
                    }
                }
            }
        })
    }

    /**
     * ProgressBar keeps the value within its own range, so a progress above the bar's max shows as
     * full.
     */
    private fun showUploadProgress(uiState: ResultsUiState) {
        additionalProgressBar?.progress = uiState.progress
        additionalInfoTextView?.visibility = View.VISIBLE
        additionalProgressBar?.visibility = View.VISIBLE
    }

    private fun scheduleDelayedUpdate() {
        // The no-argument Handler uses the calling thread's looper, which for LiveData observers
        // is the main thread; the PostDelayedUpdate holding this fragment runs 300 ms later and
        // may run after the view is gone.
        Handler().postDelayed(PostDelayedUpdate(this), 300L)
    }

    /**
     * resources needs the fragment attached, and getString throws Resources.NotFoundException if
     * resId is not a string resource.
     */
    private fun showSubtitleResource(resId: Int) {
        additionalInfoTextView?.visibility = View.VISIBLE
        additionalInfoTextView?.setAlpha(1.0f)
        additionalInfoTextView?.text = resources.getString(resId)
    }

    private fun showAdditionalInfo() {
        additionalInfoTextView?.visibility = View.VISIBLE
        // Alpha is reset here because hideAdditionalInfo drops it to 0, and visibility alone would
        // not bring the text back.
        additionalInfoTextView?.setAlpha(1.0f)
    }

    private fun hideAdditionalInfo() {
        additionalInfoTextView?.visibility = View.INVISIBLE
        additionalInfoTextView?.setAlpha(0.0f)
    }

    /**
     * Sets the final back, front and face icons from the retake flags, with no flow-config check;
     * null is treated like false, so an unknown step shows the error icon. For example back =
     * true, front = null gives a success icon for back and an error icon for front.
     */
    private fun updateRetakeSteps(response: AuthenticationResultResponseInternal) {
        // Each step's progress bar is hidden only if it is showing, then its placeholder gets the
        // icon.
        when (response.retakeSteps.back) {
            null, false -> {
                if (backProgressBar?.visibility == View.VISIBLE) {
                    backProgressBar?.visibility = View.INVISIBLE
                }
                backPlaceholderImage?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
            }
            true -> {
                if (backProgressBar?.visibility == View.VISIBLE) {
                    backProgressBar?.visibility = View.INVISIBLE
                }
                backPlaceholderImage?.setImageResource(R.drawable.gallaza_ic_identification_results_success_spinner_state)
            }
        }

        when (response.retakeSteps.front) {
            null, false -> {
                if (frontProgressBar?.visibility == View.VISIBLE) {
                    frontProgressBar?.visibility = View.INVISIBLE
                }
                frontPlaceholderImage?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
            }
            true -> {
                if (frontProgressBar?.visibility == View.VISIBLE) {
                    frontProgressBar?.visibility = View.INVISIBLE
                }
                frontPlaceholderImage?.setImageResource(R.drawable.gallaza_ic_identification_results_success_spinner_state)
            }
        }

        when (response.retakeSteps.face) {
            null, false -> {
                if (faceProgressBar?.visibility == View.VISIBLE) {
                    faceProgressBar?.visibility = View.INVISIBLE
                }
                facePlaceholderImage?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
            }
            true -> {
                if (faceProgressBar?.visibility == View.VISIBLE) {
                    faceProgressBar?.visibility = View.INVISIBLE
                }
                facePlaceholderImage?.setImageResource(R.drawable.gallaza_ic_identification_results_success_spinner_state)
            }
        }
    }

    /**
     * Only FINISHED has an effect: it stops the upload observer, stores the response in the shared
     * view model and finishes the flow before any result UI is drawn.
     */
    private fun handleProcessingStatus(response: AuthenticationResultResponseInternal, status: GallazaProcessingStatus) {
        if (status == GallazaProcessingStatus.FINISHED) {
            processingFinished = true
            gallazaMainViewModel.authenticationResult = response
            gallazaMainViewModel.diProvider.provideFlow().finish()
        }
    }

    /**
     * The response carries the status as a string, which is compared with each enum's status
     * value; null or any unmatched value, including an unknown status, falls through to
     * handleError.
     */
    private fun handleIdentificationStatus(
        response: AuthenticationResultResponseInternal,
        resultsSettings: GallazaIdentificationResultsSettings,
        subtitleSettings: GallazaResultsSubtitleUISettings
    ) {
        val identificationStatus = response.identificationStatus
        when {
            identificationStatus == GallazaIdentificationStatus.APPROVED.status ->
                handleApproved(subtitleSettings, response)
            identificationStatus == GallazaIdentificationStatus.DENIED.status ->
                handleDenied(subtitleSettings, response)
            identificationStatus == GallazaIdentificationStatus.SUSPECTED.status ->
                handleSuspected(subtitleSettings, response)
            identificationStatus == GallazaIdentificationStatus.REVIEWING.status ->
                handleReviewing(subtitleSettings, response)
            else -> handleError(subtitleSettings, response)
        }
    }

    /**
     * Does nothing when the fragment is detached; otherwise shows a modal dialog whose positive
     * button goes to ResultsConfirmListener with this response.
     */
    private fun showManualReviewDialog(response: AuthenticationResultResponseInternal) {
        val activity = activity ?: return
        val builder = AlertDialog.Builder(activity, R.style.GallazaStyleAlertDialog)
        builder.setTitle(activity.resources.getString(R.string.gallaza_alert_title_manual_reviewing_information))
        builder.setMessage(activity.resources.getString(R.string.gallaza_alert_message_manual_reviewing_information))
        builder.setPositiveButton(
            activity.resources.getString(R.string.gallaza_alert_positive_button_manual_reviewing_information),
            ResultsConfirmListener(this, response)
        )
        alertDialog = builder.create()
        alertDialog?.show()
        // Set after show() so the dialog can only be left through its positive button, not by back
        // press or outside taps.
        alertDialog?.setCancelable(false)
        // getButton returns null until the dialog has been shown, which is why this follows
        // show().
        alertDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(resources.getColor(R.color.gallazaColorAccent))
    }

    private fun observeErrors() {
        gallazaMainViewModel.errorLiveData.observe(viewLifecycleOwner, errorObserver)
    }

    /**
     * True only when FACE, FRONT and BACK are all present; for example a list with FRONT and FACE
     * but no BACK gives false, which leads onCreateView to the passport layout.
     */
    private fun hasAllRequiredSteps(list: List<String>): Boolean {
        return list.contains(Step.FACE.toString()) &&
            list.contains(Step.FRONT.toString()) &&
            list.contains(Step.BACK.toString())
    }

    /**
     * Used while processing is still running: each step's icon changes only when its flag is
     * non-null and the flow config enables that spinner kind. If getFlowConfig() returns null,
     * nothing changes.
     */
    private fun updateRetakeSpinners(response: AuthenticationResultResponseInternal) {
        // Example: front = false with isFailureSpinnerEnabled true shows the error icon; the same
        // flag with it false leaves the front progress bar spinning.
        if (response.retakeSteps.front != null &&
            response.retakeSteps.front == false &&
            resultsViewModel.getFlowConfig()?.isFailureSpinnerEnabled == true
        ) {
            frontProgressBar?.visibility = View.INVISIBLE
            frontPlaceholderImage?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
        }

        if (response.retakeSteps.front != null &&
            response.retakeSteps.front == true &&
            resultsViewModel.getFlowConfig()?.isSuccessSpinnerEnabled == true
        ) {
            frontProgressBar?.visibility = View.INVISIBLE
            frontPlaceholderImage?.setImageResource(R.drawable.gallaza_ic_identification_results_success_spinner_state)
        }

        if (response.retakeSteps.face != null &&
            response.retakeSteps.face == false &&
            resultsViewModel.getFlowConfig()?.isFailureSpinnerEnabled == true
        ) {
            faceProgressBar?.visibility = View.INVISIBLE
            facePlaceholderImage?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
        }

        if (response.retakeSteps.face != null &&
            response.retakeSteps.face == true &&
            resultsViewModel.getFlowConfig()?.isSuccessSpinnerEnabled == true
        ) {
            faceProgressBar?.visibility = View.INVISIBLE
            facePlaceholderImage?.setImageResource(R.drawable.gallaza_ic_identification_results_success_spinner_state)
        }

        if (response.retakeSteps.back != null &&
            response.retakeSteps.back == false &&
            resultsViewModel.getFlowConfig()?.isFailureSpinnerEnabled == true
        ) {
            backProgressBar?.visibility = View.INVISIBLE
            backPlaceholderImage?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
        }

        if (response.retakeSteps.back != null &&
            response.retakeSteps.back == true &&
            resultsViewModel.getFlowConfig()?.isSuccessSpinnerEnabled == true
        ) {
            backProgressBar?.visibility = View.INVISIBLE
            backPlaceholderImage?.setImageResource(R.drawable.gallaza_ic_identification_results_success_spinner_state)
        }
    }

    /**
     * Only the custom layout binds subtitleTextView, so with the built-in step layouts these
     * writes do nothing.
     */
    private fun updateSubtitle(status: Status, subtitleSettings: GallazaResultsSubtitleUISettings) {
        val title: String = when (status) {
            Status.LOADING -> subtitleSettings.loadingSubtitle
            Status.SUCCESS -> subtitleSettings.successSubtitle
            Status.ERROR -> subtitleSettings.errorSubtitle
            else -> return
        }
        subtitleTextView?.text = title
        val visible = when (status) {
            Status.LOADING -> subtitleSettings.isVisibleOnLoading
            Status.SUCCESS -> subtitleSettings.isVisibleOnSuccess
            else -> subtitleSettings.isVisibleOnError
        }
        when {
            visible -> subtitleTextView?.visibility = View.VISIBLE
            subtitleSettings.visibilitySetAsGone -> subtitleTextView?.visibility = View.GONE
            subtitleSettings.visibilitySetAsInvisible -> subtitleTextView?.visibility = View.INVISIBLE
        }
    }

    /**
     * Runs the action the results view model holds before any observer is attached; only
     * PrimaryStateAction and ResultsLoadedState are handled, and any other value throws.
     */
    private fun runPendingAction() {
        when (val action = resultsViewModel.getResultsState()) {
            is PrimaryStateAction -> action.execute()
            is ResultsLoadedState -> action.execute()
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Shows all three step progress bars whatever happens with the custom spinner image.
     */
    private fun showLoadingSpinners() {
        if (loadingSpinner != null && gallazaSettings.customResultsViewSpinner != null) {
            // A failed Glide load, or requireActivity throwing when detached, is only printed, so
            // the progress bars below are still shown.
            try {
                Glide.with(requireActivity())
                    .load(gallazaSettings.customResultsViewSpinner)
                    .into(loadingSpinner!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        backProgressBar?.visibility = View.VISIBLE
        frontProgressBar?.visibility = View.VISIBLE
        faceProgressBar?.visibility = View.VISIBLE
    }

    /**
     * The step icons are always finalised; the success screen appears only when the success view
     * setting is on, and otherwise the result goes straight to the shared view model.
     */
    private fun handleApproved(subtitleSettings: GallazaResultsSubtitleUISettings, response: AuthenticationResultResponseInternal) {
        hideProgressAndRender(response)
        if (gallazaIdentificationResultsSettings.isSuccessResultsViewVisible) {
            updateSubtitle(Status.SUCCESS, subtitleSettings)
            showSuccessState(response)
        } else {
            gallazaMainViewModel.setAuthenticationResultData(response)
        }
    }

    /**
     * With the retry error view setting off, the result is handed on unchanged; with it on, an
     * error view is shown when either the error view setting is on or a retry is still allowed.
     */
    private fun handleDenied(subtitleSettings: GallazaResultsSubtitleUISettings, response: AuthenticationResultResponseInternal) {
        hideProgressAndRender(response)
        if (gallazaIdentificationResultsSettings.isRetryErrorResultsViewVisible) {
            if (gallazaIdentificationResultsSettings.isErrorResultsViewVisible || resultsViewModel.canRetryIdentification(response)) {
                // A response without its own message gets the localizer's default message.
                val errorMessage = response.errorMessage ?: ErrorMessageLocalizer.defaultMessage()
                updateSubtitle(Status.ERROR, subtitleSettings)
                showLocalizedError(errorMessage, response)
            } else {
                response.errorMessage = ErrorMessageLocalizer.defaultMessage()
                gallazaMainViewModel.setAuthenticationResultData(response)
            }
        } else {
            gallazaMainViewModel.setAuthenticationResultData(response)
        }
    }

    /**
     * Unlike approved and denied, the step icons are not finalised here unless the error view is
     * shown, where showErrorMessage sets all three to error; the result is always handed on.
     */
    private fun handleSuspected(subtitleSettings: GallazaResultsSubtitleUISettings, response: AuthenticationResultResponseInternal) {
        if (gallazaIdentificationResultsSettings.isErrorResultsViewVisible) {
            showErrorMessage(null)
            updateSubtitle(Status.ERROR, subtitleSettings)
        }
        gallazaMainViewModel.setAuthenticationResultData(response)
    }

    /**
     * Only opens the manual-review dialog; what follows is left to the dialog's confirm listener.
     */
    private fun handleReviewing(subtitleSettings: GallazaResultsSubtitleUISettings, response: AuthenticationResultResponseInternal) {
        showManualReviewDialog(response)
    }

    /**
     * Clears the result that handleProcessingStatus just stored, so an unknown status leaves no
     * stored result, then reports a server error through the shared view model.
     */
    private fun handleError(subtitleSettings: GallazaResultsSubtitleUISettings, response: AuthenticationResultResponseInternal) {
        gallazaMainViewModel.authenticationResult = null
        if (gallazaIdentificationResultsSettings.isErrorResultsViewVisible) {
            showErrorMessage(null)
            updateSubtitle(Status.ERROR, subtitleSettings)
        }
        // activity is passed as it stands and may be null if the fragment has been detached.
        gallazaMainViewModel.setErrorSyncViewModel(
            GallazaError(
                GallazaErrorResponse(
                    ErrorsHelper.GALLAZA_SERVER_ERROR_IDENTIFIER,
                    ErrorsHelper.getErrorMessageFromIdentifier(activity, ErrorsHelper.GALLAZA_SERVER_ERROR_IDENTIFIER)
                )
            )
        )
    }

    /**
     * Shared first step of the approved and denied paths: hides the overall progress and upload
     * text, then sets the final step icons.
     */
    private fun hideProgressAndRender(response: AuthenticationResultResponseInternal) {
        horizontalProgressBar?.visibility = View.INVISIBLE
        additionalInfoTextView?.visibility = View.INVISIBLE
        updateRetakeSteps(response)
    }

    /**
     * Hands the result to the shared view model before changing any view, so the result is
     * delivered even if the views below are missing.
     */
    private fun showSuccessState(response: AuthenticationResultResponseInternal) {
        gallazaMainViewModel.setAuthenticationResultData(response)
        titleTextView?.text = resources.getString(R.string.gallaza_identification_results_title_identification_status_success)
        // The custom success image is set only when both the image and loading spinner exist;
        // unlike the error paths it is set as the background, not as the image drawable.
        if (customResultsImage != null && loadingSpinner != null) {
            loadingSpinner?.visibility = View.GONE
            customResultsImage?.setBackgroundDrawable(
                ContextCompat.getDrawable(
                    requireActivity(),
                    R.drawable.gallaza_ic_identification_results_custom_success_spinner_state
                )
            )
        }
    }

    /**
     * Shown for denied results with a message: the close button becomes visible and leads to
     * handleRetryable with the same response.
     */
    private fun showErrorState(message: String, response: AuthenticationResultResponseInternal) {
        additionalInfoTextView?.visibility = View.INVISIBLE
        customResultsImage?.setImageDrawable(
            ContextCompat.getDrawable(activity!!, R.drawable.gallaza_ic_identification_results_custom_error_spinner_state)
        )
        loadingSpinner?.visibility = View.GONE
        closeButton?.visibility = View.VISIBLE
        closeButton?.text = resources.getString(R.string.gallaza_identification_results_proceed_button_title)
        titleTextView?.text = resources.getString(R.string.gallaza_identification_results_title_identification_status_error)
        descriptionTextView?.visibility = View.VISIBLE
        descriptionTextView?.setAlpha(1.0f)
        descriptionTextView?.text = message
        additionalProgressBar?.visibility = View.GONE
        closeButton?.setOnClickListener { handleRetryable(response) }
    }

    /**
     * Three outcomes: with retrying unavailable the result is handed on; with no retries left a
     * too-many-attempts error is raised; otherwise the host is asked to retry.
     */
    private fun handleRetryable(response: AuthenticationResultResponseInternal) {
        if (!gallazaIdentificationResultsSettings.isRetryingIdentificationAvailable) {
            gallazaMainViewModel.setAuthenticationResultData(response)
            return
        }
        if (!resultsViewModel.canRetryIdentification(response)) {
            // Skipped when the fragment is detached, in which case the button press has no effect.
            activity?.let { activity ->
                gallazaMainViewModel.setErrorSyncViewModel(
                    GallazaError(
                        GallazaErrorResponse(
                            ErrorsHelper.TOO_MANY_REATTEMPTS_IDENTIFIER,
                            ErrorsHelper.getErrorMessageFromIdentifier(activity, ErrorsHelper.TOO_MANY_REATTEMPTS_IDENTIFIER)
                        ),
                        false
                    )
                )
            }
        } else {
            retryListener?.onRetryRequested(true)
        }
    }

    /**
     * Internal so other code in the module can stop the step spinners.
     */
    internal fun hideProgressBars() {
        backProgressBar?.visibility = View.INVISIBLE
        frontProgressBar?.visibility = View.INVISIBLE
        faceProgressBar?.visibility = View.INVISIBLE
    }

    private fun setErrorSpinners() {
        facePlaceholderImage?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
        backPlaceholderImage?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
        frontPlaceholderImage?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
    }

    /**
     * Used by the suspected, unknown-status and error paths; a null message leaves the description
     * empty. Unlike showErrorState it keeps the close button hidden, so no retry action is
     * offered.
     */
    private fun showErrorMessage(message: String?) {
        hideAdditionalInfo()
        customResultsImage?.setImageDrawable(
            ContextCompat.getDrawable(activity!!, R.drawable.gallaza_ic_identification_results_custom_error_spinner_state)
        )
        setErrorSpinners()
        loadingSpinner?.visibility = View.GONE
        hideProgressBars()
        closeButton?.visibility = View.INVISIBLE
        horizontalProgressBar?.visibility = View.INVISIBLE
        titleTextView?.text = resources.getString(R.string.gallaza_identification_results_title_identification_status_error)
        descriptionTextView?.visibility = View.VISIBLE
        descriptionTextView?.setAlpha(1.0f)
        descriptionTextView?.text = message
        additionalProgressBar?.visibility = View.GONE
    }

    /**
     * Uses the SDK's custom locale when set, else the device language code such as "en", to pick
     * the message text for the error state.
     */
    private fun showLocalizedError(payload: ErrorMessage, response: AuthenticationResultResponseInternal) {
        val defaultLanguage = Locale.getDefault().language
        val language = gallazaMainViewModel.sdkSettings.customLocale ?: defaultLanguage
        showErrorState(ErrorMessageLocalizer.localize(language, payload), response)
    }

    /**
     * Stores the context as host or retry listener only when it implements each interface;
     * otherwise the field stays null and its calls do nothing.
     */
    override fun onAttach(context: Context) {
        if (context is ResultsHost) {
            hostListener = context
        }
        if (context is RetryListener) {
            retryListener = context
        }
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so vector drawables from resources can be used in this
        // fragment's views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)
        val activity = activity!!
        // Scoped to the activity, so this is the same instance other fragments of the activity
        // get.
        gallazaMainViewModel = ViewModelProviders.of(activity).get(CameraSessionViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Must come before the layout choice, which reads isCustomIdentificationLayout.
        loadSettings()
        // A layout with the same name in the host app replaces the SDK's default one
        val view: View = if (!gallazaSettings.isCustomIdentificationLayout) {
            // No document type yet, or one whose step list has FACE, FRONT and BACK, gives the
            // all-types steps layout; any other document type gives the passport layout.
            when {
                gallazaMainViewModel.currentDocumentType == null -> {
                    // getIdentifier returns 0 when the host app has no such layout, which selects
                    // the SDK layout below.
                    val layoutIdentifier = context!!.resources.getIdentifier(
                        "authentication_resut_with_steps_id",
                        "layout",
                        context!!.packageName
                    )
                    if (layoutIdentifier != 0) {
                        inflater.inflate(layoutIdentifier, container, false)
                    } else {
                        inflater.inflate(
                            R.layout.gallaza_identification_resuts_with_steps_for_all_types_fragment_layout,
                            container,
                            false
                        )
                    }
                }
                hasAllRequiredSteps(gallazaMainViewModel.currentDocumentType!!.originalStepList) -> {
                    val layoutIdentifier = context!!.resources.getIdentifier(
                        "authentication_resut_with_steps_id",
                        "layout",
                        context!!.packageName
                    )
                    if (layoutIdentifier != 0) {
                        inflater.inflate(layoutIdentifier, container, false)
                    } else {
                        inflater.inflate(
                            R.layout.gallaza_identification_resuts_with_steps_for_all_types_fragment_layout,
                            container,
                            false
                        )
                    }
                }
                else -> {
                    val layoutIdentifier = context!!.resources.getIdentifier(
                        "authentication_resut_with_steps_passport",
                        "layout",
                        context!!.packageName
                    )
                    if (layoutIdentifier != 0) {
                        inflater.inflate(layoutIdentifier, container, false)
                    } else {
                        inflater.inflate(
                            R.layout.gallaza_identification_results_with_steps_for_passport_fragment_layout,
                            container,
                            false
                        )
                    }
                }
            }
        } else {
            val layoutIdentifier = context!!.resources.getIdentifier(
                "fragment_identification_results_custom_view",
                "layout",
                context!!.packageName
            )
            val inflatedView = if (layoutIdentifier != 0) {
                inflater.inflate(layoutIdentifier, container, false)
            } else {
                inflater.inflate(R.layout.gallaza_identification_results_custom_fragment_layout, container, false)
            }
            // Only the custom layout binds the subtitle view, so updateSubtitle affects only this
            // layout.
            subtitleTextView = inflatedView.findViewById(R.id.gallaza_identification_results_subtitle)
            inflatedView
        }
        bindViews(view)
        return view
    }

    /**
     * Runs the pending view model action before attaching observers; LiveData delivers the current
     * values only once the view lifecycle is started.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        runPendingAction()
        observeAuthenticationResult()
        observeErrors()
        observeUploadState()
        // Stretches the upload progress bar to four times its height.
        additionalProgressBar?.scaleY = 4.0f
        descriptionTextView?.typeface = gallazaSettings.getGallazaFont(FontEnum.DEFAULT_BOLD)
        // The title uses getGallazaBold while the other texts use getGallazaFont, both with
        // DEFAULT_BOLD.
        titleTextView?.typeface = gallazaSettings.getGallazaBold(FontEnum.DEFAULT_BOLD)
        backPhotoTextView?.typeface = gallazaSettings.getGallazaFont(FontEnum.DEFAULT_BOLD)
        frontDocumentTextView?.typeface = gallazaSettings.getGallazaFont(FontEnum.DEFAULT_BOLD)
        facePhotoTextView?.typeface = gallazaSettings.getGallazaFont(FontEnum.DEFAULT_BOLD)
    }

    override fun onStart() {
        super.onStart()
        LoggingHelper.LogLifecycleInfo("onStartAuthenticationResults")
    }

    override fun onResume() {
        super.onResume()
        LoggingHelper.LogLifecycleInfo("onResumeAuthenticationResults")
    }

    override fun onPause() {
        super.onPause()
        LoggingHelper.LogLifecycleInfo("onPauseAuthenticationResults")
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.LogLifecycleInfo("onStoptAuthenticationResults")
        hostListener = null
    }

    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.LogLifecycleInfo("onDestroyidentificationResultsFragment")
    }

    override fun onDetach() {
        super.onDetach()
        // Raises the camera loading event on the shared view model whenever this fragment leaves
        // its activity.
        gallazaMainViewModel.setCameraLoadingEvent(true)
        hostListener = null
    }

    /**
     * Throws if called before onCreate has set the view model.
     */
    internal fun getMainViewModel(): CameraSessionViewModel = gallazaMainViewModel

    /**
     * Empties viewCache if it exists; called from onDestroyView.
     */
    fun clearCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismissing here keeps the manual-review dialog from outliving the fragment's view.
        alertDialog?.dismiss()
        clearCache()
    }

    /**
     * Implemented by the host context; handleRetryable calls it with true when another attempt is
     * allowed.
     */
    internal interface RetryListener {
        fun onRetryRequested(retryAllowed: Boolean?)
    }

    /**
     * Marker interface with no methods; onAttach keeps the host in hostListener when it implements
     * it.
     */
    internal interface ResultsHost {
    }
}
