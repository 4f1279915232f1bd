package com.gallaza.idenfysdk.core.networking

/**
 * A value being loaded, with the status of its loading.
 */
class Resource<out T>(val status: Status, val data: T?) {
    /**
     * The factories only build SUCCESS and LOADING; ERROR needs the constructor.
     */
    companion object {
        @JvmStatic
        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data)

        @JvmStatic
        fun <T> loading(data: T?): Resource<T> = Resource(Status.LOADING, data)
    }
}
