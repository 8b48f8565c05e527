/*
 * Defines the app's Room database at schema version 25 over ten entity tables and hands out its
 * DAOs through one process-wide instance. getDatabase builds that instance lazily with
 * double-checked locking on the companion object and passes the application context, so no
 * Activity is held. An upgrade from 24 runs Migration24To25, which adds two nullable text columns.
 * Any other version gap has no migration, so fallbackToDestructiveMigration makes Room drop and
 * recreate every table, losing the cached data.
 */
package com.octo.mbcd.consumer.roomdatabase

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.octo.mbcd.consumer.roomdatabase.dao.AccountBiometricDAO
import com.octo.mbcd.consumer.roomdatabase.dao.AppointmentDAO
import com.octo.mbcd.consumer.roomdatabase.dao.ConditionDAO
import com.octo.mbcd.consumer.roomdatabase.dao.LoginDAO
import com.octo.mbcd.consumer.roomdatabase.dao.ProfileDAO
import com.octo.mbcd.consumer.roomdatabase.dao.SelectedVehicleDAO
import com.octo.mbcd.consumer.roomdatabase.dao.ServiceDAO
import com.octo.mbcd.consumer.roomdatabase.dao.VehicleDAO
import com.octo.mbcd.consumer.roomdatabase.dao.VehicleDetailDAO
import com.octo.mbcd.consumer.roomdatabase.entities.AccountBiometricEntity
import com.octo.mbcd.consumer.roomdatabase.entities.AppointmentEntity
import com.octo.mbcd.consumer.roomdatabase.entities.ConditionEntity
import com.octo.mbcd.consumer.roomdatabase.entities.LoginEntity
import com.octo.mbcd.consumer.roomdatabase.entities.ProfileEntity
import com.octo.mbcd.consumer.roomdatabase.entities.SelectedVehicleEntity
import com.octo.mbcd.consumer.roomdatabase.entities.ServiceEntity
import com.octo.mbcd.consumer.roomdatabase.entities.VehicleDetailEntity
import com.octo.mbcd.consumer.roomdatabase.entities.VehicleEntity
import com.octo.mbcd.consumer.roomdatabase.entities.VehicleHealthEntity

@Database(
    entities = [SelectedVehicleEntity::class, VehicleEntity::class,
        VehicleDetailEntity::class, VehicleHealthEntity::class,
        ProfileEntity::class, ServiceEntity::class,
        LoginEntity::class, ConditionEntity::class,
        AccountBiometricEntity::class,AppointmentEntity::class], version = 25
)
/**
 * Room supplies the implementations of these abstract DAO properties when it builds the database.
 */
abstract class RoomDataBase : RoomDatabase() {
    abstract val selectedVehicleDAO: SelectedVehicleDAO
    abstract val vehicleDAO: VehicleDAO
    abstract val profileDAO: ProfileDAO
    abstract val vehicleDetailDAO: VehicleDetailDAO
    abstract val serviceDAO: ServiceDAO
    abstract val loginDAO: LoginDAO
    abstract val conditionDAO: ConditionDAO
    abstract val accountBiometricDAO: AccountBiometricDAO
    abstract val appointmentDAO: AppointmentDAO

    companion object {
        @Volatile
        private var instance: RoomDataBase? = null
        fun getDatabase(context: Context): RoomDataBase {
            // Fast path that skips locking once the database has been built.
            instance?.let { return instance!! }
            synchronized(this) {
                // The instance is rechecked inside the lock, so concurrent first calls share
                // the single database built by the first of them.
                instance?.let { return it }
                instance = Room.databaseBuilder(
                    context.applicationContext,
                    RoomDataBase::class.java,
                    "com.octo.mbcd.consumer" + RoomDataBase::class.java.simpleName
                ).addMigrations(Migration24To25()).fallbackToDestructiveMigration()
                    .build()
                return instance!!
            }
        }

        /**
         * Runs only on devices whose stored schema is at version 24. Both added columns are
         * nullable TEXT, so existing rows read null. The names must match ServiceEntity's fields,
         * or Room's schema check fails after the migration.
         */
        internal class Migration24To25 : Migration(24, 25) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `ServiceEntity` ADD COLUMN `milesToNextServiceForDisplay` TEXT");
                database.execSQL("ALTER TABLE `ServiceEntity` ADD COLUMN `milesIntervalForDisplay` TEXT");
            }
        }
    }
}
