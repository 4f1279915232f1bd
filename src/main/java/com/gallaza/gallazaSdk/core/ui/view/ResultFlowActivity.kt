package com.gallaza.gallazaSdk.core.ui.view

import android.os.Handler
import com.gallaza.idenfysdk.core.networking.Status

/**
 * Opens the flow: the splash screen while the session's data loads, then the current screen;
 * the session's errors go on to the result.
 */
open class ResultFlowActivity : SessionFlowActivity() {

    /**
     * Created with the looper of the thread that builds the activity, the main thread, so posted
     * work runs there.
     */
    val stateHandler = Handler()

    // The document camera's session ends while the gallery is open instead.
    fun setCameraSessionActive(active: Boolean) = mainViewModel.setSessionActive(active)

    fun observeResultFlow() {
        // A recreated activity keeps the screens it had.
        if (supportFragmentManager.fragments.isEmpty()) {
            router.showSplash(supportFragmentManager)
        }
        // The session's errors reach the view model's error LiveData while they are observed.
        mainViewModel.observeErrors().observe(this) {}
        mainViewModel.initialLoadingResult.observe(this) {
            // Only a splash still shown moves on, so a recreated flow is not started again.
            if (it?.status == Status.SUCCESS && supportFragmentManager.findFragmentByTag("SplashScreenFragment") != null) {
                // Posted rather than called, so the session starts after the current LiveData
                // dispatch has finished.
                stateHandler.post { startSession() }
            }
        }
    }
}
