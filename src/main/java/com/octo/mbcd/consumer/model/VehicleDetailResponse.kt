/*
 * Holds one vehicle's details, filled from JSON by Gson through the @SerializedName keys and
 * passed between Android components as a Parcelable. The parcel form is a fixed sequence of
 * values: writeToParcel emits it and the Parcel constructor reads it back in the same order, so a
 * change to one must be mirrored in the other. The CREATOR companion connects the two for the
 * platform. Fields outside that sequence, such as image, odometerReading, scannedSerialNumber and
 * the edit and read-only flags, come back with their declared defaults after a round trip.
 */
package com.octo.mbcd.consumer.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The empty primary constructor leaves every field at its declared default, and both secondary
 * constructors start from it, so Gson can create instances through it.
 */
class VehicleDetailResponse() : Parcelable {

    /**
     * Each nullable argument is asserted with !!, so null for any of them throws
     * NullPointerException. Fields that are not parameters, such as make, makeId and year, keep
     * their defaults.
     */
    constructor(consumerVehicleId: Int?,
                vehicleName: String?
                , vin: String?
                , plateNumber: String?
                , image: String?
                , dateLastHealth: String?
                , dateLastHealthReviewed: String?
                , lastOdo: String?
                , lastFuel: String?
                , healthCheckRequired: Boolean
                , vehicleHealthStatusId: Int
                , odometerForDisplay: String
                , batteryForDisplay: String
                , model: String) : this() {
        this.consumerVehicleId = consumerVehicleId!!
        this.vehicleName = vehicleName!!
        this.vin = vin!!
        this.plateNumber = plateNumber!!
        this.image = image!!
        this.dateLastHealth = dateLastHealth!!
        this.dateLastHealthReviewed = dateLastHealthReviewed!!
        this.lastOdo = lastOdo!!
        this.lastFuel = lastFuel!!
        this.healthCheckRequired = healthCheckRequired
        this.vehicleHealthStatusId = vehicleHealthStatusId
        this.odometerForDisplay = odometerForDisplay
        this.batteryForDisplay = batteryForDisplay
        this.model = model
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; one read out of step shifts
     * every later value into the wrong field. Each readString()!! throws if the parcel holds a
     * null string at that position.
     */
    constructor(parcel: Parcel) : this() {
        consumerVehicleId = parcel.readInt()
        vehicleName = parcel.readString()!!
        vin = parcel.readString()!!
        plateNumber = parcel.readString()!!
        dateLastHealth = parcel.readString()!!
        dateLastHealthReviewed = parcel.readString()!!
        lastOdo = parcel.readString()!!
        lastFuel = parcel.readString()!!
        // The boolean travels as a byte, 1 for true and 0 for false, and any non-zero byte reads
        // as true.
        healthCheckRequired = parcel.readByte() != 0.toByte()
        vehicleHealthStatusId = parcel.readInt()
        makeId = parcel.readInt()
        make = parcel.readString()!!
        modelId = parcel.readInt()
        model = parcel.readString()!!
        this.year = parcel.readInt()
        colour = parcel.readString()!!
        nickName = parcel.readString()!!
        odometerForDisplay = parcel.readString()!!
        batteryForDisplay = parcel.readString()!!
        // writeToParcel writes the model a second time at the end
        model = parcel.readString()!!

    }

    @Expose
    @SerializedName(value = "AllowFullDiagnostics")
    var allowFullDiagnostics = false

    @Expose
    @SerializedName(value = "DiagnosticsOdometerEnabled")
    var diagnosticsOdometerEnabled = false

    @Expose
    @SerializedName(value = "DiagnoticsState")
    var diagnoticsState: Int? = null

    @Expose
    @SerializedName(value = "EnableOdometerEdit")
    var enableOdometerEdit = false

    @Expose
    @SerializedName(value = "EnableVINEdit")
    var enableVINEdit = false


    @Expose
    @SerializedName(value = "VehicleName")
    var vehicleName: String = ""

    @Expose
    @SerializedName(value = "VIN")
    var vin: String = ""

    @Expose
    @SerializedName(value = "PlateNumber")
    var plateNumber: String = ""

    @Expose
    @SerializedName(value = "Image")
    var image: String = ""

    @Expose
    @SerializedName(value = "DateLastHealth")
    var dateLastHealth: String = ""

    @Expose
    @SerializedName(value = "DateLastHealthReviewed")
    var dateLastHealthReviewed: String = ""

    @Expose
    @SerializedName(value = "LastOdo")
    var lastOdo: String = ""

    @Expose
    @SerializedName(value = "LastFuel")
    var lastFuel: String = ""

    /**
     * Because the object starts from the no-arg constructor, -1 stays here when the JSON has no
     * MakeId key; modelId and year work the same way.
     */
    @Expose
    @SerializedName(value = "MakeId")
    var makeId: Int = -1

    @Expose
    @SerializedName(value = "Make")
    var make: String = ""

    @Expose
    @SerializedName(value = "ModelId")
    var modelId: Int = -1

    @Expose
    @SerializedName(value = "Model")
    var model: String = ""

    @Expose
    @SerializedName(value = "Year")
    var year: Int = -1

    @Expose
    @SerializedName(value = "Colour")
    var colour: String = ""

    @Expose
    @SerializedName(value = "Nickname")
    var nickName: String = ""

    @Expose
    @SerializedName(value = "OdometerReading")
    var odometerReading: String = ""

    @Expose
    @SerializedName(value = "ScannedSerialNumber")
    var scannedSerialNumber: String = ""

    @Transient
    var consumerVehicleId: Int? = -1

    @Transient
    var lastBatteryVoltage: String = ""


    @Expose
    @SerializedName(value = "HealthCheckRequired")
    var healthCheckRequired: Boolean = false

    @Expose
    @SerializedName(value = "VehicleHealthStatusId")
    var vehicleHealthStatusId: Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Throws NullPointerException when consumerVehicleId is null, because the parcel form has
        // no null marker for it.
        parcel.writeInt(consumerVehicleId!!)
        parcel.writeString(vehicleName)
        parcel.writeString(vin)
        parcel.writeString(plateNumber)
        parcel.writeString(dateLastHealth)
        parcel.writeString(dateLastHealthReviewed)
        parcel.writeString(lastOdo)
        parcel.writeString(lastFuel)
        parcel.writeByte(if (healthCheckRequired) 1 else 0)
        parcel.writeInt(vehicleHealthStatusId)
        parcel.writeInt(makeId)
        parcel.writeString(make)
        parcel.writeInt(modelId)
        parcel.writeString(model)
        parcel.writeInt(year)
        parcel.writeString(colour)
        parcel.writeString(nickName)
        parcel.writeString(odometerForDisplay)
        parcel.writeString(batteryForDisplay)
        // The reader assigns model from this last slot, overwriting the copy read after modelId;
        // both slots hold the same value.
        parcel.writeString(model)
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Includes fields that are not parceled, such as image and the flags, so the text can differ
     * before and after a parcel round trip.
     */
    override fun toString(): String {
        return "VehicleDetailResponse(vehicleName='$vehicleName', vin='$vin', plateNumber='$plateNumber', " +
                "image='$image', dateLastHealth='$dateLastHealth', dateLastHealthReviewed='$dateLastHealthReviewed', " +
                "lastOdo='$lastOdo', lastFuel='$lastFuel', healthCheckRequired=$healthCheckRequired, " +
                "vehicleHealthStatusId=$vehicleHealthStatusId, makeId=$makeId, make='$make', " +
                "modelId=$modelId, model='$model', year=$year, colour='$colour', nickName='$nickName', " +
                "odometerReading='$odometerReading', scannedSerialNumber='$scannedSerialNumber', " +
                "enableOdometerEdit=$enableOdometerEdit, diagnosticsOdometerEnabled=$diagnosticsOdometerEnabled, " +
                "enableVINEdit=$enableVINEdit, showMakeReadOnly=$showMakeReadOnly, " +
                "showModelReadOnly=$showModelReadOnly, showYearReadOnly=$showYearReadOnly, " +
                "diagnoticsState=$diagnoticsState, consumerVehicleId=$consumerVehicleId, " +
                "lastBatteryVoltage='$lastBatteryVoltage', odometerForDisplay='$odometerForDisplay', batteryForDisplay='$batteryForDisplay')"
    }

    @Expose
    @SerializedName(value = "ShowMakeReadOnly")
    var showMakeReadOnly = false

    @Expose
    @SerializedName(value = "ShowModelReadOnly")
    var showModelReadOnly = false

    @Expose
    @SerializedName(value = "ShowYearReadOnly")
    var showYearReadOnly = false

    /**
     * Transient, so Gson ignores it, and not parceled, so it reads false after unparceling.
     */
    @Transient
    var isCacheData: Boolean = false
    
    @Expose
    @SerializedName(value = "OdometerForDisplay")
    var odometerForDisplay: String = ""
    
    @Expose
    @SerializedName(value = "BatteryForDisplay")
    var batteryForDisplay: String = ""

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that the platform
     * looks up to rebuild instances from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<VehicleDetailResponse> {
        override fun createFromParcel(parcel: Parcel): VehicleDetailResponse {
            return VehicleDetailResponse(parcel)
        }

        override fun newArray(size: Int): Array<VehicleDetailResponse?> {
            return arrayOfNulls(size)
        }
    }
}
