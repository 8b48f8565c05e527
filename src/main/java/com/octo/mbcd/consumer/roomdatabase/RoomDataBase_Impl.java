/*
 * Implements the app's Room database over ten SQLite tables for login, vehicle, vehicle detail,
 * vehicle health, selected vehicle, biometric account, profile, appointment, condition and service
 * rows. createOpenHelper hands RoomOpenHelper a delegate that creates, drops, validates and opens
 * the schema at version 25, and RoomOpenHelper calls those hooks as the file is created, upgraded
 * and opened. Nine DAO getters each build one implementation on first use, passing this database
 * to it. createInvalidationTracker registers the same ten table names so changes to them can be
 * tracked. clearAllTables empties every table in one transaction and then compacts the file.
 */
package com.octo.mbcd.consumer.roomdatabase;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.dao.AccountBiometricDaoImpl;
import app.dao.AppointmentDaoImpl;
import app.dao.ConditionDaoImpl;
import app.dao.LoginDaoImpl;
import app.dao.ProfileDaoImpl;
import app.dao.SelectedVehicleDaoImpl;
import app.dao.ServiceDaoImpl;
import app.dao.VehicleDaoImpl;
import app.dao.VehicleDetailDaoImpl;
import app.dao.VehicleHealthDaoImpl;

import com.octo.mbcd.consumer.roomdatabase.dao.AccountBiometricDAO;
import com.octo.mbcd.consumer.roomdatabase.dao.AppointmentDAO;
import com.octo.mbcd.consumer.roomdatabase.dao.ConditionDAO;
import com.octo.mbcd.consumer.roomdatabase.dao.LoginDAO;
import com.octo.mbcd.consumer.roomdatabase.dao.ProfileDAO;
import com.octo.mbcd.consumer.roomdatabase.dao.SelectedVehicleDAO;
import com.octo.mbcd.consumer.roomdatabase.dao.ServiceDAO;
import com.octo.mbcd.consumer.roomdatabase.dao.VehicleDAO;
import com.octo.mbcd.consumer.roomdatabase.dao.VehicleDetailDAO;
import com.octo.mbcd.consumer.roomdatabase.dao.VehicleHealthDAO;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fills in the hooks RoomDataBase requires. Each DAO field below starts null and is written at
 * most once, while holding the lock on this instance.
 */
public final class RoomDataBase_Impl extends RoomDataBase {
  /**
   * Volatile so that a thread reading without the lock sees either null or a fully constructed
   * DAO, never a partly built one.
   */
  private volatile LoginDAO _loginDAO;

  private volatile VehicleDAO _vehicleDAO;

  /**
   * Like every DAO field here, this stays null until its getter first runs and is then reused for
   * the life of the database object.
   */
  private volatile VehicleDetailDAO _vehicleDetailDAO;

  private volatile SelectedVehicleDAO _selectedVehicleDAO;

  private volatile AccountBiometricDAO _accountBiometricDAO;

  private volatile ProfileDAO _profileDAO;

  private volatile AppointmentDAO _appointmentDAO;

  private volatile ServiceDAO _serviceDAO;

  private volatile ConditionDAO _conditionDAO;

  /**
   * Uses double-checked locking. The first check skips the lock once the DAO exists. The second
   * check, inside synchronized(this), stops two threads that both saw null from each building an
   * instance, so every caller gets the same object.
   */
  @Override
  public AccountBiometricDAO getAccountBiometricDAO() {
    if (_accountBiometricDAO != null) {
      // Fast path. Nothing in this class sets the field back to null, so once it is set no lock is
      // needed.
      return _accountBiometricDAO;
    } else {
      synchronized(this) {
        // Checked again under the lock because another thread may have assigned the field between
        // the unlocked read and entering the monitor.
        if(_accountBiometricDAO == null) {
          // Passes this database to the constructor, so each DAO built here refers to the same
          // database instance.
          _accountBiometricDAO = new AccountBiometricDaoImpl(this);
        }
        // The return sits inside the lock, so it yields either the instance just written or the
        // one another thread published first.
        return _accountBiometricDAO;
      }
    }
  }

  /**
   * Same lazy, locked construction as getAccountBiometricDAO. Every getter locks on this same
   * object, so building one DAO briefly blocks a thread first asking for a different one.
   */
  @Override
  public AppointmentDAO getAppointmentDAO() {
    if (_appointmentDAO != null) {
      return _appointmentDAO;
    } else {
      synchronized(this) {
        if(_appointmentDAO == null) {
          _appointmentDAO = new AppointmentDaoImpl(this);
        }
        return _appointmentDAO;
      }
    }
  }

  /**
   * Returns the single ConditionDaoImpl. It is built on the first call, and later calls return the
   * cached field without locking.
   */
  @Override
  public ConditionDAO getConditionDAO() {
    if (_conditionDAO != null) {
      return _conditionDAO;
    } else {
      synchronized(this) {
        if(_conditionDAO == null) {
          _conditionDAO = new ConditionDaoImpl(this);
        }
        return _conditionDAO;
      }
    }
  }

