/*
 * Holds one health check for a vehicle, a list of readings with when it was taken and reviewed,
 * read from JSON by Gson and passed between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor share one fixed order: scalar fields first, then a presence byte and the
 * reading list, so a null list survives a round trip as null.
 */
package com.octo.mbcd.consumer.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class VehicleHealthResponse() : Parcelable {

    /**
     * Each argument except consumerVehicleId is asserted with !!, so null throws. A null
     * consumerVehicleId is stored, but writeToParcel throws later when it unwraps it.
     */
    constructor(healthReadings: ArrayList<HealthReading>?,
                dateTaken: String?,
                dateReviewed: String?,
                consumerVehicleId: Int?,
                plateNumber: String?,
                modelName: String?,
                image: String?) : this() {
        this.healthReadings = healthReadings!!
        this.dateTaken = dateTaken!!
        this.dateReviewed = dateReviewed!!
        this.consumerVehicleId = consumerVehicleId
        this.plateNumber = plateNumber!!
        this.modelName = modelName!!
        this.image = image!!
    }

    constructor(parcel: Parcel) : this() {
        dateTaken = parcel.readString()!!
        dateReviewed = parcel.readString()!!
        consumerVehicleId = parcel.readInt()
        plateNumber = parcel.readString()!!
        modelName = parcel.readString()!!
        image = parcel.readString()!!
        // The readings follow the other fields, as written by writeToParcel
        if (parcel.readByte() == 1.toByte()) {
            // The list is created only when the flag byte is 1; otherwise healthReadings stays
            // null. readList rebuilds each element with HealthReading's class loader.
            healthReadings = ArrayList()
            parcel.readList(healthReadings!!, HealthReading::class.java.classLoader)
        }
    }

    override fun toString(): String{
        // Throws NullPointerException when healthReadings is null, as after the no-arg
        // constructor. Otherwise each reading goes on its own line, followed by four labeled
        // lines, so two readings give six lines.
        var str: String = ""
        for(i in healthReadings!!)
            str += "$i\n"
        str += "DateTaken: $dateTaken\n"
        str += "DateReviewed: $dateReviewed\n"
        str += "PlateNumber: $plateNumber\n"
        str += "ModelName: $modelName"
        return str
    }

    @Expose
    @SerializedName(value = "HealthReadings")
    var healthReadings: ArrayList<HealthReading>? = null

    @Expose
    @SerializedName(value = "DateTaken")
    var dateTaken: String = ""

    @Expose
    @SerializedName(value = "DateReviewed")
    var dateReviewed: String = ""

    @Expose
    @SerializedName(value = "ConsumerVehicleId")
    var consumerVehicleId: Int? = 0

    @Expose
    @SerializedName(value = "PlateNumber")
    var plateNumber: String = ""

    @Expose
    @SerializedName(value = "ModelName")
    var modelName: String = ""

    @Expose
    @SerializedName(value = "Image")
    var image: String = ""

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(dateTaken)
        parcel.writeString(dateReviewed)
        parcel.writeInt(consumerVehicleId!!)
        parcel.writeString(plateNumber)
        parcel.writeString(modelName)
        parcel.writeString(image)
        // Writes 1 and then the list when it exists, or 0 and nothing after it.
        parcel.writeByte(if (healthReadings != null) 1 else 0)
        if (healthReadings != null) {
            parcel.writeList(healthReadings as List<*>)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VehicleHealthResponse> {
        override fun createFromParcel(parcel: Parcel): VehicleHealthResponse {
            return VehicleHealthResponse(parcel)
        }

        override fun newArray(size: Int): Array<VehicleHealthResponse?> {
            return arrayOfNulls(size)
        }
    }
}
