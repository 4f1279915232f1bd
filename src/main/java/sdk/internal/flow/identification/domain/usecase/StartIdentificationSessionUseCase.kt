/*
 * Starts the server's authentication process for a token, off the main thread; only a failure is
 * acted on, and it is passed to the error use case.
 */
package sdk.internal.flow.identification.domain.usecase

import app.auth.poll.AuthStarter
import app.identity.view.ErrorUseCase
import app.upload.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable

class StartIdentificationSessionUseCase(
    private val authStarter: AuthStarter,
    private val errorUseCase: ErrorUseCase,
    private val schedulers: SchedulerProvider
) {
    /**
     * The caller's disposables own the subscription, so clearing them drops it.
     */
    fun start(token: String, disposables: CompositeDisposable) {
        disposables.add(authStarter.startAuthProcess(token)
            .subscribeOn(schedulers.ioScheduler)
            .observeOn(schedulers.mainScheduler)
            .subscribe({}, errorUseCase::handleError))
    }
}
