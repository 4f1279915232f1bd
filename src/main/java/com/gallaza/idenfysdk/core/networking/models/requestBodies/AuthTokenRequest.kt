/*
 * A request body that carries only a token.
 */
package com.gallaza.idenfysdk.core.networking.models.requestBodies

class AuthTokenRequest(val token: String)
