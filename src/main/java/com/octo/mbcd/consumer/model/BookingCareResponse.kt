/*
 * Parcelable holder for three strings: title, date-time and location. They are written and read in
 * that order.
 */
package com.octo.mbcd.consumer.model

import android.os.Parcel
import android.os.Parcelable

class BookingCareResponse() : Parcelable {
    var title: String = ""
    var dateTime: String = ""
    var location: String = ""

    /**
     * The !! on each argument means a null title, date-time or location throws
     * NullPointerException.
     */
    constructor(title: String?, dateTime: String?, location: String?) : this() {
        this.title = title!!
        this.dateTime = dateTime!!
        this.location = location!!
    }

    /**
     * Reads must follow writeToParcel's order: title, date-time, then location.
     */
    constructor(parcel: Parcel) : this() {
        title = parcel.readString()!!
        dateTime = parcel.readString()!!
        location = parcel.readString()!!
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(dateTime)
        parcel.writeString(location)
    }

    companion object CREATOR : Parcelable.Creator<BookingCareResponse> {
        override fun createFromParcel(parcel: Parcel): BookingCareResponse {
            return BookingCareResponse(parcel)
        }

        override fun newArray(size: Int): Array<BookingCareResponse?> {
            return arrayOfNulls(size)
        }
    }
}
