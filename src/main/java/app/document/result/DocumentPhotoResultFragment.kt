package app.document.result

import android.os.Handler
import android.view.View
import androidx.lifecycle.Observer
import app.resource.ResourceState
import app.resource.ResourceState.LoadingResource
import app.resource.ResourceState.SuccessResource
import app.analysis.AnalysisResult

class DocumentPhotoResultFragment
{
    // Reacts to analysis loading and success; states other than loading and success are ignored
    // here.
    internal class AnalysisStateObserver(private val documentPhotoResultFragment: DocumentPhotoResultFragment) : Observer<ResourceState<AnalysisResult>>
    {
        override fun onChanged(resourceState: ResourceState<AnalysisResult>?)
        {
            // A null emission carries no state, so nothing changes.
            if (resourceState == null)
            {
                return
            }

            if (resourceState is LoadingResource)
            {
                if (documentPhotoResultFragment.viewModel.isDesignV2Flow())
                {
                    // In the V2 design the card is hidden while analysis runs.
                    documentPhotoResultFragment.documentCardView.visibility = View.INVISIBLE
                }
            }
            else if (resourceState is SuccessResource)
            {
                if (documentPhotoResultFragment.viewModel.isDesignV2Flow())
                {
                    // The V2 result is bound 200 ms later rather than immediately.
                    val calculatedDelay = 200L
                    // Handler() takes the calling thread's looper, so this must run on a looper
                    // thread such as main.
                    val handler = Handler()
                    handler.postDelayed(ResultRunnable(this, resourceState), calculatedDelay)
                }
                else
                {
                    documentPhotoResultFragment.bindResultData(resourceState.value)
                }
            }
        }
    }
}
