package com.gallaza.idenfysdk.core.internal.settings

import android.os.Parcel
import android.os.Parcelable

/**
 * The SDK's own state that is saved with the activity: whether the initial view was closed.
 */
class GallazaInternalSettings(var isInitialViewClosed: Boolean = false) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The flag is written as a single byte, 1 or 0, and createFromParcel reads back exactly
        // that byte.
        dest.writeByte(if (isInitialViewClosed) 1 else 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GallazaInternalSettings> {
            // Any nonzero byte reads as true.
            override fun createFromParcel(parcel: Parcel) = GallazaInternalSettings(parcel.readByte() != 0.toByte())
            override fun newArray(size: Int) = arrayOfNulls<GallazaInternalSettings>(size)
        }
    }
}
