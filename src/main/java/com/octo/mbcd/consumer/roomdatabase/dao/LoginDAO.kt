/*
 * Room DAO over LoginEntity rows, used to insert, update, observe by email, and clear login
 * records, including the session token kept per email.
 */
package com.octo.mbcd.consumer.roomdatabase.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.octo.mbcd.consumer.roomdatabase.entities.LoginEntity

@Dao
interface LoginDAO {

    /**
     * ABORT makes the insert throw if a row with the same key exists, so an existing login has to
     * go through update instead.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(vararg loginEntities: LoginEntity)

    @Query("SELECT * FROM LoginEntity WHERE email = :email")
    fun getLoginByEmail(email: String?): LiveData<LoginEntity?>

    /**
     * Rows are matched by primary key, and the result is the number changed; 0 means no matching
     * row was stored.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(vararg loginEntities: LoginEntity): Int

    /**
     * Returns the most recently inserted row.
     */
    @Query("SELECT * FROM LoginEntity ORDER BY id DESC LIMIT 1")
    fun getLatestLogin(): LiveData<LoginEntity?>

    /**
     * Changes every row with that email; a null email matches no row, because `= NULL` is never
     * true in SQL.
     */
    @Query("UPDATE LoginEntity SET sessionToken = :sessionToken WHERE email = :email")
    fun updateSessionToken(email: String?, sessionToken: String?)

    /**
     * Returns the number of rows deleted.
     */
    @Query("DELETE FROM LoginEntity")
    fun deleteAll(): Int

}
