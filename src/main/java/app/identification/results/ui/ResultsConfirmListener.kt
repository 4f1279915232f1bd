package app.identification.results.ui

import android.content.DialogInterface
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal

/**
 * On confirm, hides the progress bars, publishes the response, which may be null, to
 * authenticationResultData, then dismisses the dialog.
 */
internal class ResultsConfirmListener(
    private val fragment: IdentificationResultsFragment,
    private val response: AuthenticationResultResponseInternal?
) : DialogInterface.OnClickListener {

    /**
     * Setting value directly requires the main thread, where dialog clicks are delivered.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        fragment.hideProgressBars()

        fragment.getMainViewModel().authenticationResultData.value = response

        dialog.dismiss()
    }

}
