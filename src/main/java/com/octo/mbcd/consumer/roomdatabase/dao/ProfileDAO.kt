/*
 * Room DAO for ProfileEntity rows looked up by email: insert, whole-row update, observation, and a
 * single-column phone update.
 */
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
     * Throws on a key conflict under ABORT, so an existing profile has to be saved with update.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(vararg profileEntities: ProfileEntity)

    /**
     * Matches rows by primary key and returns how many changed, 0 when the profile was never
     * inserted.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(vararg profileEntities: ProfileEntity): Int

    /**
     * Emits null when no profile exists for that email, and also for a null email, which matches
     * no row.
     */
    @Query("SELECT * FROM ProfileEntity WHERE email=:email")
    fun getProfile(email: String?): LiveData<ProfileEntity?>

    /**
     * Sets the phone number of the profile stored under that email.
     */
    @Query("UPDATE ProfileEntity SET phone = :phoneNumber WHERE email = :email")
    fun updateProfileName(email: String?, phoneNumber: String?)
}
