package identification.document.analysis

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Tells when a document analysis request is to be made. The last request is kept, so one made
 * before the requester subscribes still reaches it.
 */
class DocumentAnalysisTrigger {
    /**
     * A late subscriber gets only the latest request, not the ones before it.
     */
    private val requests = BehaviorSubject.create<Unit>()

    fun observe(): Observable<Unit> = requests

    fun request() {
        requests.onNext(Unit)
    }
}
