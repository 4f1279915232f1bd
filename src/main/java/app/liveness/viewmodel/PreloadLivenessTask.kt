package app.liveness.viewmodel

import android.app.Activity

/**
 * Loads the optional liveness module ahead of its first use, off the main thread.
 */
class PreloadLivenessTask(private val activity: Activity?) : Runnable {
    override fun run() {
        try {
            Class.forName(
                "com.gallaza.idenfyliveness.GallazaLivenessHelper",
                true,
                activity?.classLoader ?: javaClass.classLoader
            )
        } catch (e: ClassNotFoundException) {
        }
    }
}
