package com.gallaza.idenfysdk.core.networking.models.requestBodies

/**
 * A liveness check of the user's face map, sent with the auth token.
 */
class LivenessCheck(var faceMap: String?, var authToken: String? = null)
