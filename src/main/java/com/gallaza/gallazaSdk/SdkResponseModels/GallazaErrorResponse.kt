package com.gallaza.gallazaSdk.SdkResponseModels

import android.os.Parcel
import android.os.Parcelable

/**
 * The error handed to the host app: the error's identifier and its message.
 */
class GallazaErrorResponse(val identifier: String, val message: String) : Parcelable {

    /**
     * Both strings are required: a parcel holding null for either throws on read, so the writer
     * must never store null.
     */
    private constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(identifier)
        dest.writeString(message)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GallazaErrorResponse> {
            override fun createFromParcel(parcel: Parcel) = GallazaErrorResponse(parcel)
            override fun newArray(size: Int) = arrayOfNulls<GallazaErrorResponse>(size)
        }
    }
}
