package app.ui.variant

/**
 * Closed set of three options, so a `when` over it needs no else branch.
 */
sealed class SealedOption {
    object FirstOption : SealedOption()
    object SecondOption : SealedOption()
    object ThirdOption : SealedOption()
}
