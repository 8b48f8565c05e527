/*
 * Room DAO for rows of email, password and biometricEncryption values in AccountBiometricEntity,
 * looked up, replaced and deleted by email.
 */
package com.octo.mbcd.consumer.roomdatabase.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.octo.mbcd.consumer.roomdatabase.entities.AccountBiometricEntity

@Dao
interface AccountBiometricDAO {
    @Insert
    fun insert(vararg args: AccountBiometricEntity?)

    /**
     * A single-entity LiveData delivers only the first row returned when several exist.
     */
    @Query("SELECT * FROM AccountBiometricEntity")
    fun getAccountBiometric(): LiveData<AccountBiometricEntity>

    @Query("SELECT * FROM AccountBiometricEntity WHERE email=:userID")
    fun getBiometricByUserId(userID: String): LiveData<AccountBiometricEntity?>

    /**
     * Runs synchronously; the database builder does not allow main-thread queries, so callers must
     * use a background thread.
     */
    @Query("DELETE FROM AccountBiometricEntity WHERE email = :userID")
    fun deleteByUserId(userID: String)

    /**
     * Updates the row stored for that email; if no such row exists, nothing changes.
     */
    @Query("UPDATE AccountBiometricEntity SET email = :email, password = :password, biometricEncryption = :biometricEncrypt WHERE email = :email")
    fun saveCredentials(email :String?,password:String?,biometricEncrypt:String? )

}
