package app.identification.results.ui

import android.content.DialogInterface
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal

/**
 * Publishes the kept response to authenticationResultData on click; unlike the confirm listener, it leaves
 * the progress bars alone.
 */
internal class ResultsSaveListener(
    private val fragment: IdentificationResultsFragment,
    private val response: AuthenticationResultResponseInternal?
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        fragment.getMainViewModel().authenticationResultData.value = response

        dialog.dismiss()
    }

}
