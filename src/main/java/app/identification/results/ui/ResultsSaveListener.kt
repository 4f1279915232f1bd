package app.identification.results.ui

import android.content.DialogInterface
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal

/**
 * Publishes the kept response to resultsLiveData on click; unlike the confirm listener, it leaves
 * the progress bars alone.
 */
internal class ResultsSaveListener(
    private val fragment: IdentificationResultsFragment2,
    private val response: AuthenticationResultResponseInternal?
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        fragment.getMainViewModel().resultsLiveData.value = response

        di.dismiss()
    }

}
