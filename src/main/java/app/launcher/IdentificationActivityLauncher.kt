package app.launcher

import android.app.Activity
import android.content.Intent

/**
 * Opens the SDK's activity for a result.
 */
object IdentificationActivityLauncher {
    @JvmStatic
    fun launch(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(Intent().setClassName(activity, "com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity"), requestCode)
    }
}
