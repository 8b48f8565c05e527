/*
 * Room DAO for the vehicle selected per email: insert, update, observe, and delete a matching
 * selection.
 */
package com.octo.mbcd.consumer.roomdatabase.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.octo.mbcd.consumer.roomdatabase.entities.SelectedVehicleEntity

@Dao
interface SelectedVehicleDAO {

    /**
     * ABORT makes the insert throw if a selection with the same key exists; use update for later
     * changes.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(dataVehicle: SelectedVehicleEntity)

    /**
     * Returns the number of rows matched by primary key and updated.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(vararg dataVehicle: SelectedVehicleEntity?): Int

    /**
     * Emits null while no selection is stored for that email.
     */
    @Query("SELECT * FROM SelectedVehicleEntity WHERE email=:email")
    fun getSelectedVehicle(email: String): LiveData<SelectedVehicleEntity?>

    /**
     * Removes the selection stored for that email when it holds that vehicle id.
     */
    @Query("DELETE FROM SelectedVehicleEntity WHERE selectedVehicleId = :isSelected AND email = :email")
    fun updateSelectedVehicle(email: String, isSelected: Int)
}
