package app.results.state

import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsUploadedPhotosState

/**
 * Upload state per step name, and the overall upload progress in percent.
 */
data class ResultsUiState(
    val steps: LinkedHashMap<String, IdentificationResultsUploadedPhotosState>,
    val progress: Int = 0
)
