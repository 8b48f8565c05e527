/*
 * Booking location that Gson maps from JSON by "Description" and "BookingLocationId", and that
 * passes through parcels as an id followed by a description.
 */
package com.octo.mbcd.consumer.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BookingLocationResponse() : Parcelable {
    @Expose
    @SerializedName("Description")
    var description = ""

    @Expose
    @SerializedName("BookingLocationId")
    var bookingLocationId = 0

    /**
     * The !! on each argument means a null id or description throws NullPointerException.
     */
    constructor(bookingLocationId: Int?, description: String?) : this() {
        this.bookingLocationId = bookingLocationId!!
        this.description = description!!
    }

    /**
     * Reads the id first and the description second, matching writeToParcel.
     */
    constructor(parcel: Parcel) : this() {
        bookingLocationId = parcel.readInt()
        description = parcel.readString()!!
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(bookingLocationId)
        parcel.writeString(description)
    }

    companion object CREATOR : Parcelable.Creator<BookingLocationResponse> {
        override fun createFromParcel(parcel: Parcel): BookingLocationResponse {
            return BookingLocationResponse(parcel)
        }

        override fun newArray(size: Int): Array<BookingLocationResponse?> {
            return arrayOfNulls(size)
        }
    }
}
