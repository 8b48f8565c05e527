/*
 * Declares a Room DAO interface with no methods; RoomDataBase exposes no property of this type.
 */
package com.octo.mbcd.consumer.roomdatabase.dao

import androidx.room.Dao

@Dao
interface VehicleHealthDAO
