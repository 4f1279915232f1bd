/*
 * Checks on a Robolectric activity that a dialog built by DialogFactory and DialogCreator applies
 * the custom negative button colour and passes each button's id to its listener, in click order.
 */
package app.dialogs

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.gallazaSdk.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    @Test
    fun dialogButtonsRunTheirListenersAndTakeTheCustomColors() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup so that the activity is created with an AppCompat theme,
        // which AppCompat dialogs need.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
        val activity = controller.setup().get()
        val clicks = mutableListOf<Int>()
        val dialog = DialogCreator.createDialog(
            DialogFactory.createBuilder(activity, null, null, android.R.string.ok, android.R.string.cancel,
                { _, which -> clicks.add(which) }, { _, which -> clicks.add(which) })
        )
        dialog.show()
        dialog.applyButtonsStyle(activity, true)
        assertEquals(activity.getColor(R.color.gallazaCustomAlertDialogNegativeButtonColor),
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).currentTextColor)

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Idling the main looper runs the posted click handling before the next step.
        shadowOf(Looper.getMainLooper()).idle()
        // Shown again, since a button click can dismiss the dialog.
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE), clicks)
    }
}
