package com.octo.mbcd.consumer.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName as c_2

/**
 * All fields are var with defaults, so a missing key keeps the default: an empty string, 0, or -1
 * for consumerVehicleId.
 */
data class GetVehicleServicesResponseItem(
    @c_2("DaysSinceLastService")
    var daysSinceLastService: Int? = 0,
    @c_2("IntervalDescription")
    var intervalDescription: String? = "",
    @c_2("LastService")
    var lastService: String? = "",
    @c_2("MilesInterval")
    var milesInterval: Int = 0,
    @c_2("MilesPercentToNextService")
    var milesPercentToNextService: Int = 0,
    @c_2("MilesSinceLastService")
    var milesSinceLastService: Int = 0,
    @c_2("MilesToNextService")
    var milesToNextService: Int = 0,
    @c_2("NextConsumerAppointment")
    var nextConsumerAppointment: String? = "",
    @c_2("NextConsumerBookingId")
    var nextConsumerBookingId: Int? = 0,
    @c_2("ServiceElementDescription")
    var serviceElementDescription: String? = "",
    @c_2("ServiceElementTypeId")
    var serviceElementTypeId: Int? = 0,
    var consumerVehicleId: Int = -1,
    @c_2("MilesSinceLastServiceForDisplay")
    var milesSinceLastServiceForDisplay: String? = "",
    @c_2("MilesToNextServiceForDisplay")
    var milesToNextServiceForDisplay: String? = "",
    @c_2("MilesIntervalForDisplay")
    var milesIntervalForDisplay: String? = "",
    @Transient
    var isCached: Boolean = false
) : Parcelable {
    /**
     * Reads the same fifteen values in the same order writeToParcel writes them; adding, removing
     * or reordering a field on one side only shifts every later value. isCached is never written,
     * so an unparcelled item always has isCached false.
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
        // Nullable Ints go through writeValue/readValue so a null survives the round trip;
        // writeInt would need a non-null value.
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
        // consumerVehicleId carries no c_2 key, so only code sets it and it stays -1 until then;
        // it is still parcelled.
        parcel.writeInt(consumerVehicleId)
        parcel.writeString(milesSinceLastServiceForDisplay)
        parcel.writeString(milesToNextServiceForDisplay)
        parcel.writeString(milesIntervalForDisplay)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GetVehicleServicesResponseItem> {
        override fun createFromParcel(parcel: Parcel): GetVehicleServicesResponseItem {
            return GetVehicleServicesResponseItem(parcel)
        }

        override fun newArray(size: Int): Array<GetVehicleServicesResponseItem?> {
            return arrayOfNulls(size)
        }
    }
}
