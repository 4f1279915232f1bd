/*
 * Builds an AlertDialog.Builder with the SDK's alert dialog style, an optional title and message,
 * and positive and negative buttons whose clicks run the given lambdas through
 * ClickListenerAdapter; the caller creates and shows the dialog.
 */
package app.dialogs

import android.content.Context
import android.content.DialogInterface

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

import com.gallazaSdk.R

internal object DialogFactory {

    fun createBuilder(
        context: Context,
        @StringRes titleResId: Int?,
        @StringRes messageResId: Int?,
        @StringRes positiveButtonResId: Int?,
        @StringRes negativeButtonResId: Int?,
        positiveActionListener: (dialog: DialogInterface, which: Int) -> Unit,
        negativeActionListener: (dialog: DialogInterface, which: Int) -> Unit
    ): AlertDialog.Builder {
        val builder = AlertDialog.Builder(context, R.style.GallazaStyleAlertDialog)
        // A null resource id leaves the title or message unset instead of failing the lookup.
        titleResId?.let { builder.setTitle(titleResId) }
        messageResId?.let { builder.setMessage(messageResId) }
        // A null button resource id passes null text, but the click listener is still attached to
        // that button.
        builder.setPositiveButton(
            positiveButtonResId?.let { context.getString(positiveButtonResId) },
            ClickListenerAdapter(positiveActionListener))
        builder.setNegativeButton(
            negativeButtonResId?.let { context.getString(negativeButtonResId) },
            ClickListenerAdapter(negativeActionListener))
        return builder
    }

}
