/*
 * Lists a results step's state; loading is its only value.
 */
package com.gallaza.gallazaSdk.identificationresults.presentation.state

enum class IdentificationResultsStepStateEnum {
    LOADING
}
