package app.dialogs

import android.content.DialogInterface

/**
 * this class is used to handle lambda as an anonymous OnClick listener
 */
class ClickListenerAdapter internal constructor(
    private val callback: (dialog: DialogInterface, which: Int) -> Unit
) : DialogInterface.OnClickListener {
    /**
     * Forwards the dialog and the index of the clicked button to the lambda unchanged, so one
     * lambda can serve any button.
     */
    override fun onClick(dialog: DialogInterface, which: Int) =
        callback(dialog, which)
}
