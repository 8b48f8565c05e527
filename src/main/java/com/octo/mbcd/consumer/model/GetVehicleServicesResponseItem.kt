/*
 * Holds one vehicle service element's mileage and date figures as read by Gson from its
 * capitalised JSON keys, and lets it travel in Android parcels. writeToParcel writes fields in
 * declaration order, and the Parcel constructor reads them back in that same order, so any field
 * added, removed or reordered must change both together. isCached is neither parcelled nor
 * serialised.
 */
package com.octo.mbcd.consumer.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Gson and callers can build an item from any subset of fields;
 * the nullable Ints keep a missing JSON value distinct from zero.
 */
data class GetVehicleServicesResponseItem(
    @SerializedName("DaysSinceLastService")
    var daysSinceLastService: Int? = 0,
    @SerializedName("IntervalDescription")
    var intervalDescription: String? = "",
    @SerializedName("LastService")
    var lastService: String? = "",
    @SerializedName("MilesInterval")
    var milesInterval: Int = 0,
    @SerializedName("MilesPercentToNextService")
    var milesPercentToNextService: Int = 0,
    @SerializedName("MilesSinceLastService")
    var milesSinceLastService: Int = 0,
    @SerializedName("MilesToNextService")
    var milesToNextService: Int = 0,
    @SerializedName("NextConsumerAppointment")
    var nextConsumerAppointment: String? = "",
    @SerializedName("NextConsumerBookingId")
    var nextConsumerBookingId: Int? = 0,
    @SerializedName("ServiceElementDescription")
    var serviceElementDescription: String? = "",
    @SerializedName("ServiceElementTypeId")
    var serviceElementTypeId: Int? = 0,
    var consumerVehicleId: Int = -1,
    @SerializedName("MilesSinceLastServiceForDisplay")
    var milesSinceLastServiceForDisplay: String? = "",
    @SerializedName("MilesToNextServiceForDisplay")
    var milesToNextServiceForDisplay: String? = "",
    @SerializedName("MilesIntervalForDisplay")
    var milesIntervalForDisplay: String? = "",
    @Transient
    var isCached: Boolean = false
) : Parcelable {
    /**
     * Positional reads feed the primary constructor, so the fifteen reads must line up with the
     * fifteen writes below; isCached is absent and falls back to false.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue is used for the nullable Ints because writeInt cannot take null; readValue
        // with as? Int restores null as null and 0 as 0.
        parcel.writeValue(daysSinceLastService)
        parcel.writeString(intervalDescription)
        parcel.writeString(lastService)
        parcel.writeInt(milesInterval)
        parcel.writeInt(milesPercentToNextService)
        parcel.writeInt(milesSinceLastService)
        parcel.writeInt(milesToNextService)
        parcel.writeString(nextConsumerAppointment)
        parcel.writeValue(nextConsumerBookingId)
        parcel.writeString(serviceElementDescription)
        parcel.writeValue(serviceElementTypeId)
        // consumerVehicleId carries no SerializedName key, so only code sets it and it stays -1 until then;
        // it is still parcelled.
        parcel.writeInt(consumerVehicleId)
        parcel.writeString(milesSinceLastServiceForDisplay)
        parcel.writeString(milesToNextServiceForDisplay)
        parcel.writeString(milesIntervalForDisplay)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GetVehicleServicesResponseItem> {
        override fun createFromParcel(parcel: Parcel): GetVehicleServicesResponseItem {
            return GetVehicleServicesResponseItem(parcel)
        }

        /**
         * Only allocates; the slots stay null until the caller fills them.
         */
        override fun newArray(size: Int): Array<GetVehicleServicesResponseItem?> {
            return arrayOfNulls(size)
        }
    }
}
