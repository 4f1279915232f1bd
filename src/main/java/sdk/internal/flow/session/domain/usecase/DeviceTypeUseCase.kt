/*
 * Reports the device type to the API with the token from the settings, off the main thread;
 * success is ignored and any error goes to the error use case.
 */
package sdk.internal.flow.session.domain.usecase

import app.api.ApiService
import app.identity.view.ErrorUseCase
import app.upload.SchedulerProvider
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.idenfysdk.core.networking.models.requestBodies.DeviceTypeRequest
import io.reactivex.disposables.CompositeDisposable

/**
 * Tells the API which kind of device runs the identification.
 */
class DeviceTypeUseCase(
    private val errorUseCase: ErrorUseCase,
    private val apiService: ApiService,
    private val settings: GallazaSettings,
    private val disposables: CompositeDisposable,
    private val schedulers: SchedulerProvider
) {
    /**
     * The token comes from the settings given at construction, not from StoreUserDetails.
     */
    fun setDeviceType() {
        disposables.add(apiService.setDeviceType(DeviceTypeRequest(settings.token, DEVICE_TYPE))
            .subscribeOn(schedulers.ioScheduler)
            .observeOn(schedulers.mainScheduler)
            .subscribe({}, errorUseCase::handleError))
    }

    private companion object {
        /**
         * The only device type this class ever sends.
         */
        const val DEVICE_TYPE = "ANDROID"
    }
}
