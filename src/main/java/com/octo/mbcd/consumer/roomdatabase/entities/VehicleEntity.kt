/*
 * Stores a vehicle as a Room row and joins it with the detail, service and condition rows that
 * share its consumerVehicleId. Writes go from a Vehicle through the secondary constructor. Reads
 * go from Room into CompleteVehicleEntity, whose toVehicle calls toResponse,
 * toGetVehicleServicesResponseItem and toHealthItem on the loaded rows to rebuild a Vehicle. Only
 * the key, name, serial number and plate come back from the vehicle row; dealerId, id and email
 * are not copied into the Vehicle.
 */
package com.octo.mbcd.consumer.roomdatabase.entities

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Relation
import com.octo.mbcd.consumer.model.Vehicle

/**
 * Rows are keyed by consumerVehicleId, so saving the same vehicle again replaces its row; id is a
 * plain column.
 */
@Entity
class VehicleEntity {
    /**
     * Neither constructor sets id, so it stays null unless assigned elsewhere.
     */
    var id: Long? = null

    @PrimaryKey
    @ColumnInfo(name = "consumerVehicleId")
    var consumerVehicleId: Int? = null

    /**
     * Not filled by the Vehicle constructor and not read by toVehicle.
     */
    @ColumnInfo(name = "dealerId")
    var dealerId: Int? = null

    @ColumnInfo(name = "vehicleName")
    var vehicleName: String = ""

    @ColumnInfo(name = "scannedSerialNumber")
    var scannedSerialNumber: String = ""

    @ColumnInfo(name = "email")
    var email: String = ""

    @ColumnInfo(name = "plateNumber")
    var plateNumber: String = ""

    constructor()

    constructor(mVehicle: Vehicle?, receivedEmail: String?) {
        // The !! throws for a null mVehicle, so a vehicle must always be passed.
        consumerVehicleId = mVehicle!!.consumerVehicleId
        vehicleName = mVehicle.vehicleName
        plateNumber = mVehicle.plateNumber
        // A non-null receivedEmail takes priority over the vehicle's own email; only when it is
        // null is mVehicle.email stored.
        if (receivedEmail != null) {
            email = receivedEmail
        } else
            email = mVehicle.email
        scannedSerialNumber = mVehicle.scannedSerialNumber
    }

    override fun toString(): String {
        return "VehicleEntity(id=$id, consumerVehicleId=$consumerVehicleId, dealerId=$dealerId, vehicleName='$vehicleName', scannedSerialNumber='$scannedSerialNumber', email='$email')"
    }

    /**
     * Room read model: the vehicle row, with its detail, services and conditions loaded by
     * matching consumerVehicleId.
     */
    class CompleteVehicleEntity {

        @Embedded
        val vehicle: VehicleEntity?

        @Relation(parentColumn = "consumerVehicleId", entityColumn = "consumerVehicleId")
        val detail: VehicleDetailEntity?

        @Relation(parentColumn = "consumerVehicleId", entityColumn = "consumerVehicleId")
        val services: List<ServiceEntity?>?

        @Relation(parentColumn = "consumerVehicleId", entityColumn = "consumerVehicleId")
        val conditions: List<ConditionEntity?>?

        constructor(vehicle: VehicleEntity?, detail: VehicleDetailEntity?, services: List<ServiceEntity?>?, conditions: List<ConditionEntity?>?) {
            // Room fills all four parts through this constructor; detail is null when no detail
            // row shares the key.
            this.vehicle = vehicle
            this.detail = detail
            this.services = services
            this.conditions = conditions
        }

        fun toVehicle(): Vehicle {
            val mVehicle = Vehicle()
            // With no vehicle row the id becomes -1 and the serial number and plate become empty
            // strings, while vehicleName keeps whatever default Vehicle gives it.
            mVehicle.consumerVehicleId = vehicle?.consumerVehicleId ?: -1
            vehicle?.vehicleName?.let { mVehicle.vehicleName = it }
            mVehicle.scannedSerialNumber = vehicle?.scannedSerialNumber ?: ""
            mVehicle.plateNumber = vehicle?.plateNumber ?: ""
            // Stays null when no detail row was loaded.
            mVehicle.detail = detail?.toResponse()
            // Null service entries are skipped, as null conditions are filtered out first.
            mVehicle.services = services?.mapNotNull { it -> it?.toGetVehicleServicesResponseItem() }
            mVehicle.conditions = conditions?.filterNotNull()?.map { it -> it.toHealthItem() }
            mVehicle.services = this.services?.mapNotNull { it -> it?.toGetVehicleServicesResponseItem() }
            return mVehicle
        }

        /**
         * vehicle and detail are compared with their own equals, which neither entity class
         * overrides, so two separately loaded rows with equal values still compare unequal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CompleteVehicleEntity) return false

            if (vehicle != other.vehicle) return false
            if (detail != other.detail) return false
            if (services != other.services) return false
            if (conditions != other.conditions) return false

            return true
        }

        /**
         * Combines the same four parts with a factor of 31 so that objects equal by equals hash
         * alike; a null part counts as 0.
         */
        override fun hashCode(): Int {
            var result = vehicle?.hashCode() ?: 0
            result = 31 * result + (detail?.hashCode() ?: 0)
            result = 31 * result + (services?.hashCode() ?: 0)
            result = 31 * result + (conditions?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "CompleteVehicleEntity(vehicle=$vehicle, detailEntity=$detail, servicesEntity=$services, conditionEntity=$conditions)"
        }

    }
}
