/*
 * Holds one service record: an element type id, an odometer reading and a service date, all mapped
 * by Gson. It passes between Android components as a Parcelable, and both reading and writing use
 * the field order id, odometer, date.
 */
package com.octo.mbcd.consumer.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class VehicleServiceRecordsItem(@SerializedName("ServiceElementTypeId") @Expose var serviceElementTypeId: Int,
                                     @SerializedName("OdometerReading") @Expose var odometerReading: String,
                                     @SerializedName("DateServiced") @Expose var dateServiced: String) : Parcelable {
    /**
     * Builds a record from just a type id. For example, VehicleServiceRecordsItem(null) gives id
     * 0, odometer "0" and date "".
     */
    constructor(serviceElementTypeId: Int?) : this(serviceElementTypeId ?: 0, "0", "")
    /**
     * If a string read from the parcel is null, the odometer falls back to "0" and the date to "",
     * the same defaults as the constructor that takes only an id.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString() ?: "0", parcel.readString().orEmpty())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(serviceElementTypeId)
        parcel.writeString(odometerReading)
        parcel.writeString(dateServiced)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "VehicleServiceRecordsItem(serviceElementTypeId=$serviceElementTypeId, odometerReading='$odometerReading', dateServiced='$dateServiced')"
    }

    companion object CREATOR : Parcelable.Creator<VehicleServiceRecordsItem> {
        override fun createFromParcel(parcel: Parcel): VehicleServiceRecordsItem {
            return VehicleServiceRecordsItem(parcel)
        }

        override fun newArray(size: Int): Array<VehicleServiceRecordsItem?> {
            return arrayOfNulls(size)
        }
    }


}
