package app.sdk.core.liveness.data.license

/**
 * The liveness engine's licence key, fetched from the API.
 */
class ZoomLicense(val licenseKey: String)
