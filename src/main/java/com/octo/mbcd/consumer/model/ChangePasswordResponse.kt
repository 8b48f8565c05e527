/*
 * Holds a change-password reply that Gson fills from the named JSON keys and that Android can pass
 * between components as a Parcelable. The parcel constructor must read fields in exactly the order
 * writeToParcel writes them. passwordWrong and fullError are never parceled, so they come back as
 * false and "" after a round trip.
 */
package com.octo.mbcd.consumer.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.google.gson.annotations.Expose

class ChangePasswordResponse() : Parcelable {
    var passwordAlreadyUsed = false

    @Expose
    @SerializedName("ConsumerId")
    var consumerId = 0

    @Expose
    @SerializedName("CustomerId")
    var customerId = 0

    @Expose
    @SerializedName("IsSuccess")
    var success = false

    @Expose
    @SerializedName("SessionToken")
    var sessionToken = ""

    @Expose
    @SerializedName("SessionTokenValidSeconds")
    var sessionTokenValidSeconds = 0.0

    @Expose
    @SerializedName("IsVehicleScanned")
    var isVehicleScanned = false

    var passwordWrong = false
    var fullError: String = ""

    constructor(parcel: Parcel) : this() {
        // Each boolean travels as one byte, 1 for true and 0 for false; any non-zero byte reads
        // back true.
        success = parcel.readByte() != 0.toByte()
        // The !! holds for parcels written by writeToParcel, since sessionToken is non-null.
        sessionToken = parcel.readString()!!
        sessionTokenValidSeconds = parcel.readDouble()
        customerId = parcel.readInt()
        consumerId = parcel.readInt()
        isVehicleScanned = parcel.readByte() != 0.toByte()
        passwordAlreadyUsed = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (success) 1 else 0)
        parcel.writeString(sessionToken)
        parcel.writeDouble(sessionTokenValidSeconds)
        parcel.writeInt(customerId)
        parcel.writeInt(consumerId)
        parcel.writeByte(if (isVehicleScanned) 1 else 0)
        parcel.writeByte(if (passwordAlreadyUsed) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChangePasswordResponse> {
        override fun createFromParcel(parcel: Parcel): ChangePasswordResponse {
            return ChangePasswordResponse(parcel)
        }

        override fun newArray(size: Int): Array<ChangePasswordResponse?> {
            return arrayOfNulls(size)
        }
    }

}
