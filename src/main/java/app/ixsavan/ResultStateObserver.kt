/*
 * Applies analysis results to a face photo result fragment as they arrive. In the V2 design flow,
 * loading hides the document card and success applies the result through a runnable delayed by 350
 * ms. Outside that flow, success applies it at once, and every other state is ignored.
 */
package app.ixsavan

import android.os.Handler
import android.view.View
import androidx.lifecycle.Observer
import app.analysis.AnalysisResult
import app.resource.ResourceState

class ResultStateObserver(internal val fragment: FacePhotoResultFragment) :
    Observer<ResourceState<AnalysisResult>> {

    override fun onChanged(resourceState: ResourceState<AnalysisResult>?) {
        if (resourceState == null) return
        when (resourceState) {
            is ResourceState.LoadingResource -> {
                if (fragment.gallazaMainViewModel.isDesignV2Flow) {
                    fragment.documentCardViewV2.visibility = View.INVISIBLE
                }
            }
            is ResourceState.SuccessResource -> {
                if (fragment.gallazaMainViewModel.isDesignV2Flow) {
                    Handler().postDelayed(
                        ResultDelayRunnable(
                            this,
                            resourceState
                        ), 350
                    )
                    // Returning here keeps the result from also being applied immediately.
                    return
                }
                fragment.applyPhotoResult(resourceState.data)
            }
        }
    }
}
