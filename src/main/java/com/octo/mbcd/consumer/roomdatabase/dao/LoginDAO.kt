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
     * Inserting a row whose key already exists throws instead of overwriting.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(vararg loginEntities: LoginEntity)

    @Query("SELECT * FROM LoginEntity WHERE id=:id")
    fun getLogin(id: String): LiveData<LoginEntity>

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(vararg loginEntities: LoginEntity): Int

    /**
     * Returns one row from the table regardless of id; which one is not defined if several exist.
     */
    @Query("SELECT * FROM LoginEntity")
    fun getCurrentLogin(): LiveData<LoginEntity>

    /**
     * Runs synchronously, so it must not be called on the main thread.
     */
    @Query("SELECT COUNT(*) FROM LoginEntity")
    fun getLoginCount(): Int

    @Query("UPDATE LoginEntity SET password = :password WHERE id =:id")
    fun updateCredentials(id: String, password: String)

}
