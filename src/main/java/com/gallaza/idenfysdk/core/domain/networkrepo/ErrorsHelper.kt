/*
 * Turns a failure into an error identifier and then into a message to show. getErrorIdentifier
 * reads the identifier from an HTTP error body, and falls back to the server error identifier.
 * getErrorMessageFromIdentifier maps known identifiers to string resources. Every other identifier
 * gets the general server message.
 */
package com.gallaza.idenfysdk.core.domain.networkrepo

import android.content.Context
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallazaSdk.R
import com.google.gson.Gson
import retrofit2.HttpException

/**
 * Error identifiers and their messages. An API error carries its identifier in the error body;
 * any other failure is a server error.
 */
object ErrorsHelper {
    const val GALLAZA_SERVER_ERROR_IDENTIFIER = "GALLAZA_SERVER_ERROR"
    const val FACE_LIVENESSS_ERROR_IDENTIFIER = "FACE_LIVENESS_ERROR"
    const val LIVENESS_SDK_NOT_INTEGRATED = "LIVENESS_SDK_NOT_INTEGRATED"
    const val TOO_MANY_REATTEMPTS_IDENTIFIER = "TOO_MANY_REATTEMPTS"

    fun getErrorIdentifier(throwable: Throwable): String {
        // Only HttpException carries a body; any other throwable leaves this null.
        val body = (throwable as? HttpException)?.response()?.errorBody()?.string()
        // A missing body, malformed JSON or a body without identifier all end in null here, not an
        // exception.
        val identifier = runCatching { Gson().fromJson(body, GallazaErrorResponse::class.java)?.identifier }.getOrNull()
        return identifier ?: GALLAZA_SERVER_ERROR_IDENTIFIER
    }

    fun getErrorMessageFromIdentifier(context: Context?, identifier: String): String {
        // Unknown identifiers, the server one included, get the general server message.
        val message = when (identifier) {
            FACE_LIVENESSS_ERROR_IDENTIFIER -> R.string.gallaza_error_face_liveness
            LIVENESS_SDK_NOT_INTEGRATED -> R.string.gallaza_error_liveness_not_integrated
            TOO_MANY_REATTEMPTS_IDENTIFIER -> R.string.gallaza_error_too_many_reattempts
            else -> R.string.gallaza_error_server
        }
        // Without a context, the identifier itself is returned as the message.
        return context?.getString(message) ?: identifier
    }
}
