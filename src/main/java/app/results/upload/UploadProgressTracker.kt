/*
 * Tracks the upload status of each photo step and publishes progress as results states through
 * LiveData. setUploadsStepsList must run before updateStepStatus, which reads the expected step
 * list. Each update records the step's state in an insertion-ordered map, then recomputes the
 * percentage of uploaded steps and posts Finished or InProgress. reset starts a new empty map and
 * sets Initial synchronously.
 */
package app.results.upload

import androidx.lifecycle.MutableLiveData
import app.results.state.ResultsUiState
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsState
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsUploadedPhotosState
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsUploadedPhotosState.IdentificationResultsStatus
import com.gallaza.idenfysdk.core.extensions.livedataextensions.default_
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallazaSdk.R

class UploadProgressTracker : UploadProgressSource {
    /**
     * Reading this before setUploadsStepsList throws UninitializedPropertyAccessException.
     */
    private lateinit var uploadsStepsList: List<String>
    private var uploadedPhotosState: ResultsUiState = ResultsUiState(LinkedHashMap())
    override val stateLiveData: MutableLiveData<IdentificationResultsState<ResultsUiState>> =
        MutableLiveData<IdentificationResultsState<ResultsUiState>>().default_(
            IdentificationResultsState.Initial(ResultsUiState(LinkedHashMap()))
        )

    override fun updateStepStatus(step: String, status: IdentificationResultsStatus) {
        // Unrecognised steps get the empty string text but are still stored in the map below.
        val stepText = when (step) {
            Step.PASSPORT_COVER.toString() -> R.string.gallaza_identification_results_title_additional_info_uploading_passport_cover_photo
            Step.UTILITY_BILL.toString() -> R.string.gallaza_identification_results_title_additional_info_uploading_proof_of_address_photo
            Step.SECOND_UTILITY_BILL.jsonName -> R.string.gallaza_identification_results_title_additional_info_uploading_second_proof_of_address_photo
            Step.FRONT.toString() -> R.string.gallaza_identification_results_title_additional_info_uploading_front_document_photo
            Step.BACK.toString() -> R.string.gallaza_identification_results_title_additional_info_uploading_back_document_photo
            Step.FACE.toString() -> R.string.gallaza_identification_results_title_additional_info_uploading_face_document_photo
            Step.LIVENESS.toString() -> R.string.gallaza_identification_results_title_additional_info_uploading_liveness_document_photo
            else -> R.string.gallaza_empty_string
        }

        when (status) {
            IdentificationResultsStatus.UPLOADING -> uploadedPhotosState.steps.put(
                step,
                IdentificationResultsUploadedPhotosState.Uploading(
                    stepText
                )
            )
            // The Uploaded entry replaces any Uploading entry under the same key.
            IdentificationResultsStatus.UPLOADED -> uploadedPhotosState.steps.put(
                step,
                IdentificationResultsUploadedPhotosState.Uploaded(
                    R.string.gallaza_empty_string
                )
            )
        }

        val uploadListSize = uploadsStepsList.size
        var progress = 0
        var uploadedSteps = 0
        uploadedPhotosState.steps.keys.forEach {
            val state = uploadedPhotosState.steps[it]
            // Only the known step keys count toward progress.
            if (it == Step.PASSPORT_COVER.toString() || it == Step.FRONT.toString() || it == Step.BACK.toString() || it == Step.FACE.toString() || it == Step.LIVENESS.toString() || it == Step.UTILITY_BILL.toString() || it == Step.SECOND_UTILITY_BILL.jsonName) {
                if (state is IdentificationResultsUploadedPhotosState.Uploaded) {
                    // Steps are counted only once the map holds as many keys as the expected list.
                    // Until then uploadedSteps stays 0. Example: with 3 expected steps all present
                    // and 2 uploaded, progress is 2*100/3 = 66 by integer division.
                    if (uploadListSize == uploadedPhotosState.steps.keys.size) {
                        uploadedSteps++
                        progress = uploadedSteps * 100 / uploadListSize
                    }
                }
            }
        }

        //post the finished state once every expected step is uploaded
        if (uploadedSteps == uploadListSize)
            // With an empty expected list, 0 equals 0, so every update posts Finished. postValue
            // delivers on the main thread, and of several posts made before delivery only the last
            // arrives.
            stateLiveData.postValue(IdentificationResultsState.Finished(uploadedPhotosState.copy(progress = progress)))
        else
            stateLiveData.postValue(IdentificationResultsState.InProgress(uploadedPhotosState.copy(progress = progress)))
    }

    override fun setUploadsStepsList(steps: List<String>) {
        uploadsStepsList = steps
    }

    override fun reset() {
        uploadedPhotosState = ResultsUiState(LinkedHashMap())
        // Setting value directly means reset must run on the main thread.
        stateLiveData.value = IdentificationResultsState.Initial(uploadedPhotosState)
    }

    override fun clearSteps() {
        // Empties the current map without posting any new state.
        uploadedPhotosState.steps.clear()
    }
}
