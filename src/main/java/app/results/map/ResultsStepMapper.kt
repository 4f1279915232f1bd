/*
 * Turns a document type into the first list of result-step rows that is shown while results load.
 * Each entry of the original step list becomes a row with loading images and the LOADING state.
 * The row's title comes from a lookup on the step name, and for front and back steps also on the
 * document type. A null document type is replaced by a passport with front and face steps. That
 * case returns a ResultsLoadedState, while every other case returns the PrimaryStateAction itself.
 */
package app.results.map

import android.util.Log
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsStepStateEnum
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallazaSdk.R
import app.results.state.PrimaryStateAction
import app.results.state.ResultsLoadedState
import app.results.state.ResultsState
import app.results.model.ResultStepViewModel
import app.results.model.ResultsStepTitle

class ResultsStepMapper {

    /**
     * Rows follow the order of originalStepList, and a repeated id yields a repeated row. An empty
     * list gives an action with no steps.
     */
    private fun buildStepList(documentType: DocumentTypeClass): PrimaryStateAction {
        val steps = mutableListOf<ResultStepViewModel>()

        Log.d("navigate", "results: " + documentType.documentTypeEnum)

        // nameTag keeps the raw step string, and only the title is resolved from it.
        documentType.originalStepList.forEach { id ->
                val item = ResultStepViewModel(
                    nameTag = id,
                    image = R.drawable.gallaza_ic_results_view_step_loading_v2,
                    statusImage = R.drawable.gallaza_ic_results_view_step_divider_empty_v2,
                    title = getStepTitle(id, documentType.documentTypeEnum),
                    currentState = IdentificationResultsStepStateEnum.LOADING
                )

                steps.add(item)
        }

        return PrimaryStateAction(steps)
    }

    /**
     * The match is an exact string comparison. Most branches compare against the enum's name, but
     * the second utility bill compares against its jsonName. Any unmatched id falls back to the
     * "other" front title. For example, "FRONT" with ID_CARD gives the id card front title.
     */
    private fun getStepTitle(stepName: String, documentTypeEnum: DocumentTypeEnum): ResultsStepTitle =
        when (stepName) {
            Step.PASSPORT_COVER.name -> ResultsStepTitle(R.string.gallaza_identification_results_step_passport_cover_title_v2, null)
            // This nested when is used as an expression with no else branch, so it must cover
            // every DocumentTypeEnum value. A new enum value will not compile until it is handled
            // here.
            Step.FRONT.name -> when (documentTypeEnum) {
                DocumentTypeEnum.PASSPORT -> ResultsStepTitle(R.string.gallaza_identification_results_step_front_document_type_passport_title_v2, null)
                DocumentTypeEnum.RESIDENCE_PERMIT -> ResultsStepTitle(R.string.gallaza_identification_results_step_front_document_type_residence_permit_title_v2, null)
                DocumentTypeEnum.ID_CARD -> ResultsStepTitle(R.string.gallaza_identification_results_step_front_document_type_id_card_title_v2, null)
                DocumentTypeEnum.OTHER -> ResultsStepTitle(R.string.gallaza_identification_results_step_front_document_type_other_title_v2, null)
                DocumentTypeEnum.DRIVER_LICENSE -> ResultsStepTitle(R.string.gallaza_identification_results_step_front_document_type_driver_license_title_v2, null)
            }
            Step.BACK.name -> when (documentTypeEnum) {
                DocumentTypeEnum.PASSPORT -> ResultsStepTitle(R.string.gallaza_identification_results_step_front_document_type_passport_title_v2, null)
                DocumentTypeEnum.RESIDENCE_PERMIT -> ResultsStepTitle(R.string.gallaza_identification_results_step_back_document_type_residence_permit_title_v2, null)
                DocumentTypeEnum.ID_CARD -> ResultsStepTitle(R.string.gallaza_identification_results_step_back_document_type_id_card_title_v2, null)
                DocumentTypeEnum.OTHER -> ResultsStepTitle(R.string.gallaza_identification_results_step_back_document_type_other_title_v2, null)
                DocumentTypeEnum.DRIVER_LICENSE -> ResultsStepTitle(R.string.gallaza_identification_results_step_back_document_type_driver_license_title_v2, null)
            }
            Step.FACE.name -> ResultsStepTitle(R.string.gallaza_identification_results_step_face, null)
            Step.UTILITY_BILL.name -> ResultsStepTitle(R.string.gallaza_identification_results_step_proof_of_address_title_v2, null)
            // This branch compares against jsonName rather than name, so it only matches ids
            // written in that form.
            Step.SECOND_UTILITY_BILL.jsonName -> ResultsStepTitle(R.string.gallaza_identification_results_step_second_proof_of_address_title_v2, null)
            else -> ResultsStepTitle(R.string.gallaza_identification_results_step_front_document_type_other_title_v2, null)
        }

    fun mapResults(documentType: DocumentTypeClass?): ResultsState {
        // A null document type falls back to a passport, and both of its step lists get the same
        // two steps.
        if (documentType == null) {
            // Falls back to a passport flow with front and face steps
            val documentTypeClass = DocumentTypeClass(
                DocumentTypeEnum.PASSPORT,
                mutableListOf(Step.FRONT.toString(), Step.FACE.toString()),
                mutableListOf(Step.FRONT.toString(), Step.FACE.toString())
            )

            // Only the steps of the built action are kept, wrapped in a loaded state.
            return ResultsLoadedState(buildStepList(documentTypeClass).steps)
        } else {
            // A non-null document type returns the PrimaryStateAction directly as the
            // ResultsState.
            return buildStepList(documentType)
        }
    }

}
