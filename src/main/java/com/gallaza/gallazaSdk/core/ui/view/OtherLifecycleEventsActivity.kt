package com.gallaza.gallazaSdk.core.ui.view

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.annotation.Keep
import androidx.core.app.ActivityCompat
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.core.domain.models.GallazaProcessingStatus
import com.gallaza.idenfysdk.core.logging.LoggingHelper

/**
 * The purpose of this class is to handle the camera permission request and its result,
 * the results of started activities and saving the ViewModel data into the instance state.
 */
open class OtherLifecycleEventsActivity : ResultFlowActivity()
{
    @Keep
    companion object
    {
        const val GALLAZA_ERROR_RESPONSE_KEY  = "GALLAZA_ERROR_RESPONSE_KEY"
        const val GALLAZA_SETTINGS_KEY        = "GALLAZA_SETTINGS_KEY"
        private const val GALLAZA_INTERNAL_SETTINGS_KEY = "GALLAZA_INTERNAL_SETTINGS_KEY"
        // Only results carrying this code are handled in onRequestPermissionsResult; other request
        // codes are ignored there.
        private const val CAMERA_PERMISSION_REQUEST_CODE = 44444
    }
    private var cameraPermissionGranted = false
    private var cameraPermissionDenied  = false
    /**
     * Set true to make the next RESULT_OK for request code 103 be dropped once; it is cleared when
     * consumed.
     */
    var skipActivityResult              = false

    private fun requestCameraPermission() {
        // Both branches issue the same request, so the rationale check does not change behaviour
        // here.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
        }
    }

    /**
     * Whether the camera permission was granted in the permission request result
     *
     * @return whether the camera permission was granted
     */
    val isCameraPermissionGranted: Boolean
        get() = cameraPermissionGranted

    /**
     * Sets whether the granted camera permission still has to be handled.
     *
     * @param cameraPermissionGranted
     */
    fun setCameraPermissionGranted(cameraPermissionGranted: Boolean) {
        this.cameraPermissionGranted = cameraPermissionGranted
    }

    val isCameraPermissionDenied: Boolean
        get() = cameraPermissionDenied

    /**
     * Checks whether the camera permission is granted and requests it if it is not
     */
    fun checkCameraPermission(): Boolean {
        // Returns false while the system dialog is pending; the outcome arrives later in
        // onRequestPermissionsResult, not through this return value.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission()
            return false
        }
        return true
    }

    /**
     * Handles Activity Result after completion
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LoggingHelper.LogLifecycleInfo("onActivityResultCameraPreviewActivity")

        // Result codes other than OK and CANCELED, such as custom first-user codes, fall through
        // with no handling.
        when (resultCode) {
            Activity.RESULT_OK -> {
                dispatchCameraResult(requestCode, resultCode, data)
            }

            Activity.RESULT_CANCELED -> {
                handleCancelResult(requestCode)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item is reported as consumed, even ones other than home, so no other handler
        // sees them.
        if(item.itemId == android.R.id.home) {
            onBackPressed()
        }

        return true
    }

    /**
     * Handles the camera permission request result
     *
     * @param requestCode - request code of the permission request
     * @param permissions - requested permissions
     * @param grantResults - results for the requested permissions
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // An empty permissions array can arrive when the request is interrupted; it is skipped
            // so neither flag is set.
            if (permissions.isNotEmpty()) {
                val isCameraPermission = permissions[0] == Manifest.permission.CAMERA
                // Reads grantResults[0] assuming it has the same length as permissions.
                val resultGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED

                when {
                    isCameraPermission && resultGranted ->
                        cameraPermissionGranted = true

                    else -> {
                        // Once set, the denied flag is never reset in this class, even if a later
                        // request is granted.
                        cameraPermissionDenied = true
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            val shouldShowRequestPermissionRationale =
                                ActivityCompat.shouldShowRequestPermissionRationale(
                                    this,
                                    Manifest.permission.CAMERA
                                )

                            // The request is repeated only while the system still offers a
                            // rationale; after "don't ask again" it returns false and no further
                            // dialog is shown.
                            if (shouldShowRequestPermissionRationale) {
                                ActivityCompat.requestPermissions(
                                    this,
                                    arrayOf(Manifest.permission.CAMERA),
                                    CAMERA_PERMISSION_REQUEST_CODE
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the results, the settings and the internal settings of the ViewModel into the instance state
     */
    protected override fun onSaveInstanceState(outState: Bundle) {
        val identificationResult = mainViewModel.lastAuthenticationResult;

        // A finished result takes precedence: when present, the error is not saved even if one
        // exists.
        if (identificationResult != null && identificationResult.processingStatus.equals(GallazaProcessingStatus.FINISHED.toString(), ignoreCase = true)) {
            outState.putParcelable("IDENTIFICATION_RESPONSE_DATA_KEY", identificationResult)
        } else if (mainViewModel.errorLiveData.value != null) {
            outState.putParcelable(GALLAZA_ERROR_RESPONSE_KEY, mainViewModel.errorLiveData.value)
        }

        outState.putParcelable(GALLAZA_SETTINGS_KEY, GallazaController.getInstance().settings)
        outState.putParcelable(GALLAZA_INTERNAL_SETTINGS_KEY, mainViewModel.internalSettings)

        // Called after the puts so the framework saves view state into the same bundle.
        super.onSaveInstanceState(outState)
    }

    /**
     * Handles [Activity.RESULT_CANCELED] dispatches from different request codes
     *
     * @param requestCode                   - request code of the cancelled result
     */
    fun handleCancelResult(requestCode: Int) {
        // Only codes 101, 102 and 103 react to cancellation; any other code is ignored.
        when (requestCode) {
            101,
            102,
            103 -> {
                mainViewModel.setLoadingOverlay(true)
            }
        }
    }

    /**
     * Handles [Activity.RESULT_OK] dispatches from different request codes
     *
     * @param requestCode                   - request code of the result
     * @param resultCode                    - code from the result
     * @param data                          - Intent data from the result
     */
    fun dispatchCameraResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            101 -> {
                // Use safe call operator to handle potential null value
                val fragment =
                    supportFragmentManager.findFragmentByTag("DocumentsCameraSessionFragment")
                // If no fragment with this tag is attached, the result is dropped.
                fragment?.onActivityResult(requestCode, resultCode, data) ?: return
            }

            102 -> {
                // Use safe call operator to handle potential null value
                val fragment =
                    supportFragmentManager.findFragmentByTag("FACE_CAMERA_SESSION_FRAGMENT")
                fragment?.onActivityResult(requestCode, resultCode, data) ?: return
            }

            103 -> {
                // The flag makes this branch ignore exactly one result, then resets so the next
                // one is processed.
                if (skipActivityResult) {
                    skipActivityResult = false
                    return
                }
                // A null intent or missing data stores a null photoUri, yet the face capture event
                // still fires.
                val uri = data?.data
                mainViewModel.setPhotoUri(uri)
                router.navigateToUploadPhoto(supportFragmentManager)
                mainViewModel.setNavigationEnabled(true)
            }
        }
    }

}
