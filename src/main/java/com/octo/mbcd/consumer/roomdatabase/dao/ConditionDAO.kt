/*
 * Room DAO that writes ConditionEntity rows in bulk, replacing those with conflicting keys, and
 * clears the whole table; it offers no read query.
 */
package com.octo.mbcd.consumer.roomdatabase.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.octo.mbcd.consumer.roomdatabase.entities.ConditionEntity

@Dao
interface ConditionDAO {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(services: List<ConditionEntity>)

    @Query("DELETE FROM ConditionEntity")
    fun deleteAll()
}
