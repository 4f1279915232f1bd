package identification.document.analysis

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Tells when a document analysis request is to be made.
 */
class DocumentAnalysisTrigger {
    private val requests = PublishSubject.create<Unit>()

    fun observe(): Observable<Unit> = requests

    fun request() {
        requests.onNext(Unit)
    }
}
