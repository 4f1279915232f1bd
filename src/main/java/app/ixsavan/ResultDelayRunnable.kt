package app.ixsavan

import app.analysis.AnalysisResult
import app.resource.ResourceState

/**
 * Applies the photo result that the observer received, once the V2 delay has passed.
 */
class ResultDelayRunnable(
    private val observer: ResultStateObserver,
    private val resourceState: ResourceState.SuccessResource<AnalysisResult>
) : Runnable {

    override fun run() {
        observer.fragment.applyPhotoResult(resourceState.data)
    }
}
