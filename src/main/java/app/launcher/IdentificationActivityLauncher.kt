package app.launcher

import android.app.Activity
import android.content.Intent
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity

/**
 * Opens the SDK's activity for a result.
 */
object IdentificationActivityLauncher {
    @JvmStatic
    fun launch(activity: Activity, requestCode: Int) {
        // A new run starts with no result of an earlier one stored for handleActivityResult.
        GallazaController.exitCode = null
        GallazaController.gallazaError = null
        GallazaController.authenticationResultResponse = null
        activity.startActivityForResult(Intent(activity, GallazaMainActivity::class.java), requestCode)
    }
}
