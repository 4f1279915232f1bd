package app.liveness.viewmodel

/**
 * State of a liveness session as the face camera shows it.
 */
abstract class LivenessUiState

data object LivenessStateSuccess : LivenessUiState()

data object LivenessStateCancelled : LivenessUiState()

data class LivenessStateError(val isError: Boolean, val message: String?, val isSuccess: Boolean) :
    LivenessUiState()

data class LivenessStateData(val isError: Boolean, val message: String?, val isSuccess: Boolean) :
    LivenessUiState()
