package com.octo.mbcd.consumer.roomdatabase.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.octo.mbcd.consumer.roomdatabase.entities.ProfileEntity

@Dao
interface ProfileDAO {

    /**
     * Inserting a duplicate key throws; callers that may repeat should use update.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(vararg profileEntities: ProfileEntity)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(vararg profileEntities: ProfileEntity): Int

    /**
     * Matches on the current column rather than an email column.
     */
    @Query("SELECT * FROM ProfileEntity WHERE current=:email")
    fun getProfile(email: String): LiveData<ProfileEntity>

    /**
     * No WHERE clause, so every profile row gets these names.
     */
    @Query("UPDATE ProfileEntity SET first_name = :firstName,last_name = :lastName")
    fun updateProfileName(firstName: String?, lastName: String?)
}
