/*
 * Uploads one JPEG frame for a step as a multipart request, with the session token and step name
 * as plain-text parts; success is ignored and errors go to the error use case.
 */
package sdk.internal.flow.recording.domain.usecase

import app.api.ApiService
import app.identity.view.ErrorUseCase
import app.upload.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import sdk.internal.flow.session.domain.usecase.StoreUserDetails

/**
 * Sends a frame of the identification to the API's recording of the step.
 */
class RecordIdentificationUseCase(
    private val apiService: ApiService,
    private val storeUserDetails: StoreUserDetails,
    private val errorUseCase: ErrorUseCase,
    private val schedulers: SchedulerProvider,
    private val disposables: CompositeDisposable
) {
    fun record(bytes: ByteArray, step: String) {
        val text = "text/plain".toMediaType()
        // The part is named frame and its file name is the step plus .jpg, so step FACE gives
        // FACE.jpg.
        val frame = MultipartBody.Part.createFormData("frame", "$step.jpg", bytes.toRequestBody("image/jpeg".toMediaType()))
        // StoreUserDetails.store must have run first, since reading its token needs the settings
        // set.
        disposables.add(apiService.record(storeUserDetails.token.toRequestBody(text), step.toRequestBody(text), frame)
            .subscribeOn(schedulers.ioScheduler)
            .observeOn(schedulers.mainScheduler)
            .subscribe({}, errorUseCase::handleError))
    }
}
