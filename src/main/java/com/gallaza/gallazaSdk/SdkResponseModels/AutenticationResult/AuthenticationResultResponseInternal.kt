package com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult

import android.os.Parcel
import android.os.Parcelable

/**
 * The API's status of an identification: processing status, and once finished the
 * identification status with the steps to retake.
 */
class AuthenticationResultResponseInternal(
    val processingStatus: String?,
    val identificationStatus: String?,
    val retakeSteps: RetakeSteps,
    var errorMessage: ErrorMessage?
) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them. retakeSteps must be present, so a
     * parcel holding null for it throws; errorMessage may be null.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readParcelable(RetakeSteps::class.java.classLoader)!!,
        parcel.readParcelable(ErrorMessage::class.java.classLoader)
    )

    /**
     * Keep this order in step with the parcel constructor above. A reordering misreads every later
     * field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(processingStatus)
        dest.writeString(identificationStatus)
        dest.writeParcelable(retakeSteps, flags)
        dest.writeParcelable(errorMessage, flags)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AuthenticationResultResponseInternal> {
            override fun createFromParcel(parcel: Parcel) = AuthenticationResultResponseInternal(parcel)
            override fun newArray(size: Int) = arrayOfNulls<AuthenticationResultResponseInternal>(size)
        }
    }
}
