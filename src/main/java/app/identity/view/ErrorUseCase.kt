package app.identity.view

import app.identity.store.TokenHolder
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper

/**
 * Turns a failure into its error identifier and puts it into the error store, which
 * IdentifierHolder hands on to the view model.
 */
class ErrorUseCase(private val storeGallazaError: TokenHolder) {
    /**
     * Only the error identifier is kept; the throwable itself is not stored.
     */
    fun handleError(throwable: Throwable) {
        storeGallazaError.setToken(ErrorsHelper.getErrorIdentifier(throwable))
    }
}
