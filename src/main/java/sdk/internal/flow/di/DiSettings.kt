package sdk.internal.flow.di

/**
 * The DI's settings. apiBaseUrl is the verification API's base address; the host app (or a test)
 * sets DEFAULT's before the flow starts.
 */
class DiSettings(@JvmField var apiBaseUrl: String) {
    companion object {
        @JvmField
        val DEFAULT = DiSettings("http://localhost/")
    }
}
