/*
 * Sends the chosen issuing country on the IO scheduler. Back on the main scheduler it tells the
 * flow controller which country was chosen, and errors go to the error handler.
 */
package sdk.internal.flow.countries.usecase

import app.api.ApiService
import app.identity.view.ErrorUseCase
import app.upload.SchedulerProvider
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUserFlowController
import com.gallaza.idenfysdk.core.networking.models.requestBodies.CountrySetRequest
import io.reactivex.disposables.CompositeDisposable

class SetIssuingCountryUseCase(
    private val apiService: ApiService,
    private val errorUseCase: ErrorUseCase,
    private val schedulers: SchedulerProvider
) {
    /**
     * The subscription is added to the caller's disposables, so clearing them drops a pending
     * request and its callback.
     */
    fun execute(request: CountrySetRequest, disposables: CompositeDisposable) {
        disposables.add(apiService.setIssuingCountry(request)
            .subscribeOn(schedulers.ioScheduler)
            .observeOn(schedulers.mainScheduler)
            .subscribe({ GallazaUserFlowController.onIssuingCountrySelected(request.issuingCountry) }, errorUseCase::handleError))
    }
}
