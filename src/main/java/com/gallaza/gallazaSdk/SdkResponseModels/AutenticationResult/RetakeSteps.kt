package com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult

import android.os.Parcel
import android.os.Parcelable

/**
 * Per step, whether its photo was accepted (false: it must be taken again); null when the step is
 * not part of the document.
 */
class RetakeSteps(val front: Boolean?, val back: Boolean?, val face: Boolean?) : Parcelable {

    /**
     * readValue and writeValue keep null apart from false, so a step that is not part of the
     * document stays null. A boolean byte would turn it into false.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readValue(null) as Boolean?,
        parcel.readValue(null) as Boolean?,
        parcel.readValue(null) as Boolean?
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(front)
        dest.writeValue(back)
        dest.writeValue(face)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RetakeSteps> {
            override fun createFromParcel(parcel: Parcel) = RetakeSteps(parcel)
            override fun newArray(size: Int) = arrayOfNulls<RetakeSteps>(size)
        }
    }
}
