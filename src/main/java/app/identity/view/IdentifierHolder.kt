/*
 * Exposes a TokenHolder's identifier subject, fetched again from the holder on each property read.
 */
package app.identity.view

import app.identity.store.TokenHolder
import io.reactivex.subjects.BehaviorSubject

class IdentifierHolder(private val storeGallazaError: TokenHolder) {
    val identifiers: BehaviorSubject<String>
        get() = storeGallazaError.getTokenSubject()

}
