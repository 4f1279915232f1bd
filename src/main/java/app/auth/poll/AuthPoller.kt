/*
 * Polls the backend for the status of an authentication and pushes each response to a
 * BehaviorSubject that callers read through getAuthState. start sets both flags and begins a chain
 * that sends the user's token, waits a second after each answer, and asks again until the status
 * reads finished. The request runs on the io scheduler and results arrive on the main one. polling
 * gates each request, so stop turns later cycles into empty ones and clears the subscriptions.
 * running, once cleared by a finished response, makes restart do nothing until start is called
 * again.
 */
package app.auth.poll

import app.identity.view.ErrorUseCase
import app.upload.SchedulerProvider
import app.api.ApiService
import sdk.internal.flow.identification.domain.config.FlowConfig
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.core.domain.models.GallazaProcessingStatus
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

class AuthPoller(private val identificationUserDetailsService: FlowConfig,
                 private val apiService: ApiService,
                 private val errorUseCase: ErrorUseCase,
                 private val rxJavaUtils: SchedulerProvider) : AuthPollContract {

    /**
     * Keeps the latest response, so a subscriber that arrives late gets it at once.
     */
    private val stateSubject: BehaviorSubject<AuthenticationResultResponseInternal> = BehaviorSubject.create()

    private var polling: Boolean = true
    private var disposables = CompositeDisposable()
    private var running = false

    // Polls the authentication status until it is finished, retrying on errors
    private fun startPolling() {
        // Returns early before the first start and after a finished response has been seen.
        if (!running) return

        // defer calls requestAuthentication again on each resubscription, so the token and the
        // polling flag are read fresh every cycle.
        val statusPolling = Observable
            .defer { requestAuthentication() }
            .repeatWhen(repeatWhenFunction)
            .takeUntil(takeUntilPredicate)
            .subscribeOn(rxJavaUtils.ioScheduler)
            .observeOn(rxJavaUtils.mainScheduler)

        val subscription = retryWhenError(statusPolling, 5, 2L, false)
            .subscribe({ response ->
                stateSubject.onNext(response)

                // The match ignores case, so "finished" and "FINISHED" both end the run.
                if (response.processingStatus.equals(GallazaProcessingStatus.FINISHED.status, true)) {
                    running = false
                }
            }, { errorUseCase.handleError(it) })

        disposables.add(subscription)
    }

    private fun requestAuthentication(): Observable<AuthenticationResultResponseInternal> {
        if (!polling) return Observable.empty()

        val token = identificationUserDetailsService.userDetails.token
        return apiService.checkAuthentication(AuthTokenRequest(token)).toObservable()
    }

    override fun start() {
        polling = true
        running = true
        startPolling()
    }

    override fun getAuthState(): BehaviorSubject<AuthenticationResultResponseInternal> = stateSubject

    /**
     * running is not set here, so this only resumes polling if start was called and no finished
     * response has arrived since.
     */
    override fun restart() {
        polling = true
        disposables = CompositeDisposable()
        startPolling()
    }

    override fun stop() {
        polling = false
        disposables.clear()
    }

    private companion object {
        // Re-subscribes to the status check a poll interval after each time it completes
        val repeatWhenFunction = Function<Observable<Any>, ObservableSource<*>> { completions -> completions.delay(1, TimeUnit.SECONDS) }

        // Ends the polling once the authentication has finished processing
        val takeUntilPredicate = Predicate<AuthenticationResultResponseInternal> { response ->
            response.processingStatus.equals(GallazaProcessingStatus.FINISHED.status, true)
        }
    }

}
