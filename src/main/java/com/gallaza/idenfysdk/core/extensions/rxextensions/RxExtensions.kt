@file:JvmName("RxExtensions")

package com.gallaza.idenfysdk.core.extensions.rxextensions

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import retrofit2.HttpException
import java.util.concurrent.TimeUnit

/**
 * Resubscribes after an error up to retries times, delay seconds apart. An HTTP error answer is
 * retried only when retryHttpErrors is set; other errors (network) always are.
 */
@JvmName("retryObservableWhenError")
fun <T> Observable<T>.retryWhenError(retries: Int, delay: Long, retryHttpErrors: Boolean): Observable<T> =
    retryWhen { errors ->
        errors.zipWith(Observable.range(1, retries + 1), BiFunction<Throwable, Int, Pair<Throwable, Int>> { e, attempt -> e to attempt })
            .flatMap { (e, attempt) ->
                if (attempt > retries || (e is HttpException && !retryHttpErrors)) Observable.error<Long>(e)
                else Observable.timer(delay, TimeUnit.SECONDS)
            }
    }

/**
 * This works like the Observable version. For example, with retries 2, errors one and two are
 * retried after delay seconds each, and the third is passed on.
 */
fun <T> Single<T>.retryWhenError(retries: Int, delay: Long, retryHttpErrors: Boolean): Single<T> =
    toObservable().retryWhenError(retries, delay, retryHttpErrors).singleOrError()

/**
 * This is the plain function form, for callers without extension syntax.
 */
fun <T> retryWhenError(source: Observable<T>, retries: Int, delay: Long, retryHttpErrors: Boolean): Observable<T> =
    source.retryWhenError(retries, delay, retryHttpErrors)