  /**
   * Returns the single LoginDaoImpl, created on first call under the shared lock and cached in the
   * volatile field.
   */
  @Override
  public LoginDAO getLoginDAO() {
    if (_loginDAO != null) {
      return _loginDAO;
    } else {
      synchronized(this) {
        if(_loginDAO == null) {
          _loginDAO = new LoginDaoImpl(this);
        }
        return _loginDAO;
      }
    }
  }

  /**
   * Returns the single ProfileDaoImpl. The null check, lock and recheck follow the same order as
   * the other getters.
   */
  @Override
  public ProfileDAO getProfileDAO() {
    if (_profileDAO != null) {
      return _profileDAO;
    } else {
      synchronized(this) {
        if(_profileDAO == null) {
          _profileDAO = new ProfileDaoImpl(this);
        }
        return _profileDAO;
      }
    }
  }

  /**
   * Returns the single SelectedVehicleDaoImpl, constructed once even if several threads call this
   * at the same time.
   */
  @Override
  public SelectedVehicleDAO getSelectedVehicleDAO() {
    if (_selectedVehicleDAO != null) {
      return _selectedVehicleDAO;
    } else {
      synchronized(this) {
        if(_selectedVehicleDAO == null) {
          _selectedVehicleDAO = new SelectedVehicleDaoImpl(this);
        }
        return _selectedVehicleDAO;
      }
    }
  }

  /**
   * Returns the single ServiceDaoImpl, built lazily on first call and cached in the volatile
   * field.
   */
  @Override
  public ServiceDAO getServiceDAO() {
    if (_serviceDAO != null) {
      return _serviceDAO;
    } else {
      synchronized(this) {
        if(_serviceDAO == null) {
          _serviceDAO = new ServiceDaoImpl(this);
        }
        return _serviceDAO;
      }
    }
  }

  /**
   * Returns the single VehicleDaoImpl. Concurrent first callers serialize on this object, and all
   * receive the instance the winner created.
   */
  @Override
  public VehicleDAO getVehicleDAO() {
    if (_vehicleDAO != null) {
      return _vehicleDAO;
    } else {
      synchronized(this) {
        if(_vehicleDAO == null) {
          _vehicleDAO = new VehicleDaoImpl(this);
        }
        return _vehicleDAO;
      }
    }
  }

  /**
   * Returns the single VehicleDetailDaoImpl, built on first use and cached like the other DAO
   * fields.
   */
  @Override
  public VehicleDetailDAO getVehicleDetailDAO() {
    if (_vehicleDetailDAO != null) {
      return _vehicleDetailDAO;
    } else {
      synchronized(this) {
        if(_vehicleDetailDAO == null) {
          _vehicleDetailDAO = new VehicleDetailDaoImpl(this);
        }
        return _vehicleDetailDAO;
      }
    }
  }

