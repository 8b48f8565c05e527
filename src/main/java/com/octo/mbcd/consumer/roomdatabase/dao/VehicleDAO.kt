/*
 * Room DAO for VehicleEntity rows: bulk upsert, observation of each email's vehicles together with
 * their related rows, and deletion of all rows or of one vehicle.
 */
package com.octo.mbcd.consumer.roomdatabase.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.octo.mbcd.consumer.roomdatabase.entities.VehicleEntity

@Dao
interface VehicleDAO {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vehicle: List<VehicleEntity>?)

    @Transaction
    @Query("SELECT * FROM VehicleEntity WHERE email = :email")
    fun getVehicles(email: String?):LiveData<List<VehicleEntity.CompleteVehicleEntity?>?>

    /**
     * Clears the vehicles of every email.
     */
    @Query("DELETE FROM VehicleEntity")
    fun deleteAll()

    @Query("DELETE FROM VehicleEntity WHERE consumerVehicleId = :vehicleId")
    fun deleteByVehicleId(vehicleId: Int?)
}
