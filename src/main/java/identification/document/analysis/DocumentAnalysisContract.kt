/*
 * Contract for sending a photo to document analysis and watching the dialog states that follow;
 * DiProvider supplies DocumentAnalysisPresenter for it.
 */
package identification.document.analysis

import android.graphics.Bitmap
import io.reactivex.Observable
import sdk.internal.flow.camera.analysis.model.DocumentAnalysisState

interface DocumentAnalysisContract {
    fun getStates(): Observable<DocumentAnalysisState>

    fun uploadBitmap(bitmap: Bitmap)
}
