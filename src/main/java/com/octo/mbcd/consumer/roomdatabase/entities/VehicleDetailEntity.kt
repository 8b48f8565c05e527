/*
 * Stores one vehicle's detail as a Room row and converts it to and from VehicleDetailResponse. The
 * secondary constructor copies a response and an optional email into the columns, and toResponse
 * builds a new response from them. The email column is saved but is not part of the response that
 * toResponse builds. CompleteVehicleEntity loads this row by matching consumerVehicleId.
 */
package com.octo.mbcd.consumer.roomdatabase.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.octo.mbcd.consumer.model.VehicleDetailResponse

@Entity
class VehicleDetailEntity {
    /**
     * Key shared with VehicleEntity and the child rows, so a detail row is found through the
     * vehicle it belongs to.
     */
    @PrimaryKey
    var consumerVehicleId: Int? = null

    @ColumnInfo(name = "vehicleName")
    var vehicleName: String = ""
    @ColumnInfo(name = "email")
    var email: String = ""

    @ColumnInfo(name = "vin")
    var vin: String = ""

    @ColumnInfo(name = "plateNumber")
    var plateNumber: String = ""

    @ColumnInfo(name = "image")
    var image: String = ""

    @ColumnInfo(name = "dateLastHealth")
    var dateLastHealth: String = ""

    @ColumnInfo(name = "dateLastHealthReviewed")
    var dateLastHealthReviewed: String = ""

    @ColumnInfo(name = "lastOdo")
    var lastOdo: String = ""

    @ColumnInfo(name = "lastFuel")
    var lastFuel: String = ""

    @ColumnInfo(name = "healthCheckRequired")
    var healthCheckRequired: Boolean = false

    @ColumnInfo(name = "vehicleHealthStatusId")
    var vehicleHealthStatusId: Int = 0

    @ColumnInfo(name = "odometerForDisplay")
    var odometerForDisplay: String = ""

    @ColumnInfo(name = "batteryForDisplay")
    var batteryForDisplay: String = ""

    @ColumnInfo(name = "model")
    var model: String = ""

    /**
     * Leaves every column at its default: empty strings, false, 0 and a null key.
     */
    constructor()

    // Creates the entity from a VehicleDetailResponse
    constructor(detailResponse: VehicleDetailResponse?, mEmail: String?) {
        // The !! throws a NullPointerException for a null detailResponse, so callers must pass a
        // response even though the type allows null.
        consumerVehicleId = detailResponse!!.consumerVehicleId
        vehicleName = detailResponse.vehicleName
        vin = detailResponse.vin
        plateNumber = detailResponse.plateNumber
        image = detailResponse.image
        dateLastHealth = detailResponse.dateLastHealth
        dateLastHealthReviewed = detailResponse.dateLastHealthReviewed
        // lastOdo and lastFuel become an empty string when the response holds null, so the stored
        // columns never hold null.
        lastOdo = detailResponse.lastOdo ?: ""
        lastFuel = detailResponse.lastFuel ?: ""
        healthCheckRequired = detailResponse.healthCheckRequired
        vehicleHealthStatusId = detailResponse.vehicleHealthStatusId
        odometerForDisplay = detailResponse.odometerForDisplay
        model = detailResponse.model
        batteryForDisplay = detailResponse.batteryForDisplay
        // A null mEmail leaves email at its empty default instead of overwriting it.
        mEmail?.let {
            email = it
        }
    }

    /**
     * Copies each stored column back except email, so a response saved and read again keeps the
     * same values for the fields the constructor copied.
     */
    fun toResponse(): VehicleDetailResponse {
        return VehicleDetailResponse(
            consumerVehicleId = consumerVehicleId,
            vehicleName = vehicleName,
            vin = vin,
            model = model,
            plateNumber = plateNumber,
            image = image,
            dateLastHealth = dateLastHealth,
            dateLastHealthReviewed = dateLastHealthReviewed,
            lastOdo = lastOdo,
            lastFuel = lastFuel,
            healthCheckRequired = healthCheckRequired,
            vehicleHealthStatusId = vehicleHealthStatusId,
            odometerForDisplay = odometerForDisplay,
            batteryForDisplay = batteryForDisplay
        )
    }

    override fun toString(): String {
        return "VehicleDetailEntity( consumerVehicleId=$consumerVehicleId, vehicleName='$vehicleName', vin='$vin', plateNumber='$plateNumber', image='$image', dateLastHealth='$dateLastHealth', dateLastHealthReviewed='$dateLastHealthReviewed', lastOdo='$lastOdo', lastFuel='$lastFuel', healthCheckRequired=$healthCheckRequired, vehicleHealthStatusId=$vehicleHealthStatusId, odometerForDisplay='$odometerForDisplay', batteryForDisplay='$batteryForDisplay')"
    }
}
