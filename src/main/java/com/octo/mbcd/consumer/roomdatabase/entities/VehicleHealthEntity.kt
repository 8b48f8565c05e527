package com.octo.mbcd.consumer.roomdatabase.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored health reading of a vehicle; the table is created with the others but no DAO reads
 * or writes it.
 */
@Entity
class VehicleHealthEntity {
    /**
     * Null until Room inserts the row and assigns the generated id.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long? = null
    /**
     * Text columns default to "" so they are never null.
     */
    var healthReadings: String = ""
    var dateTaken: String = ""
    var dateReviewed: String = ""
    var consumerVehicleId: Int? = null
    var plateNumber: String = ""
    var modelName: String = ""
    var image: String = ""
}
