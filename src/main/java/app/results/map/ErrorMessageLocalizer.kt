package app.results.map

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.ErrorMessage

/**
 * Picks a result message's text for a language, falling back to English, then to any text.
 */
object ErrorMessageLocalizer {
    private const val DEFAULT_LANGUAGE = "en"

    fun defaultMessage(): ErrorMessage = ErrorMessage(mapOf(DEFAULT_LANGUAGE to "The identification was not approved."))

    fun localize(language: String, message: ErrorMessage): String =
        message.messages[language] ?: message.messages[DEFAULT_LANGUAGE] ?: message.messages.values.firstOrNull().orEmpty()
}
