package app.resource

/**
 * The state of a value being produced: loading, or done with its value.
 */
sealed class ResourceState<out T> {

    class LoadingResource : ResourceState<Nothing>()

    class SuccessResource<out T>(val data: T) : ResourceState<T>() {
        val value: T
            get() = data
    }
}
