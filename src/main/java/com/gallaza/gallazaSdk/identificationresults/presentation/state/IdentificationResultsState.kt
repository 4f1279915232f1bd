package com.gallaza.gallazaSdk.identificationresults.presentation.state

/**
 * The upload state of the results screen: nothing uploaded yet, uploads going on, all uploaded.
 */
sealed class IdentificationResultsState<T>(val value: T) {
    /**
     * All three carry a value; only the class tells the phase.
     */
    class Initial<T>(value: T) : IdentificationResultsState<T>(value)
    class InProgress<T>(value: T) : IdentificationResultsState<T>(value)
    class Finished<T>(value: T) : IdentificationResultsState<T>(value)
}
