package com.gallaza.gallazaSdk.core.ui.view

import android.content.res.Configuration
import androidx.lifecycle.ProcessLifecycleOwner
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import java.util.Locale

/**
 * The purpose of this class is
 * 1. Apply the custom locale on configuration changes
 * 2. Register the ViewModel's listener with the process lifecycle
 * 3. Check the authentication flow again when the app goes to the background
 */
open class ConfigurationLifecycleActivity : OtherLifecycleEventsActivity()
{
    /**
     * Shows the authentication flow if the authentication fragment is not shown yet.
     */
    private fun showAuthenticationOnStart()
    {
        showAuthenticationFragment()
    }

    private fun showAuthenticationFragment()
    {
        // Does nothing while the authentication fragment is already attached, so repeated
        // background events don't stack sessions.
        if (supportFragmentManager.findFragmentByTag("AuthenticationFragment") == null)
        {
            //Starts the session only when the flag is false, otherwise resets the flag
            if (mainViewModel.getPhotoRetake().value == false)
            {
                startSession()
            }
            else
            {
                mainViewModel.setPhotoRetake(false)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration)
    {
        super.onConfigurationChanged(newConfig)

        // When the configuration changes, apply the custom locale to the resources
        if(mainViewModel.sdkSettings.customLocale != null) {
            val config = resources.configuration
            // The check reads the ViewModel settings but the locale comes from the controller
            // settings; both must agree for this branch to be consistent.
            val locale = Locale(GallazaController.getInstance().settings.customLocale)
            // Changes the JVM default locale for the whole process, not only this activity.
            Locale.setDefault(locale)
            config.locale = locale
            baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        } else {
            baseContext.resources.updateConfiguration(newConfig, baseContext.resources.displayMetrics)
        }
    }

    /**
     * Registers the ViewModel's foreground/background listener with the process lifecycle
     */
    fun addProcessLifecycleObserver()
    {
        // The observer is attached to the process lifecycle, which outlives this activity; each
        // call adds it again.
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            mainViewModel.foregroundBackgroundListener
        )
    }

    /**
     * Observes whether the app is in the background and then checks the authentication flow again
     */
    fun observeAppInBackground() {
        mainViewModel.appInBackgroundMediator.observe(this) { isInBackground ->
            if (isInBackground != null && isInBackground) {
                LoggingHelper.LogLifecycleInfo("onPauseCameraPreviewActivityFromLifecycleOwner")
                showAuthenticationOnStart()
            }
        }
    }

}