  /**
   * Both maps are empty: no table is shadowed by another and no view depends on tables, so the
   * tracker watches only the ten listed names. A table left out of this list would not be tracked,
   * so a new entity table needs its name here as well as in createAllTables and dropAllTables.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Initial capacity 0 because nothing is ever put into either map.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "LoginEntity","VehicleEntity","VehicleDetailEntity","VehicleHealthEntity","SelectedVehicleEntity","AccountBiometricEntity","ProfileEntity","AppointmentEntity","ConditionEntity","ServiceEntity");
  }

  /**
   * Builds the open helper in two layers. A RoomOpenHelper carries the schema hooks and hashes,
   * and the helper from the configured factory takes it as its callback. Every create, upgrade and
   * open of the named file then passes through the hooks below.
   */
  @NonNull
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration configuration) {
    // 25 is the schema version. When the file on disk has another version, RoomOpenHelper looks
    // for migrations in the configuration, and if none apply it may drop and recreate the tables
    // when the configuration allows destructive fallback.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(25) {
      // Runs for a new file. IF NOT EXISTS leaves any table already present untouched. Column
      // types, NOT NULL flags, keys and defaults here must match the maps in onValidateSchema
      // exactly, because validation compares the on-disk tables against those maps.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase _db) {
        // id has AUTOINCREMENT and no NOT NULL, so SQLite assigns it when a row is inserted
        // without one. Every other column is NOT NULL, so an insert that leaves any of them null
        // fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LoginEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `success` INTEGER NOT NULL, `sessionToken` TEXT NOT NULL, `sessionTokenValidSeconds` REAL NOT NULL, `customerId` INTEGER NOT NULL, `consumerId` INTEGER NOT NULL, `isVehicleScanned` INTEGER NOT NULL, `email` TEXT NOT NULL, `selectedVehicleId` INTEGER NOT NULL, `dealerId` INTEGER NOT NULL, `termsOfUseCheck` INTEGER NOT NULL, `biometricEncryption` TEXT NOT NULL, `password` TEXT NOT NULL, `isEnabledDoInBackground` INTEGER NOT NULL, `enableDiagnosticsDebug` INTEGER NOT NULL)");
        // Keyed on consumerVehicleId, not id. Here id is an ordinary nullable column, so two rows
        // may share an id but not a consumerVehicleId.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VehicleEntity` (`id` INTEGER, `consumerVehicleId` INTEGER, `dealerId` INTEGER, `vehicleName` TEXT NOT NULL, `scannedSerialNumber` TEXT NOT NULL, `email` TEXT NOT NULL, `plateNumber` TEXT NOT NULL, PRIMARY KEY(`consumerVehicleId`))");
        // Uses the same key column name as VehicleEntity, but no foreign key links the two, so a
        // detail row can exist without a matching vehicle row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VehicleDetailEntity` (`consumerVehicleId` INTEGER, `vehicleName` TEXT NOT NULL, `email` TEXT NOT NULL, `vin` TEXT NOT NULL, `plateNumber` TEXT NOT NULL, `image` TEXT NOT NULL, `dateLastHealth` TEXT NOT NULL, `dateLastHealthReviewed` TEXT NOT NULL, `lastOdo` TEXT NOT NULL, `lastFuel` TEXT NOT NULL, `healthCheckRequired` INTEGER NOT NULL, `vehicleHealthStatusId` INTEGER NOT NULL, `odometerForDisplay` TEXT NOT NULL, `batteryForDisplay` TEXT NOT NULL, `model` TEXT NOT NULL, PRIMARY KEY(`consumerVehicleId`))");
        // The key is the generated id, not consumerVehicleId, so many health rows may hold the
        // same consumerVehicleId.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VehicleHealthEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `healthReadings` TEXT NOT NULL, `dateTaken` TEXT NOT NULL, `dateReviewed` TEXT NOT NULL, `consumerVehicleId` INTEGER, `plateNumber` TEXT NOT NULL, `modelName` TEXT NOT NULL, `image` TEXT NOT NULL)");
        // One row per email. selectedVehicleId becomes -1 when an insert omits it, and the
        // validation map carries the same default as the text "-1".
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SelectedVehicleEntity` (`email` TEXT NOT NULL, `selectedVehicleId` INTEGER NOT NULL DEFAULT -1, PRIMARY KEY(`email`))");
        // Rows are keyed by a generated id rather than by email, so the schema allows several rows
        // for one email.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AccountBiometricEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `email` TEXT NOT NULL, `password` TEXT NOT NULL, `biometricEncryption` TEXT NOT NULL)");
        // Unlike the tables above, every non-key column here is nullable, matching the false
        // notNull flags in its validation map.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ProfileEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `firstName` TEXT, `lastName` TEXT, `email` TEXT, `phone` TEXT, `dobDay` INTEGER, `dobMonth` INTEGER, `dobYear` INTEGER, `addressLine1` TEXT, `addressLine2` TEXT, `city` TEXT, `postCode` TEXT, `countryId` INTEGER, `country` TEXT, `dateFormat` INTEGER, `timeFormat` INTEGER, `distanceFormat` INTEGER, `timeZone` TEXT, `allowContactSMS` INTEGER, `allowContactEmail` INTEGER, `allowContactCall` INTEGER, `languageId` INTEGER)");
        // Keyed on consumerBookingId, and every other column may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AppointmentEntity` (`consumerBookingId` INTEGER, `appointment` TEXT, `bookingType` TEXT, `bookingLocation` TEXT, `bookingStatus` INTEGER, `comments` TEXT, `email` TEXT, PRIMARY KEY(`consumerBookingId`))");
        // The key is consumerVehicleId alone, so the table holds at most one row per vehicle id,
        // and a second insert for the same id conflicts with the first.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ConditionEntity` (`consumerVehicleId` INTEGER, `email` TEXT, `category` TEXT, `condition` INTEGER, `faultCodeType` INTEGER, `conditionDescription` TEXT, `dateRead` TEXT, `description` TEXT, `section` TEXT, `type` TEXT, PRIMARY KEY(`consumerVehicleId`))");
        // The generated id is the key, so several service rows may share a consumerVehicleId and
        // email.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ServiceEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `consumerVehicleId` INTEGER, `serviceElementTypeId` INTEGER, `email` TEXT, `daysSinceLastService` INTEGER, `intervalDescription` TEXT, `lastService` TEXT, `milesInterval` INTEGER, `milesPercentToNextService` INTEGER, `milesToNextService` INTEGER, `serviceElementDescription` TEXT, `milesSinceLastServiceForDisplay` TEXT, `nextConsumerAppointment` TEXT, `milesToNextServiceForDisplay` TEXT, `milesIntervalForDisplay` TEXT)");
        // Created after every entity table. It keeps a single row with a fixed id, which the
        // INSERT OR REPLACE that follows overwrites rather than duplicates.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema identity hash so later opens can detect schema changes.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a426298965398173f82c710db56cdcd4')");
      }

      // Drops the same ten tables that createAllTables makes. IF EXISTS skips any table already
      // absent, and room_master_table is left in place. Callbacks hear of the destructive
      // migration only after every drop has run.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `LoginEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `VehicleEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `VehicleDetailEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `VehicleHealthEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `SelectedVehicleEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `AccountBiometricEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ProfileEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `AppointmentEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ConditionEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ServiceEntity`");
        // mCallbacks is checked for null before use. Each registered callback is then told in list
        // order, with the size read once before the loop.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs no SQL of its own. It only passes the create event to each registered callback in
      // list order.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase _db) {
        // mDatabase is assigned before internalInitInvalidationTracker so that initialization can
        // run against this connection. User callbacks run last and so see a fully initialized
        // database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase _db) {
      }

      // Drops any full-text-search sync triggers on the database before migrations change tables.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares each entity's expected table layout with the table found on disk.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase _db) {
        // Expected layout for LoginEntity: 15 columns. id is the only nullable one and the only
        // one at primary key position 1, as in its CREATE statement. The map's initial capacity
        // equals that column count.
        final HashMap<String, TableInfo.Column> _columnsLoginEntity = new HashMap<String, TableInfo.Column>(15);
        // The arguments after the type are notNull and primary key position. id is false and 1
        // because the CREATE gives it no NOT NULL and makes it the sole key column.
        _columnsLoginEntity.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
        _columnsLoginEntity.put("success", new TableInfo.Column("success", "INTEGER", true, 0, null, 1));
        _columnsLoginEntity.put("sessionToken", new TableInfo.Column("sessionToken", "TEXT", true, 0, null, 1));
        _columnsLoginEntity.put("sessionTokenValidSeconds", new TableInfo.Column("sessionTokenValidSeconds", "REAL", true, 0, null, 1));
        _columnsLoginEntity.put("customerId", new TableInfo.Column("customerId", "INTEGER", true, 0, null, 1));
        _columnsLoginEntity.put("consumerId", new TableInfo.Column("consumerId", "INTEGER", true, 0, null, 1));
        _columnsLoginEntity.put("isVehicleScanned", new TableInfo.Column("isVehicleScanned", "INTEGER", true, 0, null, 1));
        _columnsLoginEntity.put("email", new TableInfo.Column("email", "TEXT", true, 0, null, 1));
        _columnsLoginEntity.put("selectedVehicleId", new TableInfo.Column("selectedVehicleId", "INTEGER", true, 0, null, 1));
        _columnsLoginEntity.put("dealerId", new TableInfo.Column("dealerId", "INTEGER", true, 0, null, 1));
        _columnsLoginEntity.put("termsOfUseCheck", new TableInfo.Column("termsOfUseCheck", "INTEGER", true, 0, null, 1));
        _columnsLoginEntity.put("biometricEncryption", new TableInfo.Column("biometricEncryption", "TEXT", true, 0, null, 1));
        _columnsLoginEntity.put("password", new TableInfo.Column("password", "TEXT", true, 0, null, 1));
        _columnsLoginEntity.put("isEnabledDoInBackground", new TableInfo.Column("isEnabledDoInBackground", "INTEGER", true, 0, null, 1));
        _columnsLoginEntity.put("enableDiagnosticsDebug", new TableInfo.Column("enableDiagnosticsDebug", "INTEGER", true, 0, null, 1));
        // No foreign keys or indices are declared, so both sets are empty. A foreign key or index
        // found on disk would make the comparison below fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysLoginEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLoginEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLoginEntity = new TableInfo("LoginEntity", _columnsLoginEntity, _foreignKeysLoginEntity, _indicesLoginEntity);
        // TableInfo.read loads the table's actual columns, foreign keys and indices from this
        // connection.
        final TableInfo _existingLoginEntity = TableInfo.read(_db, "LoginEntity");
        // Validation stops at the first table that differs, so at most one mismatch is reported
        // per open. The message names the table and entity class and prints both layouts.
        if (!_infoLoginEntity.equals(_existingLoginEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "LoginEntity(com.octo.mbcd.consumer.roomdatabase.entities.LoginEntity).\n"
                  + " Expected:\n" + _infoLoginEntity + "\n"
                  + " Found:\n" + _existingLoginEntity);
        }
        // Here id has key position 0 and consumerVehicleId has position 1, matching PRIMARY
        // KEY(consumerVehicleId) rather than the id column.
        final HashMap<String, TableInfo.Column> _columnsVehicleEntity = new HashMap<String, TableInfo.Column>(7);
        _columnsVehicleEntity.put("id", new TableInfo.Column("id", "INTEGER", false, 0, null, 1));
        _columnsVehicleEntity.put("consumerVehicleId", new TableInfo.Column("consumerVehicleId", "INTEGER", false, 1, null, 1));
        _columnsVehicleEntity.put("dealerId", new TableInfo.Column("dealerId", "INTEGER", false, 0, null, 1));
        _columnsVehicleEntity.put("vehicleName", new TableInfo.Column("vehicleName", "TEXT", true, 0, null, 1));
        _columnsVehicleEntity.put("scannedSerialNumber", new TableInfo.Column("scannedSerialNumber", "TEXT", true, 0, null, 1));
        _columnsVehicleEntity.put("email", new TableInfo.Column("email", "TEXT", true, 0, null, 1));
        _columnsVehicleEntity.put("plateNumber", new TableInfo.Column("plateNumber", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVehicleEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVehicleEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVehicleEntity = new TableInfo("VehicleEntity", _columnsVehicleEntity, _foreignKeysVehicleEntity, _indicesVehicleEntity);
        final TableInfo _existingVehicleEntity = TableInfo.read(_db, "VehicleEntity");
        if (!_infoVehicleEntity.equals(_existingVehicleEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "VehicleEntity(com.octo.mbcd.consumer.roomdatabase.entities.VehicleEntity).\n"
                  + " Expected:\n" + _infoVehicleEntity + "\n"
                  + " Found:\n" + _existingVehicleEntity);
        }
        // Fifteen columns. Only consumerVehicleId is nullable, and it holds key position 1. Every
        // text and integer field is notNull, as created.
        final HashMap<String, TableInfo.Column> _columnsVehicleDetailEntity = new HashMap<String, TableInfo.Column>(15);
        _columnsVehicleDetailEntity.put("consumerVehicleId", new TableInfo.Column("consumerVehicleId", "INTEGER", false, 1, null, 1));
        _columnsVehicleDetailEntity.put("vehicleName", new TableInfo.Column("vehicleName", "TEXT", true, 0, null, 1));
        _columnsVehicleDetailEntity.put("email", new TableInfo.Column("email", "TEXT", true, 0, null, 1));
        _columnsVehicleDetailEntity.put("vin", new TableInfo.Column("vin", "TEXT", true, 0, null, 1));
        _columnsVehicleDetailEntity.put("plateNumber", new TableInfo.Column("plateNumber", "TEXT", true, 0, null, 1));
        _columnsVehicleDetailEntity.put("image", new TableInfo.Column("image", "TEXT", true, 0, null, 1));
        _columnsVehicleDetailEntity.put("dateLastHealth", new TableInfo.Column("dateLastHealth", "TEXT", true, 0, null, 1));
        _columnsVehicleDetailEntity.put("dateLastHealthReviewed", new TableInfo.Column("dateLastHealthReviewed", "TEXT", true, 0, null, 1));
        _columnsVehicleDetailEntity.put("lastOdo", new TableInfo.Column("lastOdo", "TEXT", true, 0, null, 1));
        _columnsVehicleDetailEntity.put("lastFuel", new TableInfo.Column("lastFuel", "TEXT", true, 0, null, 1));
        _columnsVehicleDetailEntity.put("healthCheckRequired", new TableInfo.Column("healthCheckRequired", "INTEGER", true, 0, null, 1));
        _columnsVehicleDetailEntity.put("vehicleHealthStatusId", new TableInfo.Column("vehicleHealthStatusId", "INTEGER", true, 0, null, 1));
        _columnsVehicleDetailEntity.put("odometerForDisplay", new TableInfo.Column("odometerForDisplay", "TEXT", true, 0, null, 1));
        _columnsVehicleDetailEntity.put("batteryForDisplay", new TableInfo.Column("batteryForDisplay", "TEXT", true, 0, null, 1));
        _columnsVehicleDetailEntity.put("model", new TableInfo.Column("model", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVehicleDetailEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVehicleDetailEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVehicleDetailEntity = new TableInfo("VehicleDetailEntity", _columnsVehicleDetailEntity, _foreignKeysVehicleDetailEntity, _indicesVehicleDetailEntity);
        final TableInfo _existingVehicleDetailEntity = TableInfo.read(_db, "VehicleDetailEntity");
        if (!_infoVehicleDetailEntity.equals(_existingVehicleDetailEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "VehicleDetailEntity(com.octo.mbcd.consumer.roomdatabase.entities.VehicleDetailEntity).\n"
                  + " Expected:\n" + _infoVehicleDetailEntity + "\n"
                  + " Found:\n" + _existingVehicleDetailEntity);
        }
        // consumerVehicleId is nullable and not part of the key. The generated id holds key
        // position 1.
        final HashMap<String, TableInfo.Column> _columnsVehicleHealthEntity = new HashMap<String, TableInfo.Column>(8);
        _columnsVehicleHealthEntity.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
        _columnsVehicleHealthEntity.put("healthReadings", new TableInfo.Column("healthReadings", "TEXT", true, 0, null, 1));
        _columnsVehicleHealthEntity.put("dateTaken", new TableInfo.Column("dateTaken", "TEXT", true, 0, null, 1));
        _columnsVehicleHealthEntity.put("dateReviewed", new TableInfo.Column("dateReviewed", "TEXT", true, 0, null, 1));
        _columnsVehicleHealthEntity.put("consumerVehicleId", new TableInfo.Column("consumerVehicleId", "INTEGER", false, 0, null, 1));
        _columnsVehicleHealthEntity.put("plateNumber", new TableInfo.Column("plateNumber", "TEXT", true, 0, null, 1));
        _columnsVehicleHealthEntity.put("modelName", new TableInfo.Column("modelName", "TEXT", true, 0, null, 1));
        _columnsVehicleHealthEntity.put("image", new TableInfo.Column("image", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVehicleHealthEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVehicleHealthEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVehicleHealthEntity = new TableInfo("VehicleHealthEntity", _columnsVehicleHealthEntity, _foreignKeysVehicleHealthEntity, _indicesVehicleHealthEntity);
        final TableInfo _existingVehicleHealthEntity = TableInfo.read(_db, "VehicleHealthEntity");
        if (!_infoVehicleHealthEntity.equals(_existingVehicleHealthEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "VehicleHealthEntity(com.octo.mbcd.consumer.roomdatabase.entities.VehicleHealthEntity).\n"
                  + " Expected:\n" + _infoVehicleHealthEntity + "\n"
                  + " Found:\n" + _existingVehicleHealthEntity);
        }
        // email is notNull and at key position 1. selectedVehicleId carries the default "-1" as
        // text, which is compared with the DEFAULT clause read from disk, so changing one side
        // without the other fails validation.
        final HashMap<String, TableInfo.Column> _columnsSelectedVehicleEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsSelectedVehicleEntity.put("email", new TableInfo.Column("email", "TEXT", true, 1, null, 1));
        _columnsSelectedVehicleEntity.put("selectedVehicleId", new TableInfo.Column("selectedVehicleId", "INTEGER", true, 0, "-1", 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSelectedVehicleEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSelectedVehicleEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSelectedVehicleEntity = new TableInfo("SelectedVehicleEntity", _columnsSelectedVehicleEntity, _foreignKeysSelectedVehicleEntity, _indicesSelectedVehicleEntity);
        final TableInfo _existingSelectedVehicleEntity = TableInfo.read(_db, "SelectedVehicleEntity");
        if (!_infoSelectedVehicleEntity.equals(_existingSelectedVehicleEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "SelectedVehicleEntity(com.octo.mbcd.consumer.roomdatabase.entities.SelectedVehicleEntity).\n"
                  + " Expected:\n" + _infoSelectedVehicleEntity + "\n"
                  + " Found:\n" + _existingSelectedVehicleEntity);
        }
        // Four columns. id is the nullable generated key, and email, password and
        // biometricEncryption are all notNull, as in the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsAccountBiometricEntity = new HashMap<String, TableInfo.Column>(4);
        _columnsAccountBiometricEntity.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
        _columnsAccountBiometricEntity.put("email", new TableInfo.Column("email", "TEXT", true, 0, null, 1));
        _columnsAccountBiometricEntity.put("password", new TableInfo.Column("password", "TEXT", true, 0, null, 1));
        _columnsAccountBiometricEntity.put("biometricEncryption", new TableInfo.Column("biometricEncryption", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAccountBiometricEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAccountBiometricEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAccountBiometricEntity = new TableInfo("AccountBiometricEntity", _columnsAccountBiometricEntity, _foreignKeysAccountBiometricEntity, _indicesAccountBiometricEntity);
        final TableInfo _existingAccountBiometricEntity = TableInfo.read(_db, "AccountBiometricEntity");
        if (!_infoAccountBiometricEntity.equals(_existingAccountBiometricEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "AccountBiometricEntity(com.octo.mbcd.consumer.roomdatabase.entities.AccountBiometricEntity).\n"
                  + " Expected:\n" + _infoAccountBiometricEntity + "\n"
                  + " Found:\n" + _existingAccountBiometricEntity);
        }
        // Twenty-two columns, all with notNull false, including the key id at position 1. Making
        // any column NOT NULL in the CREATE would require flipping its flag here too.
        final HashMap<String, TableInfo.Column> _columnsProfileEntity = new HashMap<String, TableInfo.Column>(22);
        _columnsProfileEntity.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
        _columnsProfileEntity.put("firstName", new TableInfo.Column("firstName", "TEXT", false, 0, null, 1));
        _columnsProfileEntity.put("lastName", new TableInfo.Column("lastName", "TEXT", false, 0, null, 1));
        _columnsProfileEntity.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
        _columnsProfileEntity.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, 1));
        _columnsProfileEntity.put("dobDay", new TableInfo.Column("dobDay", "INTEGER", false, 0, null, 1));
        _columnsProfileEntity.put("dobMonth", new TableInfo.Column("dobMonth", "INTEGER", false, 0, null, 1));
        _columnsProfileEntity.put("dobYear", new TableInfo.Column("dobYear", "INTEGER", false, 0, null, 1));
        _columnsProfileEntity.put("addressLine1", new TableInfo.Column("addressLine1", "TEXT", false, 0, null, 1));
        _columnsProfileEntity.put("addressLine2", new TableInfo.Column("addressLine2", "TEXT", false, 0, null, 1));
        _columnsProfileEntity.put("city", new TableInfo.Column("city", "TEXT", false, 0, null, 1));
        _columnsProfileEntity.put("postCode", new TableInfo.Column("postCode", "TEXT", false, 0, null, 1));
        _columnsProfileEntity.put("countryId", new TableInfo.Column("countryId", "INTEGER", false, 0, null, 1));
        _columnsProfileEntity.put("country", new TableInfo.Column("country", "TEXT", false, 0, null, 1));
        _columnsProfileEntity.put("dateFormat", new TableInfo.Column("dateFormat", "INTEGER", false, 0, null, 1));
        _columnsProfileEntity.put("timeFormat", new TableInfo.Column("timeFormat", "INTEGER", false, 0, null, 1));
        _columnsProfileEntity.put("distanceFormat", new TableInfo.Column("distanceFormat", "INTEGER", false, 0, null, 1));
        _columnsProfileEntity.put("timeZone", new TableInfo.Column("timeZone", "TEXT", false, 0, null, 1));
        _columnsProfileEntity.put("allowContactSMS", new TableInfo.Column("allowContactSMS", "INTEGER", false, 0, null, 1));
        _columnsProfileEntity.put("allowContactEmail", new TableInfo.Column("allowContactEmail", "INTEGER", false, 0, null, 1));
        _columnsProfileEntity.put("allowContactCall", new TableInfo.Column("allowContactCall", "INTEGER", false, 0, null, 1));
        _columnsProfileEntity.put("languageId", new TableInfo.Column("languageId", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProfileEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProfileEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProfileEntity = new TableInfo("ProfileEntity", _columnsProfileEntity, _foreignKeysProfileEntity, _indicesProfileEntity);
        final TableInfo _existingProfileEntity = TableInfo.read(_db, "ProfileEntity");
        if (!_infoProfileEntity.equals(_existingProfileEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "ProfileEntity(com.octo.mbcd.consumer.roomdatabase.entities.ProfileEntity).\n"
                  + " Expected:\n" + _infoProfileEntity + "\n"
                  + " Found:\n" + _existingProfileEntity);
        }
        // consumerBookingId is the nullable key at position 1. The other six columns are nullable
        // and unkeyed.
        final HashMap<String, TableInfo.Column> _columnsAppointmentEntity = new HashMap<String, TableInfo.Column>(7);
        _columnsAppointmentEntity.put("consumerBookingId", new TableInfo.Column("consumerBookingId", "INTEGER", false, 1, null, 1));
        _columnsAppointmentEntity.put("appointment", new TableInfo.Column("appointment", "TEXT", false, 0, null, 1));
        _columnsAppointmentEntity.put("bookingType", new TableInfo.Column("bookingType", "TEXT", false, 0, null, 1));
        _columnsAppointmentEntity.put("bookingLocation", new TableInfo.Column("bookingLocation", "TEXT", false, 0, null, 1));
        _columnsAppointmentEntity.put("bookingStatus", new TableInfo.Column("bookingStatus", "INTEGER", false, 0, null, 1));
        _columnsAppointmentEntity.put("comments", new TableInfo.Column("comments", "TEXT", false, 0, null, 1));
        _columnsAppointmentEntity.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppointmentEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppointmentEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppointmentEntity = new TableInfo("AppointmentEntity", _columnsAppointmentEntity, _foreignKeysAppointmentEntity, _indicesAppointmentEntity);
        final TableInfo _existingAppointmentEntity = TableInfo.read(_db, "AppointmentEntity");
        if (!_infoAppointmentEntity.equals(_existingAppointmentEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "AppointmentEntity(com.octo.mbcd.consumer.roomdatabase.entities.AppointmentEntity).\n"
                  + " Expected:\n" + _infoAppointmentEntity + "\n"
                  + " Found:\n" + _existingAppointmentEntity);
        }
        // Ten columns, with consumerVehicleId alone at key position 1 and every column nullable.
        final HashMap<String, TableInfo.Column> _columnsConditionEntity = new HashMap<String, TableInfo.Column>(10);
        _columnsConditionEntity.put("consumerVehicleId", new TableInfo.Column("consumerVehicleId", "INTEGER", false, 1, null, 1));
        _columnsConditionEntity.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
        _columnsConditionEntity.put("category", new TableInfo.Column("category", "TEXT", false, 0, null, 1));
        _columnsConditionEntity.put("condition", new TableInfo.Column("condition", "INTEGER", false, 0, null, 1));
        _columnsConditionEntity.put("faultCodeType", new TableInfo.Column("faultCodeType", "INTEGER", false, 0, null, 1));
        _columnsConditionEntity.put("conditionDescription", new TableInfo.Column("conditionDescription", "TEXT", false, 0, null, 1));
        _columnsConditionEntity.put("dateRead", new TableInfo.Column("dateRead", "TEXT", false, 0, null, 1));
        _columnsConditionEntity.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
        _columnsConditionEntity.put("section", new TableInfo.Column("section", "TEXT", false, 0, null, 1));
        _columnsConditionEntity.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConditionEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConditionEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConditionEntity = new TableInfo("ConditionEntity", _columnsConditionEntity, _foreignKeysConditionEntity, _indicesConditionEntity);
        final TableInfo _existingConditionEntity = TableInfo.read(_db, "ConditionEntity");
        if (!_infoConditionEntity.equals(_existingConditionEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "ConditionEntity(com.octo.mbcd.consumer.roomdatabase.entities.ConditionEntity).\n"
                  + " Expected:\n" + _infoConditionEntity + "\n"
                  + " Found:\n" + _existingConditionEntity);
        }
        // Fifteen columns. id is the key at position 1, and all columns are nullable, matching the
        // ServiceEntity CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsServiceEntity = new HashMap<String, TableInfo.Column>(15);
        _columnsServiceEntity.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
        _columnsServiceEntity.put("consumerVehicleId", new TableInfo.Column("consumerVehicleId", "INTEGER", false, 0, null, 1));
        _columnsServiceEntity.put("serviceElementTypeId", new TableInfo.Column("serviceElementTypeId", "INTEGER", false, 0, null, 1));
        _columnsServiceEntity.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
        _columnsServiceEntity.put("daysSinceLastService", new TableInfo.Column("daysSinceLastService", "INTEGER", false, 0, null, 1));
        _columnsServiceEntity.put("intervalDescription", new TableInfo.Column("intervalDescription", "TEXT", false, 0, null, 1));
        _columnsServiceEntity.put("lastService", new TableInfo.Column("lastService", "TEXT", false, 0, null, 1));
        _columnsServiceEntity.put("milesInterval", new TableInfo.Column("milesInterval", "INTEGER", false, 0, null, 1));
        _columnsServiceEntity.put("milesPercentToNextService", new TableInfo.Column("milesPercentToNextService", "INTEGER", false, 0, null, 1));
        _columnsServiceEntity.put("milesToNextService", new TableInfo.Column("milesToNextService", "INTEGER", false, 0, null, 1));
        _columnsServiceEntity.put("serviceElementDescription", new TableInfo.Column("serviceElementDescription", "TEXT", false, 0, null, 1));
        _columnsServiceEntity.put("milesSinceLastServiceForDisplay", new TableInfo.Column("milesSinceLastServiceForDisplay", "TEXT", false, 0, null, 1));
        _columnsServiceEntity.put("nextConsumerAppointment", new TableInfo.Column("nextConsumerAppointment", "TEXT", false, 0, null, 1));
        _columnsServiceEntity.put("milesToNextServiceForDisplay", new TableInfo.Column("milesToNextServiceForDisplay", "TEXT", false, 0, null, 1));
        _columnsServiceEntity.put("milesIntervalForDisplay", new TableInfo.Column("milesIntervalForDisplay", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysServiceEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesServiceEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoServiceEntity = new TableInfo("ServiceEntity", _columnsServiceEntity, _foreignKeysServiceEntity, _indicesServiceEntity);
        final TableInfo _existingServiceEntity = TableInfo.read(_db, "ServiceEntity");
        if (!_infoServiceEntity.equals(_existingServiceEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "ServiceEntity(com.octo.mbcd.consumer.roomdatabase.entities.ServiceEntity).\n"
                  + " Expected:\n" + _infoServiceEntity + "\n"
                  + " Found:\n" + _existingServiceEntity);
        }
        // Reached only when all ten tables match. A true result with a null message signals
        // success.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a426298965398173f82c710db56cdcd4", "7bb01acac2e7b7f6c278e04d8c28f997");
    // The helper is given the context and file name from the configuration. RoomOpenHelper is set
    // as the callback so the create, upgrade and open events reach the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The configured factory decides which SQLite implementation backs the helper. Creating the
    // helper does not open the file; that happens when a database is first requested from it.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Deletes every row from the ten entity tables. The tables themselves and room_master_table
   * stay.
   */
  @Override
  public void clearAllTables() {
    // Fails when called on the main thread unless the database allows main-thread queries, since
    // the deletes and VACUUM below block on disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction is started through the base class, so all ten deletes commit together or
      // not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `LoginEntity`");
      _db.execSQL("DELETE FROM `VehicleEntity`");
      _db.execSQL("DELETE FROM `VehicleDetailEntity`");
      _db.execSQL("DELETE FROM `VehicleHealthEntity`");
      _db.execSQL("DELETE FROM `SelectedVehicleEntity`");
      _db.execSQL("DELETE FROM `AccountBiometricEntity`");
      _db.execSQL("DELETE FROM `ProfileEntity`");
      _db.execSQL("DELETE FROM `AppointmentEntity`");
      _db.execSQL("DELETE FROM `ConditionEntity`");
      _db.execSQL("DELETE FROM `ServiceEntity`");
      // Reached only after the last DELETE succeeds. If any statement throws, this is skipped and
      // endTransaction rolls back every delete made so far, and the exception then propagates
      // after the finally block.
      super.setTransactionSuccessful();
    } finally {
      // Runs whether or not the deletes succeeded, so the transaction is always ended before the
      // checkpoint and compaction.
      super.endTransaction();
      // A FULL checkpoint copies write-ahead log content back into the main file. The returned
      // cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped while a caller's outer
      // transaction is still open. Otherwise it rebuilds the file to release the space the deletes
      // freed.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Maps each DAO interface to the list of converter classes reported by a static method on its
   * implementation class. Ten interfaces are entered, VehicleHealthDAO among them, so the map has
   * more entries than there are DAO getters.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // LoginDAO, VehicleDAO and ServiceDAO take their list from emptyClassList. The other seven
    // take it from getRequiredConverters.
    _typeConvertersMap.put(LoginDAO.class, LoginDaoImpl.emptyClassList());
    _typeConvertersMap.put(VehicleDAO.class, VehicleDaoImpl.emptyClassList());
    _typeConvertersMap.put(VehicleDetailDAO.class, VehicleDetailDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(VehicleHealthDAO.class, VehicleHealthDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(SelectedVehicleDAO.class, SelectedVehicleDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(AccountBiometricDAO.class, AccountBiometricDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ProfileDAO.class, ProfileDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(AppointmentDAO.class, AppointmentDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ServiceDAO.class, ServiceDaoImpl.emptyClassList());
    _typeConvertersMap.put(ConditionDAO.class, ConditionDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  /**
   * Returns an empty list, and the specs map passed in is never read. Any version change must
   * therefore be covered by migrations in the configuration or by destructive fallback.
   */
  @Override
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Arrays.asList with no arguments gives an empty, fixed-size list, so callers cannot add to
    // it.
    return Arrays.asList();
  }

  /**
   * Returns a new, empty, mutable set on each call, so no auto-migration spec classes have to be
   * supplied for this database.
   */
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }
}
