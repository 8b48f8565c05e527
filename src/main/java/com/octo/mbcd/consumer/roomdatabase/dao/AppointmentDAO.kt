/*
 * Room DAO that caches appointments: bulk upsert, observation filtered by email, and a full clear.
 */
package com.octo.mbcd.consumer.roomdatabase.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.octo.mbcd.consumer.roomdatabase.entities.AppointmentEntity

@Dao
interface AppointmentDAO {
    /**
     * REPLACE deletes and reinserts any row whose key matches, so saving a fresh list overwrites
     * the stored copies.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(appointments: List<AppointmentEntity>?)

    /**
     * Returns only the appointments stored for the given email.
     */
    @Query("SELECT * FROM AppointmentEntity WHERE email = :email")
    fun getAppointments(email: String?) : LiveData<List<AppointmentEntity?>?>

    /**
     * Removes the appointments of every email, not only one user's.
     */
    @Query("DELETE FROM AppointmentEntity")
    fun deleteAll()
}
