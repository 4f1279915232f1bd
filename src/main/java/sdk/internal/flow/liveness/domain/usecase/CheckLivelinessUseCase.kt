/*
 * Sends a liveness check to the API off the main thread; success is ignored and any error is
 * handed to the error use case.
 */
package sdk.internal.flow.liveness.domain.usecase

import app.api.ApiService
import app.identity.view.ErrorUseCase
import app.upload.SchedulerProvider
import com.gallaza.idenfysdk.core.networking.models.requestBodies.LivenessCheck
import io.reactivex.disposables.CompositeDisposable

class CheckLivelinessUseCase(
    private val apiService: ApiService,
    private val errorUseCase: ErrorUseCase,
    private val schedulers: SchedulerProvider,
    private val disposables: CompositeDisposable
) {
    /**
     * Every call adds its subscription to the disposables passed in, so clearing them drops calls
     * still running.
     */
    fun check(livenessCheck: LivenessCheck) {
        disposables.add(apiService.checkLiveness(livenessCheck)
            .subscribeOn(schedulers.ioScheduler)
            .observeOn(schedulers.mainScheduler)
            .subscribe({}, errorUseCase::handleError))
    }
}
