/*
 * Holds the results screen's state. The upload-progress LiveData comes straight from the
 * steps-state use case. The step list is filled only when the ResultsState built by
 * getResultsState is executed. The retry decision is left to the error response policy.
 */
package app.identification.results.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.results.map.ResultsStepMapper
import app.results.model.ResultStepViewModel
import app.results.state.ResultsState
import app.results.state.ResultsUiState
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsState
import sdk.internal.flow.identification.domain.config.FlowConfig
import sdk.internal.flow.identification.navigation.controller.IdentificationSessionStore
import sdk.internal.flow.results.domain.service.ErrorResponsePolicy
import sdk.internal.flow.results.domain.usecase.IdentificationStepsStateUiUseCase

/**
 * The results screen's state: the upload progress of the session's photos, and the steps of the
 * session's document type.
 */
class ResultsViewModel(
    private val flowConfig: FlowConfig?,
    stepsStateUseCase: IdentificationStepsStateUiUseCase,
    private val navigator: IdentificationSessionStore?,
    private val policy: ErrorResponsePolicy
) : ViewModel() {

    val uiState: LiveData<IdentificationResultsState<ResultsUiState>> = stepsStateUseCase.uploadProgress.stateLiveData

    /** The steps the screen lists, set when the results state is executed. */
    val steps = MutableLiveData<List<ResultStepViewModel>>()

    fun getFlowConfig(): FlowConfig? = flowConfig

    fun getResultsState(): ResultsState {
        // Each call builds the state with a new mapper from the session's document type; without a
        // session store, the mapper receives null.
        val state = ResultsStepMapper().mapResults(navigator?.getDocumentTypeClass())
        // Executing the state publishes its steps; setValue requires this to run on the main
        // thread.
        state.onExecute = { steps.value = it }
        return state
    }

    fun canRetryIdentification(response: AuthenticationResultResponseInternal): Boolean = policy.canRetry(response)
}
