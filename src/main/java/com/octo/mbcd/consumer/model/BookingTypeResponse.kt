/*
 * Booking type that Gson maps by description, id and vehicle-service flag. It is parcelled as an
 * int id, then the description string, then one byte for the flag.
 */
package com.octo.mbcd.consumer.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BookingTypeResponse() : Parcelable {
    @Expose
    @SerializedName("Description")
    var description = ""

    @Expose
    @SerializedName("BookingTypeId")
    var bookingTypeId = 0

    @Expose
    @SerializedName("IsVehicleService")
    var isVehicleService = false

    /**
     * Both arguments are unwrapped with !!, so null throws. This constructor always sets the flag
     * to false.
     */
    constructor(bookingTypeId: Int?, description: String?) : this() {
        this.bookingTypeId = bookingTypeId!!
        this.description = description!!
        this.isVehicleService = false
    }

    constructor(parcel: Parcel) : this() {
        bookingTypeId = parcel.readInt()
        description = parcel.readString()!!
        // Only byte value 1 reads back as true. Any other byte gives false.
        isVehicleService = parcel.readByte().toInt() == 1
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(bookingTypeId)
        parcel.writeString(description)
        // The flag is encoded as 1 for true and 0 for false, matching the read side.
        parcel.writeByte((if (isVehicleService) 1 else 0).toByte())
    }

    companion object CREATOR : Parcelable.Creator<BookingTypeResponse> {
        override fun createFromParcel(parcel: Parcel): BookingTypeResponse {
            return BookingTypeResponse(parcel)
        }

        override fun newArray(size: Int): Array<BookingTypeResponse?> {
            return arrayOfNulls(size)
        }
    }
}
