/*
 * Room DAO for ServiceEntity rows: bulk upsert, full clear, and removal of one vehicle's services
 * by consumerVehicleId.
 */
package com.octo.mbcd.consumer.roomdatabase.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.octo.mbcd.consumer.roomdatabase.entities.ServiceEntity

@Dao
interface ServiceDAO {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(services: List<ServiceEntity>?)

    @Query("DELETE FROM ServiceEntity")
    fun deleteAll()

    /**
     * A null vehicleId deletes nothing, since the comparison with NULL never holds.
     */
    @Query("DELETE FROM ServiceEntity WHERE consumerVehicleId = :vehicleId")
    fun deleteByVehicleId(vehicleId: Int?)
}
