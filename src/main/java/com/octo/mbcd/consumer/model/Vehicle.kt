/*
 * Holds one vehicle: four identity fields that Gson maps from JSON, plus transient extras (email,
 * services, conditions, records, detail) attached afterwards and a selection flag. Parcelable
 * carries everything except the flag between Android components. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.octo.mbcd.consumer.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class Vehicle() : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them, with the plate number before
     * the serial number; reordering either side would shift every later value.
     */
    constructor(parcel: Parcel) : this() {
        consumerVehicleId = parcel.readInt()
        // The !! holds because writeToParcel writes only these non-null String properties.
        vehicleName = parcel.readString()!!
        plateNumber = parcel.readString()!!
        scannedSerialNumber = parcel.readString()!!
        email = parcel.readString()!!
        // Each list is rebuilt as a fresh ArrayList filled by readList, with the item class's
        // loader so its elements can be resolved.
        services = ArrayList<GetVehicleServicesResponseItem>().also {
            parcel.readList(it, GetVehicleServicesResponseItem::class.java.classLoader)
        }
        conditions = ArrayList<HealthItem>().also {
            parcel.readList(it, HealthItem::class.java.classLoader)
        }
        records = ArrayList<VehicleServiceRecordsItem>().also {
            parcel.readList(it, VehicleServiceRecordsItem::class.java.classLoader)
        }
        // May yield null, mirroring a null detail written by writeParcelable.
        detail = parcel.readParcelable(VehicleDetailResponse::class.java.classLoader)
    }

    constructor(
        consumerVehicleId: Int?,
        vehicleName: String?,
        scannedSerialNumber: String?,
        plateNumber: String
    ) : this() {
        // Passing null for the id, name or serial number throws NullPointerException; email stays
        // empty and the lists stay null.
        this.consumerVehicleId = consumerVehicleId!!
        this.vehicleName = vehicleName!!
        this.scannedSerialNumber = scannedSerialNumber!!
        this.plateNumber = plateNumber
    }

    constructor(
        consumerVehicleId: Int?,
        vehicleName: String?,
        scannedSerialNumber: String?,
        plateNumber: String,
        email: String?,
        services: List<GetVehicleServicesResponseItem>,
        conditions: List<HealthItem>,
        records: List<VehicleServiceRecordsItem>,
        detail: VehicleDetailResponse? = null
    ) : this() {
        this.consumerVehicleId = consumerVehicleId!!
        this.vehicleName = vehicleName!!
        this.scannedSerialNumber = scannedSerialNumber!!
        // Unlike the shorter constructor, this one also requires a non-null email.
        this.email = email!!
        this.services = services
        this.conditions = conditions
        this.detail = detail
        this.records = records
        this.plateNumber = plateNumber
    }

    /**
     * UI-only state: transient so Gson skips it, and never parcelled, so it is false again after
     * unparcelling.
     */
    @Transient
    var selected: Boolean = false

    /**
     * These defaults remain when a key is missing, since Gson can create the object through the
     * no-argument constructor.
     */
    @Expose
    @SerializedName(value = "ConsumerVehicleId")
    var consumerVehicleId: Int = 0

    @Expose
    @SerializedName(value = "VehicleName")
    var vehicleName: String = ""

    @Expose
    @SerializedName(value = "ScannedSerialNumber")
    var scannedSerialNumber: String = ""

    @Expose
    @SerializedName(value = "PlateNumber")
    var plateNumber: String = ""

    /**
     * This and the four properties below are transient, so Gson ignores them, yet they still go
     * into the Parcel.
     */
    @Transient
    var email: String = ""

    @Transient
    var services: List<GetVehicleServicesResponseItem>? = null

    @Transient
    var conditions: List<HealthItem>? = null

    @Transient
    var records: List<VehicleServiceRecordsItem>? = null

    @Transient
    var detail: VehicleDetailResponse? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(consumerVehicleId)
        parcel.writeString(vehicleName)
        parcel.writeString(plateNumber)
        parcel.writeString(scannedSerialNumber)
        parcel.writeString(email)
        parcel.writeList(services)
        parcel.writeList(conditions)
        parcel.writeList(records)
        parcel.writeParcelable(detail, flags)
    }

    override fun toString(): String {
        return "Vehicle(consumerVehicleId=$consumerVehicleId, vehicleName='$vehicleName', scannedSerialNumber='$scannedSerialNumber', plateNumber='$plateNumber', email='$email', services=$services, conditions=$conditions, detail=$detail, records=$records)"
    }

    /**
     * Named CREATOR so it compiles to the static CREATOR field Android looks up when unparcelling
     * a Vehicle.
     */
    companion object CREATOR : Parcelable.Creator<Vehicle> {
        override fun createFromParcel(parcel: Parcel): Vehicle {
            return Vehicle(parcel)
        }

        override fun newArray(size: Int): Array<Vehicle?> {
            return arrayOfNulls(size)
        }
    }

}
