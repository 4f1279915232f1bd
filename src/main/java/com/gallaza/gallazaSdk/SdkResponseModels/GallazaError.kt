package com.gallaza.gallazaSdk.SdkResponseModels

import android.os.Parcel
import android.os.Parcelable

/**
 * An error of the flow; delayMillis is how long, in milliseconds, the error is
 * shown before the SDK closes, unless it terminates without waiting for a result.
 */
class GallazaError(
    val gallazaErrorResponse: GallazaErrorResponse,
    val terminateWithoutWaitingResult: Boolean = false,
    val delayMillis: Int = 0
) : Parcelable {

    /**
     * Same order as writeToParcel: error response, flag as one byte, then delay. Any nonzero byte
     * reads as true. A missing error response throws.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readParcelable(GallazaErrorResponse::class.java.classLoader)!!,
        parcel.readByte() != 0.toByte(),
        parcel.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(gallazaErrorResponse, flags)
        dest.writeByte(if (terminateWithoutWaitingResult) 1 else 0)
        dest.writeInt(delayMillis)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GallazaError> {
            override fun createFromParcel(parcel: Parcel) = GallazaError(parcel)
            override fun newArray(size: Int) = arrayOfNulls<GallazaError>(size)
        }
    }
}
