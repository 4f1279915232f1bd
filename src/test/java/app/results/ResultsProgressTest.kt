/*
 * Checks two results-screen parts without any activity: ResultsStepMapper, which turns a document
 * type into the steps listed on screen, and UploadProgressTracker, which turns per-step upload
 * statuses into a state on its LiveData. The main looper is idled after each update so that the
 * posted value reaches the observer before the test reads it.
 */
package app.results

import android.os.Looper
import app.results.map.ResultsStepMapper
import app.results.state.PrimaryStateAction
import app.results.state.ResultsLoadedState
import app.results.state.ResultsUiState
import app.results.upload.UploadProgressTracker
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsState
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsUploadedPhotosState.IdentificationResultsStatus
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum
import com.gallazaSdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResultsProgressTest {

    @Test
    fun stepListFallsBackToPassportAndTitlesEachStepOfARealType() {
        // With no document type the mapper returns a ResultsLoadedState with the passport's steps,
        // FRONT and FACE.
        val fallback = ResultsStepMapper().mapResults(null) as ResultsLoadedState
        assertEquals(listOf("FRONT", "FACE"), fallback.steps.map { it.nameTag })

        val idCard = DocumentTypeClass(DocumentTypeEnum.ID_CARD, mutableListOf("FRONT", "BACK", "FACE"), mutableListOf("FRONT", "BACK", "FACE"))
        // A real type yields a PrimaryStateAction instead, so the cast differs from the fallback
        // above.
        val steps = (ResultsStepMapper().mapResults(idCard) as PrimaryStateAction).steps
        // Both document sides get ID-card-specific titles, while the face step uses the generic
        // face title.
        assertEquals(
            listOf(
                R.string.gallaza_identification_results_step_front_document_type_id_card_title_v2,
                R.string.gallaza_identification_results_step_back_document_type_id_card_title_v2,
                R.string.gallaza_identification_results_step_face
            ),
            steps.map { it.title.titleResId }
        )
    }

    @Test
    fun progressRunsFromTheFirstUploadToFinishedAtHundred() {
        val tracker = UploadProgressTracker()
        tracker.setUploadsStepsList(listOf("FRONT", "BACK", "FACE"))
        val seen = mutableListOf<IdentificationResultsState<ResultsUiState>>()
        // observeForever needs no lifecycle owner and records every state in order.
        tracker.stateLiveData.observeForever { seen.add(it) }

        tracker.updateStepStatus("FRONT", IdentificationResultsStatus.UPLOADING)
        shadowOf(Looper.getMainLooper()).idle()
        // A single upload that has started is enough for InProgress.
        assertTrue(seen.last() is IdentificationResultsState.InProgress)

        // Uploads complete out of order, with FRONT, the one already uploading, last; only the
        // state after the final update is checked.
        for (step in listOf("BACK", "FACE", "FRONT")) {
            tracker.updateStepStatus(step, IdentificationResultsStatus.UPLOADED)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val last = seen.last()
        assertTrue(last is IdentificationResultsState.Finished)
        // last is smart-cast by the is-check above, so value.progress is read from Finished.
        assertEquals(100, last.value.progress)
    }
}
