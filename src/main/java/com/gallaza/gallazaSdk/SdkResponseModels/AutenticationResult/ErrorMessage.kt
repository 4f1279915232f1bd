package com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult

import android.os.Parcel
import android.os.Parcelable

/**
 * The server's message for a result, by language code.
 */
class ErrorMessage(val messages: Map<String, String>) : Parcelable {

    /**
     * Reads the count, then that many language and text pairs, as writeToParcel writes them. A
     * null key or text throws.
     */
    private constructor(parcel: Parcel) : this(
        (0 until parcel.readInt()).associate { parcel.readString()!! to parcel.readString()!! }
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The count goes first so the reader knows how many pairs follow; an empty map writes only
        // 0.
        dest.writeInt(messages.size)
        messages.forEach { (language, text) ->
            dest.writeString(language)
            dest.writeString(text)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ErrorMessage> {
            override fun createFromParcel(parcel: Parcel) = ErrorMessage(parcel)
            override fun newArray(size: Int) = arrayOfNulls<ErrorMessage>(size)
        }
    }
}
