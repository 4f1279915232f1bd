package app.dialogs

import android.content.Context

import androidx.appcompat.app.AlertDialog

import com.gallazaSdk.R

/**
 * To apply custom style for AlertDialog buttons.
 *
 * @param context the context
 * @param customColors whether the custom alert dialog button colors are used
 */
@Suppress("CyclomaticComplexMethod")
internal fun AlertDialog.applyButtonsStyle(
    context: Context,
    customColors: Boolean
) {
    if (customColors) {
        // Buttons exist only after the dialog is created and shown, so this must run after that or
        // getButton returns null.
        getButton(AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(context.resources.getColor(R.color.gallazaCustomAlertDialogNegativeButtonColor))
        getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(context.resources.getColor(R.color.gallazaCustomAlertDialogPositiveButtonColor))
    } else if (!customColors) {
        // Without custom colors, negative uses the primary color and positive uses the accent
        // color.
        getButton(AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(context.resources.getColor(R.color.gallazaColorPrimary))
        getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(context.resources.getColor(R.color.gallazaColorAccent))
    }
}
