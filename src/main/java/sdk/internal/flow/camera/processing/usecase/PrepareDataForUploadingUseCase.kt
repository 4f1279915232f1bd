/*
 * Runs the whole upload as one coroutine in the caller's scope. Progress is marked on the caller's
 * dispatcher, then encoding and both network calls run on the IO dispatcher, blocking on the Rx
 * singles. The outcome then goes to the progress tracker and the session store, and on failure
 * also to the error handler.
 */
package sdk.internal.flow.camera.processing.usecase

import android.graphics.Bitmap
import android.graphics.Matrix
import app.api.ApiService
import app.identity.view.ErrorUseCase
import app.results.upload.UploadProgressSource
import app.upload.PresignedFormBuilder
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsUploadedPhotosState.IdentificationResultsStatus
import com.gallaza.idenfysdk.core.networking.models.requestBodies.PresignedUrlRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import sdk.internal.flow.identification.navigation.controller.IdentificationSessionStore
import sdk.internal.flow.session.domain.usecase.StoreUserDetails
import java.io.ByteArrayOutputStream

/**
 * Uploads a step's photo as PNG: asks the API for a presigned form and posts the photo with it.
 * The progress tracker follows the step; the session store learns whether the upload succeeded.
 */
class PrepareDataForUploadingUseCase(
    private val apiService: ApiService,
    private val storeUserDetails: StoreUserDetails,
    private val presignedFormBuilder: PresignedFormBuilder,
    private val uploadProgress: UploadProgressSource,
    private val sessionStore: IdentificationSessionStore,
    private val errorUseCase: ErrorUseCase
) {
    /**
     * Returns the launched Job so the caller can cancel it. The step list is set again on every
     * call, before this step is marked UPLOADING.
     */
    fun prepare(scope: CoroutineScope, bitmap: Bitmap, forceRotation: Boolean, stepName: String, steps: List<String>): Job = scope.launch {
        uploadProgress.setUploadsStepsList(steps)
        uploadProgress.updateStepStatus(stepName, IdentificationResultsStatus.UPLOADING)
        try {
            withContext(Dispatchers.IO) {
                val photo = encode(if (forceRotation) rotate(bitmap) else bitmap)
                // blockingGet waits on the IO thread for the presigned form, and any error it
                // throws lands in the catch below.
                val presigned = apiService.getPresignedUrl(PresignedUrlRequest(storeUserDetails.token, stepName)).blockingGet()
                // The !! turns a null form into an exception, which the catch handles like any
                // other failure.
                val form = presignedFormBuilder.buildPresignedForm(presigned)!!
                // The photo goes as the form part "file", named after the step; for example, the
                // step FRONT sends FRONT.png.
                val part = MultipartBody.Part.createFormData("file", "$stepName.png", photo.toRequestBody("image/png".toMediaType()))
                apiService.uploadPhoto(form, part).blockingGet()
            }
            // Reached only when both calls returned, after withContext has switched back to the
            // launching dispatcher.
            uploadProgress.updateStepStatus(stepName, IdentificationResultsStatus.UPLOADED)
            sessionStore.onPhotoUploaded(true)
        } catch (e: Exception) {
            // Cancellation is rethrown, so the coroutine ends as cancelled instead of being
            // reported as a failed upload.
            if (e is CancellationException) throw e
            sessionStore.onPhotoUploaded(false)
            errorUseCase.handleError(e)
        }
    }

    /**
     * Turns the bitmap 90 degrees clockwise, so a 4000x3000 photo becomes 3000x4000.
     */
    private fun rotate(bitmap: Bitmap): Bitmap =
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(90f) }, true)

    /**
     * PNG is lossless, so compress ignores the quality value of 100.
     */
    private fun encode(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}
