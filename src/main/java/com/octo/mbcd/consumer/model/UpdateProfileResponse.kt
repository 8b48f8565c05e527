/*
 * Holds a profile-update result mapped by Gson and made Parcelable so it can travel in an Android
 * Bundle or Intent. writeToParcel writes success, consumer id, a presence flag and then the error
 * list, and the Parcel constructor reads them back in the same order, so both must change
 * together.
 */
package com.octo.mbcd.consumer.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class UpdateProfileResponse() : Parcelable {

    @Expose
    @SerializedName("Errors")
    var errors: ArrayList<String>? = null

    @Expose
    @SerializedName("IsSuccess")
    var isSuccess: Boolean = false

    @Expose
    @SerializedName("ConsumerId")
    var consumerId: Int = 0

    constructor(parcel: Parcel) : this() {
        // Any nonzero byte reads as true.
        isSuccess = parcel.readByte() != 0.toByte()
        consumerId = parcel.readInt()
        // A leading flag tells whether the error list follows
        if (parcel.readByte() == 1.toByte()) {
            errors = ArrayList()
            parcel.readList(errors!!, String::class.java.classLoader)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (isSuccess) 1 else 0)
        parcel.writeInt(consumerId)
        // The flag lets a null list come back as null instead of an empty list.
        parcel.writeByte(if (errors != null) 1 else 0)
        if (errors != null)
            parcel.writeList(errors)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UpdateProfileResponse> {
        override fun createFromParcel(parcel: Parcel): UpdateProfileResponse {
            return UpdateProfileResponse(parcel)
        }

        override fun newArray(size: Int): Array<UpdateProfileResponse?> {
            return arrayOfNulls(size)
        }
    }
}
