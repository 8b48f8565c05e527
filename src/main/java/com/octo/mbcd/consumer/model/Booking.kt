/*
 * Booking that Gson maps from JSON using the serialized names and that travels between Android
 * components as a Parcelable. The parcel constructor and writeToParcel must keep one field order:
 * id, appointment, type, location, status, vehicle id, branch, comments, email. Changing one side
 * without the other shifts every later field.
 */
package com.octo.mbcd.consumer.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Booking() : Parcelable {

    @Expose
    @SerializedName("ConsumerBookingId")
    var consumerBookingId: Int? = 0

    @Expose
    @SerializedName("Appointment")
    var appointment: String? = ""

    @Expose
    @SerializedName("BookingType")
    var bookingType: String? = ""

    @Expose
    @SerializedName("BookingLocation")
    var bookingLocation: String? = ""

    @Expose
    @SerializedName("Branch")
    var branch: String? = ""

    /**
     * -1 marks a missing status. The eight-argument constructor turns a null status into -1.
     */
    @Expose
    @SerializedName("BookingStatus")
    var bookingStatus: Int = -1

    @Expose
    @SerializedName("ConsumerVehicleId")
    var consumerVehicleId: Int = -1

    @Expose
    @SerializedName("Comments")
    var comments = ""

    @Transient
    var email: String? = ""


    /**
     * Fields are read in the same order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this() {
        // writeToParcel writes a null id as 0, so a booking created with a null id comes back with
        // 0, not null.
        consumerBookingId = parcel.readInt()
        appointment = parcel.readString()!!
        bookingType = parcel.readString()!!
        bookingLocation = parcel.readString()!!
        bookingStatus = parcel.readInt()
        consumerVehicleId = parcel.readInt()
        branch = parcel.readString()!!
        comments = parcel.readString()!!
        email = parcel.readString()!!
    }


    /**
     * Branch isn't a parameter, so it keeps its default "". For example, passing null status,
     * vehicle id, comments and email gives -1, -1, "" and "".
     */
    constructor(consumerBookingId: Int?,
                appointment: String?,
                bookingType: String?,
                bookingLocation: String?,
                bookingStatus: Int?,
                consumerVehicleId: Int?,
                comments: String?,
                email: String?,
    ) : this() {
        this.consumerBookingId = consumerBookingId
        this.appointment = appointment
        this.bookingType = bookingType
        this.bookingLocation = bookingLocation
        this.bookingStatus = bookingStatus ?: -1
        this.consumerVehicleId = consumerVehicleId ?: -1
        this.comments = comments ?: ""
        this.email = email ?: ""
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(consumerBookingId ?: 0)
        parcel.writeString(appointment)
        parcel.writeString(bookingType)
        parcel.writeString(bookingLocation)
        parcel.writeInt(bookingStatus)
        parcel.writeInt(consumerVehicleId)
        parcel.writeString(branch)
        parcel.writeString(comments)
        parcel.writeString(email)
    }


    /**
     * Android looks up this companion, named CREATOR, to rebuild bookings from parcels.
     */
    companion object CREATOR : Parcelable.Creator<Booking> {
        override fun createFromParcel(parcel: Parcel): Booking {
            return Booking(parcel)
        }

        override fun newArray(size: Int): Array<Booking?> {
            return arrayOfNulls(size)
        }
    }
}
