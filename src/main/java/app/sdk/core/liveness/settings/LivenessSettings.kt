package app.sdk.core.liveness.settings

/**
 * Settings of the liveness check that the host app may hand over.
 */
class LivenessSettings
