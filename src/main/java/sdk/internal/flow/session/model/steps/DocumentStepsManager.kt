/*
 * Turns a step name and document type into the view model that the camera, result and upload
 * screens show: title and description strings, an overlay title, the frame's aspect ratio and
 * whether passport instructions appear. Known steps get string resources, while an unknown step
 * name gets a title built from the name itself. The UI settings decide only whether instructions
 * may appear.
 */
package sdk.internal.flow.session.model.steps

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUISettings
import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModelStepIsDefined
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModelStepIsNotDefined
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepUploadTextViewModelStepIsDefined
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepUploadTextViewModelStepIsNotDefined
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import com.gallazaSdk.R

/**
 * Builds the texts, frame ratio and instructions that the screens show for the current step.
 */
class DocumentStepsManager(private val uiSettings: GallazaUISettings, private val partnerInfo: PartnerInfo) {

    fun createCurrentStepUi(currentStep: String, documentType: DocumentTypeEnum): CurrentStepUIViewModel {
        // The enum name must match exactly, so a name that differs in case, or is unknown, gives
        // null.
        val step = Step.values().firstOrNull { it.name == currentStep }
        val title = when (step) {
            Step.FRONT -> if (documentType == DocumentTypeEnum.PASSPORT) R.string.gallaza_step_title_passport else R.string.gallaza_step_title_front
            Step.BACK -> R.string.gallaza_step_title_back
            Step.FACE, Step.LIVENESS -> R.string.gallaza_step_title_face
            Step.PASSPORT_COVER -> R.string.gallaza_step_title_passport_cover
            Step.UTILITY_BILL -> R.string.gallaza_step_title_proof_of_address
            Step.SECOND_UTILITY_BILL -> R.string.gallaza_step_title_second_proof_of_address
            // Zero marks that no title resource exists; the branches below pick the text-built
            // titles on it.
            null -> 0
        }
        // Liveness counts as the face step for the description, frame ratio and instructions.
        val isFace = step == Step.FACE || step == Step.LIVENESS
        val description = if (isFace) R.string.gallaza_step_description_face else R.string.gallaza_step_description_document
        // Used only for unknown steps: SELFIE_VIDEO becomes selfie_video, then selfie video, then
        // Selfie video.
        val unknownTitle = currentStep.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
        val cameraTitle = if (title != 0) IdentificationStepTextViewModelStepIsDefined(title, description)
            else IdentificationStepTextViewModelStepIsNotDefined(unknownTitle, description)
        // The result title keeps the step's title but uses the result description for every step.
        val resultTitle = if (title != 0) IdentificationStepTextViewModelStepIsDefined(title, R.string.gallaza_step_description_result)
            else IdentificationStepTextViewModelStepIsNotDefined(unknownTitle, R.string.gallaza_step_description_result)
        val uploadTitle = if (title != 0) IdentificationStepUploadTextViewModelStepIsDefined(title)
            else IdentificationStepUploadTextViewModelStepIsNotDefined(unknownTitle)
        // Any step not named here, including BACK, FACE, LIVENESS and an unknown one, gets the
        // default back-side overlay title.
        val overlayTitle = when (step) {
            Step.FRONT -> if (documentType == DocumentTypeEnum.PASSPORT) R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_passport_front
                else R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_default_front
            Step.PASSPORT_COVER -> R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_passport_cover
            Step.UTILITY_BILL, Step.SECOND_UTILITY_BILL -> R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_proof_of_address
            else -> R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_default_back
        }
        // Passports and the face use taller frames than the ID-1 card size.
        val frameRatio = when {
            isFace -> 0.75f
            // For example, a FRONT step gets 1.42 for a passport and 1.586 for any other document,
            // while FACE gets 0.75.
            documentType == DocumentTypeEnum.PASSPORT -> 1.42f
            else -> 1.586f
        }
        // Passport instructions appear only when the UI settings ask for them and the step is a
        // passport's document step, not the face.
        val instruction = if (uiSettings.areInstructionsNeeded && !isFace && documentType == DocumentTypeEnum.PASSPORT)
            InstructionEnum.PASSPORT else InstructionEnum.INSTRUCTION_NOT_NEEDED
        // The overlay's second value is left null, and for an unknown step the
        // description-and-title array holds zero as its title.
        return CurrentStepUIViewModel(
            instruction, cameraTitle, resultTitle, uploadTitle, frameRatio,
            Pair<Int, String?>(overlayTitle, null),
            intArrayOf(description, title),
            R.string.gallaza_step_description_result
        )
    }
}
