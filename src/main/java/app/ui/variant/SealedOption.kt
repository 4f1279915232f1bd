package app.ui.variant

/**
 * Closed set of options, so a `when` over it needs no else branch once it handles them all.
 */
sealed class SealedOption {
    object FirstOption : SealedOption()
    object SecondOption : SealedOption()
    object ThirdOption : SealedOption()
    object Instructions : SealedOption()
    object CameraSession : SealedOption()
}
