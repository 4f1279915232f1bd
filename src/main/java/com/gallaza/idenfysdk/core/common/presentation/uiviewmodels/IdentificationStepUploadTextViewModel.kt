package com.gallaza.idenfysdk.core.common.presentation.uiviewmodels

import androidx.annotation.StringRes

/**
 * The title of a step on the photo upload screen.
 */
sealed class IdentificationStepUploadTextViewModel

/** A known step: its title is a string resource. */
class IdentificationStepUploadTextViewModelStepIsDefined(@StringRes val resTitle: Int) :
    IdentificationStepUploadTextViewModel()

/** A step without its own title: one formatted from its name. */
class IdentificationStepUploadTextViewModelStepIsNotDefined(private val customFormattedUnknownStepTitle: String) :
    IdentificationStepUploadTextViewModel() {

    /**
     * This getter is the only way to read the title, since the property is private.
     */
    fun getCustomFormattedUnknownStepTitle(): String = customFormattedUnknownStepTitle
}
