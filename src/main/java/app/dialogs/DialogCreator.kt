package app.dialogs

import androidx.appcompat.app.AlertDialog

internal object DialogCreator {

    /**
     * Creates the alert dialog from the given builder
     */
    fun createDialog(builder: AlertDialog.Builder): AlertDialog =
        builder.create()
}
