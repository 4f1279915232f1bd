package sdk.internal.flow.camera.analysis.model

/**
 * The document analysis request's events.
 */
sealed class DocumentAnalysisEvent {
    /**
     * These events carry no data; each is one shared instance, so they can be compared by identity
     * or by type.
     */
    object Requesting : DocumentAnalysisEvent()
    object Completed : DocumentAnalysisEvent()
    object Retry : DocumentAnalysisEvent()
}
