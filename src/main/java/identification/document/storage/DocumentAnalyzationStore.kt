package identification.document.storage

/**
 * The state of the document analysis: the last front processing id taken, whether a request is
 * pending, how many analysis responses came since that id, and whether the analysis is done.
 */
class DocumentAnalyzationStore {
    private var frontProcessingId: String? = null
    private var pending = false
    private var received = 0
    private var analyzed = false

    fun isPending() = pending

    fun setRequestPending(pending: Boolean) {
        this.pending = pending
    }

    fun onDocumentInformationReceived() {
        received++
    }

    /** True once as many responses came as the analysis is polled for, with no new id among them. */
    fun isFinished() = received >= MAX_RESPONSES

    /**
     * A null id matches while no id is saved, including after clearData.
     */
    fun isStored(id: String?) = id == frontProcessingId

    fun saveFrontProcessingId(id: String?) {
        // A new id restarts the count; saving the same id again keeps it.
        if (id != frontProcessingId) received = 0
        frontProcessingId = id
    }

    /**
     * The analyzed flag is kept as it is.
     */
    fun clearData() {
        frontProcessingId = null
        pending = false
        received = 0
    }

    fun setAnalyzed(analyzed: Boolean) {
        this.analyzed = analyzed
    }

    fun isAnalyzed() = analyzed

    private companion object {
        /**
         * For example, the tenth response for one id finishes the analysis.
         */
        const val MAX_RESPONSES = 10
    }
}
