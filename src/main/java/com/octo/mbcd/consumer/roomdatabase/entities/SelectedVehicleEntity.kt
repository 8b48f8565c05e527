/*
 * Room row that maps a key string to a selected vehicle id. The key property vin is stored in a
 * column named email, and vehicleId is stored in selectedVehicleId with a database default of -1.
 */
package com.octo.mbcd.consumer.roomdatabase.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class SelectedVehicleEntity {
    @PrimaryKey
    @ColumnInfo(name = "email")
    var vin: String = ""
    @ColumnInfo(name = "selectedVehicleId", defaultValue = "-1")
    var vehicleId: Int = -1

    constructor() {}
    /**
     * Both arguments must be non-null, or construction throws.
     */
    constructor(vin: String?, vehicleId: Int?) {
        this.vin = vin!!
        this.vehicleId = vehicleId!!
    }
}
