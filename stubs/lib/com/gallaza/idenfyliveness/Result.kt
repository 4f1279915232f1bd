/*
 * Stand-in for the optional liveness module's result type (com.gallaza.idenfyliveness, loaded by
 * the SDK by class name).
 */
package com.gallaza.idenfyliveness

sealed class Result<out T> {
    class Success<out T>(val data: T) : Result<T>()
}
