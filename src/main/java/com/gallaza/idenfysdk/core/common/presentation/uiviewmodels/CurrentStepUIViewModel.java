/*
 * Holds the texts and frame ratio that a capture step's screens read. The constructor stores every
 * value unchecked, including nulls, and each getter hands back the stored value itself. The same
 * instance can therefore feed the camera, result and upload screens with matching texts.
 * sessionInformationTitle is returned as the stored array, so changes made through a getter's
 * result are seen by every later reader.
 */
package com.gallaza.idenfysdk.core.common.presentation.uiviewmodels;

import androidx.annotation.StringRes;

import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum;

import kotlin.Pair;

/**
 * The texts and frame of the current capture step, as the camera, result and upload screens show
 * them.
 */
public class CurrentStepUIViewModel {
    /**
     * The instructions the step shows, or INSTRUCTION_NOT_NEEDED.
     */
    private final InstructionEnum instructionEnum;
    /**
     * Either a known step's resources or a formatted title for an unknown step.
     */
    private final IdentificationStepTextViewModel cameraSessionTitleV2;
    private final IdentificationStepTextViewModel documentResultTitleV2;
    private final IdentificationStepUploadTextViewModel uploadSessionTitleV2;
    /**
     * Passed through as given; the stored value is not checked or limited.
     */
    private final float documentCameraFrameRatio;
    /**
     * The first value is a string resource; the second, when present, replaces it on screen.
     */
    private final Pair<Integer, String> overlayTitle;
    /**
     * Read by index, so callers depend on the order of the three entries.
     */
    private final int[] sessionInformationTitle;
    @StringRes
    private final int resultsInformationTitle;

    /**
     * @param overlayTitle a string resource, and a literal title that is shown instead when not null
     * @param sessionInformationTitle [plain message resource, document name resource or 0]
     */
    public CurrentStepUIViewModel(InstructionEnum instructionEnum,
                                  IdentificationStepTextViewModel cameraSessionTitleV2,
                                  IdentificationStepTextViewModel documentResultTitleV2,
                                  IdentificationStepUploadTextViewModel uploadSessionTitleV2,
                                  float documentCameraFrameRatio,
                                  Pair<Integer, String> overlayTitle,
                                  int[] sessionInformationTitle,
                                  @StringRes int resultsInformationTitle) {
        // Fields are stored exactly as passed; arrays and pairs are not copied.
        this.instructionEnum = instructionEnum;
        this.cameraSessionTitleV2 = cameraSessionTitleV2;
        this.documentResultTitleV2 = documentResultTitleV2;
        this.uploadSessionTitleV2 = uploadSessionTitleV2;
        this.documentCameraFrameRatio = documentCameraFrameRatio;
        this.overlayTitle = overlayTitle;
        this.sessionInformationTitle = sessionInformationTitle;
        this.resultsInformationTitle = resultsInformationTitle;
    }

    public InstructionEnum getInstructionEnum() {
        return instructionEnum;
    }

    public IdentificationStepTextViewModel getCameraSessionTitleV2() {
        return cameraSessionTitleV2;
    }

    public IdentificationStepTextViewModel getDocumentResultTitleV2() {
        return documentResultTitleV2;
    }

    public IdentificationStepUploadTextViewModel getUploadSessionTitleV2() {
        return uploadSessionTitleV2;
    }

    public float getDocumentCameraFrameRatio() {
        return documentCameraFrameRatio;
    }

    public Pair<Integer, String> getOverlayTitle() {
        return overlayTitle;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public int[] getSessionInformationTitle() {
        return sessionInformationTitle;
    }

    @StringRes
    public int getResultsInformationTitle() {
        return resultsInformationTitle;
    }
}
