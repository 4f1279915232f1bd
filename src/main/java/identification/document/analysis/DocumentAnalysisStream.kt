package identification.document.analysis

/**
 * The view model's side of the analysis stream: each observe() asks for a new analysis request.
 */
class DocumentAnalysisStream(private val trigger: DocumentAnalysisTrigger) {
    /**
     * Every call makes a new request, even when repeated.
     */
    fun observe() {
        trigger.request()
    }
}
