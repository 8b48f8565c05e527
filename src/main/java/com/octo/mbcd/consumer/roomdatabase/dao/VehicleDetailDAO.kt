/*
 * Room DAO for VehicleDetailEntity rows keyed by consumerVehicleId: upsert one detail, observe it,
 * and delete one vehicle's details or all of them.
 */
package com.octo.mbcd.consumer.roomdatabase.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.octo.mbcd.consumer.roomdatabase.entities.VehicleDetailEntity

@Dao
interface VehicleDetailDAO {

    /**
     * REPLACE overwrites a stored detail with the same key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vehicle: VehicleDetailEntity)

    /**
     * Emits null while no detail is stored for that id, and for a null id.
     */
    @Query("SELECT * FROM VehicleDetailEntity WHERE consumerVehicleId=:vehicleId")
    fun getVehicleDetail(vehicleId: Int?)  : LiveData<VehicleDetailEntity?>

    @Query("DELETE FROM VehicleDetailEntity")
    fun deleteAll()

    @Query("DELETE FROM VehicleDetailEntity WHERE consumerVehicleId = :vehicleId")
    fun deleteByVehicleId(vehicleId: Int?)
}
