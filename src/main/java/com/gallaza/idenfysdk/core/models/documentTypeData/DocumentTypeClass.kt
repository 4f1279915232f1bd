package com.gallaza.idenfysdk.core.models.documentTypeData

import java.io.Serializable

/**
 * A document type with its steps: originalStepList is what the partner asks for, uploadPhotoStepList
 * the steps being captured now, and currentStepPosition the index of the current one in it.
 */
class DocumentTypeClass(
    val type: DocumentTypeEnum,
    val steps: MutableList<String>,
    var originalStepList: MutableList<String>,
    var currentStepPosition: Int = 0
) : Serializable {

    val documentTypeEnum: DocumentTypeEnum
        get() = type

    /**
     * This is a copy taken at construction, so later changes to steps don't reach it.
     */
    var uploadPhotoStepList: List<String> = steps.toList()
        private set

    /**
     * A position outside the list, including -1 right after setup, gives an empty string.
     */
    val currentStep: String
        get() = uploadPhotoStepList.getOrElse(currentStepPosition) { "" }

    val nextStep: String
        get() = uploadPhotoStepList.getOrElse(currentStepPosition + 1) { "" }

    // A new list starts before its first step; navigateNext moves into it.
    fun setupValuesForCurrentStep(steps: List<String>) {
        uploadPhotoStepList = steps.toList()
        currentStepPosition = -1
    }

    fun increaseCurrentStep() {
        currentStepPosition++
    }

    /**
     * True on the last step or past it. For example, with 3 steps this holds from position 2. With
     * an empty list it is true at -1.
     */
    fun shouldNavigateToResultsView(): Boolean = currentStepPosition >= uploadPhotoStepList.size - 1

    fun shouldNavigateToDocumentsView(): Boolean =
        !shouldNavigateToResultsView() && !isFaceStep(nextStep)

    /**
     * The step names are compared with the enum names.
     */
    fun shouldNavigateToDocScanningView(): Boolean =
        nextStep == Step.FRONT.name || nextStep == Step.BACK.name

    /**
     * An empty current step, as before the first one, also counts as needing the switch.
     */
    fun shouldSwitchToDocumentView(): Boolean = currentStep.isEmpty() || isFaceStep(currentStep)

    fun shouldNavigateToFaceView(): Boolean =
        !shouldNavigateToResultsView() && isFaceStep(nextStep)

    fun shouldSwitchToFaceView(): Boolean = !isFaceStep(currentStep)

    /**
     * LIVENESS counts as a face step as well as FACE.
     */
    private fun isFaceStep(step: String) = step == Step.FACE.name || step == Step.LIVENESS.name
}
