package app.results.upload

import androidx.lifecycle.MutableLiveData
import app.results.state.ResultsUiState
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsState
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsUploadedPhotosState.IdentificationResultsStatus

/**
 * Tracks the photo uploads of a session for the results screen.
 */
interface UploadProgressSource {
    val stateLiveData: MutableLiveData<IdentificationResultsState<ResultsUiState>>

    fun updateStepStatus(step: String, status: IdentificationResultsStatus)

    fun setUploadsStepsList(steps: List<String>)

    fun reset()

    fun clearSteps()
}
