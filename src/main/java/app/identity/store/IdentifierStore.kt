/*
 * Holds the latest identifier in a replaying subject, so late subscribers still get the most
 * recent value.
 */
package app.identity.store

import io.reactivex.subjects.BehaviorSubject

class IdentifierStore : TokenHolder {

    private val identifierSubject = BehaviorSubject.create<String>()

    override fun setToken(identifier: String) {
        identifierSubject.onNext(identifier)
    }

    override fun getTokenSubject() = identifierSubject
}
