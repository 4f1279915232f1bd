package sdk.internal.flow.liveness.domain.model

import app.analysis.AnalysisResult

/**
 * The newest captured photo with the newest flag saying whether it may be uploaded.
 */
class CombinedCaptureState(private val result: AnalysisResult, private val shouldUpload: Boolean) {

    /**
     * This is a read-only pair; both values are fixed when it is built.
     */
    fun result(): AnalysisResult = result

    fun shouldUpload(): Boolean = shouldUpload
}
