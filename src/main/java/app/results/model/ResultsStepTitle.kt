package app.results.model

import androidx.annotation.StringRes

/**
 * A step title: a string resource, or a text given as it is.
 */
class ResultsStepTitle(@StringRes val titleResId: Int, val customTitle: String?)
