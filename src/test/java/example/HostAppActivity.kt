/*
 * A host activity that starts the SDK with classic or V2 settings under request code 7. It turns
 * the result that comes back into one readable string in result. That string is the result-code
 * name, a comma, then a detail, and tests match on that format.
 */
package example

import android.app.Activity
import android.content.Intent
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.api.initialization.GallazaSettingsV2
import com.gallaza.gallazaSdk.api.logging.GallazaSDKLoggingSettings.GallazaSDKLoggingEnum
import com.gallaza.gallazaSdk.api.ui.GallazaUISettingsV2
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponse
import com.gallaza.gallazaSdk.SdkResponseModels.ExitCode
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse

/**
 * The example: a host app that starts the SDK for a result and reads the result code and the
 * extras that come back.
 */
class HostAppActivity : Activity() {
    /**
     * Stays null until a result arrives with request code 7 and non-null data. Only this class can
     * set it.
     */
    var result: String? = null
        private set

    fun startIdentification(token: String) {
        val settings = GallazaSettings.GallazaBuilder()
            .withAuthToken(token)
            .withIssuingCountry("LT")
            .build()
        // The classic start always asks for issuing country LT.
        GallazaController.getInstance().startActivityForResult(this, REQUEST_CODE, settings)
    }

    fun startIdentificationV2(token: String) {
        val settings = GallazaSettingsV2(token, null, GallazaUISettingsV2(), GallazaSDKLoggingEnum.NONE)
        GallazaController.getInstance().startActivityForResultV2(this, REQUEST_CODE, settings)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes, or with no data, are ignored and leave result
        // unchanged.
        if (requestCode != REQUEST_CODE || data == null) return
        result = when (resultCode) {
            GallazaController.AUTHENTICATION_RESULT_CODE -> {
                // If this extra is missing, casting null to the non-null type throws instead of
                // setting result.
                val response = data.getSerializableExtra(GallazaController.ON_AUTHENTICATION_RESULT) as AuthenticationResultResponse
                "AUTHENTICATION_RESULT_CODE, identification ${response.identificationStatus}"
            }
            GallazaController.USER_EXIT_CODE -> {
                val exit = data.getSerializableExtra(GallazaController.ON_USER_EXIT) as ExitCode
                "USER_EXIT_CODE, exit code ${exit.exitCode}"
            }
            GallazaController.ERROR_CODE -> {
                // The error comes as a Parcelable, unlike the two Serializable extras above; !!
                // throws if it is absent.
                val error = data.getParcelableExtra<GallazaErrorResponse>(GallazaController.ON_ERROR)!!
                "ERROR_CODE, error ${error.identifier}: ${error.message}"
            }
            else -> "result code $resultCode"
        }
    }

    companion object {
        /**
         * Shared by both start calls and checked in onActivityResult.
         */
        const val REQUEST_CODE = 7
    }
}
