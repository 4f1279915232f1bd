package com.gallaza.gallazaSdk.CoreSdkInitialization;

import app.launcher.IdentificationActivityLauncher;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponse;
import com.gallaza.gallazaSdk.SdkResponseModels.ExitCode;
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse;
import com.gallaza.gallazaSdk.api.initialization.GallazaSettingsV2;
import com.gallaza.gallazaSdk.api.liveliness.GallazaLivenessUISettings;
import com.gallaza.idenfysdk.core.logging.LoggingHelper;

/**
 * Facade class to start user identification.
 */
public class GallazaController {
    /**
     * Result codes and extra keys shared with the launched identification activity; the codes are
     * public and mutable.
     */
    public static int AUTHENTICATION_RESULT_CODE = 14579;
    public static int USER_EXIT_CODE = 14580;
    public static int ERROR_CODE = 14581;
    public static int GALLAZA_REQUEST_CODE = 14582;
    public static final String ON_AUTHENTICATION_RESULT = "ON_AUTHENTICATION_RESULT";
    public static final String ON_USER_EXIT = "ON_USER_EXIT";
    public static final String ON_ERROR = "ON_ERROR";

    /**
     * Static result slots read by handleActivityResult; the launcher clears them when a run
     * starts.
     */
    public static ExitCode exitCode;
    public static GallazaErrorResponse gallazaError;
    public static AuthenticationResultResponse authenticationResultResponse;

    private static GallazaController instance;
    private GallazaSettings settings = new GallazaSettings();

    private GallazaController() {
    }

    /**
     * Lazily created, synchronized singleton; settings live on this one instance.
     */
    public static synchronized GallazaController getInstance() {
        if (instance == null) {
            instance = new GallazaController();
        }
        return instance;
    }


    /**
     * Forwards the stored result to the listener: the error, the user exit and the
     * authentication result. If nothing is stored, a user exit with code -1 is reported.
     *
     * @param requestCode not used.
     * @param data        not used.
     * @param listener    listener that receives the result.
     */
    @Deprecated
    public static void handleActivityResult(int requestCode, Intent data, AuthenticationListenerNew listener) {
        // An error is reported first; a stored exit code is then ignored and only the error and
        // any authentication result are delivered.
        if (gallazaError != null) {
            listener.onError(gallazaError);
        }

        // A user exit is reported only when an exit code is stored and both the error and the
        // result are null.
        if (exitCode != null || gallazaError != null || authenticationResultResponse != null) {
            if (gallazaError == null && authenticationResultResponse == null) {
                listener.onUserExit(exitCode);
            }
        } else {
            // Nothing stored at all is reported as a user exit with code -1.
            listener.onUserExit(new ExitCode(-1));
        }

        if (authenticationResultResponse != null) {
            listener.onAuthenticationResult(authenticationResultResponse);
        }
    }

    /**
     * This method can be used to update SDK settings from other classes, not necessary from
     * initialization.
     *
     * @param newSettings settings to set.
     */
    public void setSettings(@NonNull GallazaSettings newSettings) {
        this.settings = newSettings;
    }

    public GallazaSettings getSettings() {
        return settings;
    }


    /**
     * This method starts a new Activity for the user identification process.
     *
     * @param startActivity           starter Activity
     * @param activityRequestResponse request code to be used for new Activity.
     * @param newSettings             settings for the identification; must not be null.
     */
    public void startActivityForResult(Activity startActivity, int activityRequestResponse, GallazaSettings newSettings) {
        // Settings are replaced only when non-null, so a null argument leaves the previous
        // settings untouched.
        if (newSettings != null) {
            LoggingHelper.INSTANCE.logSDKCallbacks("onInitEvent");
            this.settings = newSettings;
            // Results are returned through activity results rather than a static listener.
            this.settings.setHandleResultsChecking(false);
            this.settings.setWithActivityResults(true);

            IdentificationActivityLauncher.launch(startActivity, activityRequestResponse);
        } else {
            throw new IllegalStateException("call GallazaContoller.getInstance().initialize(...) first");
        }
    }

    /**
     * Copies the V2 settings into the existing settings object instead of replacing it, so fields
     * not set here keep earlier values.
     */
    public void startActivityForResultV2(@NonNull Activity startActivity, int activityRequestResponse, @NonNull GallazaSettingsV2 newSettings) {
        settings.token = newSettings.getAuthToken();
        settings.setCustomLocale(newSettings.getSelectedLocale());
        settings.gallazaUISettingsV2 = newSettings.getGallazaUISettingsV2();
        settings.setDesignV2FlowEnabled(true);
        settings.setHandleResultsChecking(false);
        settings.setWithActivityResults(true);
        // The V2 results and instruction flags are mirrored into the older UI settings object,
        // which is what that object's readers see.
        settings.getGallazaUISettings().getGallazaIdentificationResultsUISettings().setAdditionalUploadingInformationVisible(newSettings.getGallazaUISettingsV2().getGallazaIdentificationResultsUISettingsV2().isAdditionalUploadingInformationVisible());
        settings.getGallazaUISettings().setAreInstructionsNeeded(newSettings.getGallazaUISettingsV2().getAreInstructionsNeeded());
        settings.getGallazaUISettings().setGallazaLivenessSettings(newSettings.getGallazaUISettingsV2().getGallazaLivenessSettings());
        settings.sdkLogging = newSettings.getGallazaSDKLoggingEnum();

        GallazaLivenessUISettings gallazaLivenessUISettings = newSettings.getGallazaUISettingsV2().getGallazaLivenessUISettingsV2();
        // A null liveness UI setting keeps whatever liveness UI settings were already present.
        if (gallazaLivenessUISettings != null) settings.getGallazaUISettings().setGallazaLivenessUISettings(gallazaLivenessUISettings);
        IdentificationActivityLauncher.launch(startActivity, activityRequestResponse);
    }

    /**
     * This method starts a new Activity for the user identification process; the result is
     * delivered through handleActivityResult.
     *
     * @param startActivity           starter Activity
     * @param activityRequestResponse request code to be used for new Activity.
     * @param newSettings             settings for the identification; must not be null.
     */
    @Deprecated
    public void startAuthentication(Activity startActivity, int activityRequestResponse, GallazaSettings newSettings) {
        // Settings are assigned before the null check, so a null argument clears the stored
        // settings and then throws.
        this.settings = newSettings;
        if (newSettings != null) {
            this.settings.setHandleResultsChecking(false);
            // Marks this run for delivery through the static result slots.
            this.settings.setWithStaticListener(true);

            IdentificationActivityLauncher.launch(startActivity, activityRequestResponse);
        } else {
            throw new IllegalStateException("create GallazaSettings first");
        }
    }

    /**
     * An interface that receives the result forwarded by handleActivityResult: a user exit,
     * an error or an authentication result.
     */
    @Deprecated
    public interface AuthenticationListenerNew {
        void onUserExit(ExitCode result);
        void onError(GallazaErrorResponse error);
        void onAuthenticationResult(AuthenticationResultResponse results);
    }
}
