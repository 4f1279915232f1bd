package com.gallaza.gallazaSdk.identificationresults.presentation.state

import androidx.annotation.StringRes

/**
 * One step's upload; value is the text shown for it.
 */
sealed class IdentificationResultsUploadedPhotosState(@StringRes val value: Int) {
    class Uploading(@StringRes value: Int) : IdentificationResultsUploadedPhotosState(value)
    class Uploaded(@StringRes value: Int) : IdentificationResultsUploadedPhotosState(value)

    /**
     * The same two phases as Uploading and Uploaded, without the text.
     */
    enum class IdentificationResultsStatus {
        UPLOADING,
        UPLOADED
    }
}
