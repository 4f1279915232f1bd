package com.gallaza.idenfysdk.core.common.presentation.uiviewmodels

import androidx.annotation.StringRes

/**
 * The title and description of a step on the V2 camera and result screens.
 */
sealed class IdentificationStepTextViewModel

/** A known step: its texts are string resources. */
class IdentificationStepTextViewModelStepIsDefined(
    @StringRes val resTitle: Int,
    @StringRes val resDescriptionFullPart: Int
) : IdentificationStepTextViewModel()

/** A step without its own texts: a title formatted from its name, and a general description. */
class IdentificationStepTextViewModelStepIsNotDefined(
    val customFormattedUnknownStepTitle: String,
    @StringRes val customFormattedUnknownStepDescription: Int
) : IdentificationStepTextViewModel()
