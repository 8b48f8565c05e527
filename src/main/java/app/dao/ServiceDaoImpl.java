/*
 * Stores and removes ServiceEntity rows in a Room database through the ServiceDAO interface. The
 * constructor builds four statement holders on the same database: an insert-or-replace adapter, an
 * update adapter and two shared delete statements. Each public write method first checks that it
 * is not running inside a suspending transaction. It then runs its statement inside a transaction
 * that is marked successful only after the statement has finished. An exception therefore rolls
 * the work back, and the finally blocks still close the transaction and return any shared
 * statement.
 */
package app.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.octo.mbcd.consumer.roomdatabase.dao.ServiceDAO;
import com.octo.mbcd.consumer.roomdatabase.entities.ServiceEntity;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ServiceDaoImpl implements ServiceDAO {
  /**
   * Database handle given to every adapter and shared statement, and the one on which each
   * transaction is begun and ended.
   */
  private final RoomDatabase __db;

  /**
   * Binds the 15 entity fields to the INSERT placeholders in column order, so bind index n must
   * match the nth column in the query.
   */
  private final EntityInsertionAdapter<ServiceEntity> __insertionAdapterOfServiceEntity;

  /**
   * Binds 16 parameters, the 15 SET values followed by the id again for the WHERE clause.
   */
  private final EntityDeletionOrUpdateAdapter<ServiceEntity> __updateAdapterOfServiceEntity;

  /**
   * One compiled DELETE statement reused across calls, so callers must acquire it and release it
   * after use.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByVehicleId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ServiceDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfServiceEntity = new EntityInsertionAdapter<ServiceEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE turns a conflicting insert into a replacement: inserting an entity whose id
        // already exists overwrites that row instead of failing, so insertAll behaves as an
        // upsert.
        return "INSERT OR REPLACE INTO `ServiceEntity` (`id`,`consumerVehicleId`,`serviceElementTypeId`,`email`,`daysSinceLastService`,`intervalDescription`,`lastService`,`milesInterval`,`milesPercentToNextService`,`milesToNextService`,`serviceElementDescription`,`milesSinceLastServiceForDisplay`,`nextConsumerAppointment`,`milesToNextServiceForDisplay`,`milesIntervalForDisplay`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServiceEntity value) {
        // Every nullable field follows this pattern, binding SQL NULL when the getter returns
        // null, because bindLong and bindString take non-null values; a null email, for example,
        // becomes NULL at index 4.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          // The boxed number is unboxed and passed as a long, so integer columns are stored as
          // SQLite INTEGER.
          stmt.bindLong(1, value.getId());
        }

        if (value.getConsumerVehicleId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getConsumerVehicleId());
        }

        if (value.getServiceElementTypeId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getServiceElementTypeId());
        }

        if (value.getEmail() == null) {
          stmt.bindNull(4);
        } else {
          // Text fields go through bindString and are stored as TEXT.
          stmt.bindString(4, value.getEmail());
        }

        if (value.getDaysSinceLastService() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getDaysSinceLastService());
        }

        if (value.getIntervalDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getIntervalDescription());
        }

        if (value.getLastService() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getLastService());
        }

        if (value.getMilesInterval() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getMilesInterval());
        }

        if (value.getMilesPercentToNextService() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getMilesPercentToNextService());
        }

        if (value.getMilesToNextService() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getMilesToNextService());
        }

        if (value.getServiceElementDescription() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getServiceElementDescription());
        }

        if (value.getMilesSinceLastServiceForDisplay() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getMilesSinceLastServiceForDisplay());
        }

        if (value.getNextConsumerAppointment() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getNextConsumerAppointment());
        }

        if (value.getMilesToNextServiceForDisplay() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getMilesToNextServiceForDisplay());
        }

        if (value.getMilesIntervalForDisplay() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getMilesIntervalForDisplay());
        }
      }
    };
    this.__updateAdapterOfServiceEntity = new EntityDeletionOrUpdateAdapter<ServiceEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation cancel this statement and raise an error. The row
        // is located by its current id, and because id is also written in SET with the same value,
        // the key stays unchanged.
        return "UPDATE OR ABORT `ServiceEntity` SET `id` = ?,`consumerVehicleId` = ?,`serviceElementTypeId` = ?,`email` = ?,`daysSinceLastService` = ?,`intervalDescription` = ?,`lastService` = ?,`milesInterval` = ?,`milesPercentToNextService` = ?,`milesToNextService` = ?,`serviceElementDescription` = ?,`milesSinceLastServiceForDisplay` = ?,`nextConsumerAppointment` = ?,`milesToNextServiceForDisplay` = ?,`milesIntervalForDisplay` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServiceEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }

        if (value.getConsumerVehicleId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getConsumerVehicleId());
        }

        if (value.getServiceElementTypeId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getServiceElementTypeId());
        }

        if (value.getEmail() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getEmail());
        }

        if (value.getDaysSinceLastService() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getDaysSinceLastService());
        }

        if (value.getIntervalDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getIntervalDescription());
        }

        if (value.getLastService() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getLastService());
        }

        if (value.getMilesInterval() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getMilesInterval());
        }

        if (value.getMilesPercentToNextService() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getMilesPercentToNextService());
        }

        if (value.getMilesToNextService() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getMilesToNextService());
        }

        if (value.getServiceElementDescription() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getServiceElementDescription());
        }

        if (value.getMilesSinceLastServiceForDisplay() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getMilesSinceLastServiceForDisplay());
        }

        if (value.getNextConsumerAppointment() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getNextConsumerAppointment());
        }

        if (value.getMilesToNextServiceForDisplay() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getMilesToNextServiceForDisplay());
        }

        if (value.getMilesIntervalForDisplay() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getMilesIntervalForDisplay());
        }

        // Parameter of the WHERE clause
        if (value.getId() == null) {
          // With a null id this binds NULL, and `id` = NULL is never true in SQL, so no row is
          // updated.
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteByVehicleId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With a single placeholder, IN (?) matches exactly the rows whose consumerVehicleId
        // equals the bound value, so one vehicle id is removed per call.
        final String _query = "DELETE FROM ServiceEntity WHERE consumerVehicleId in (?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every row in the table is deleted.
        final String _query = "DELETE FROM ServiceEntity";
        return _query;
      }
    };
  }

  @Override
  public void deleteAll() {
    // Guards against calling this blocking method from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement, or a new one if the shared statement is
    // already in use; it must be handed back through release.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      // Marking success before endTransaction commits the delete; if executeUpdateDelete throws,
      // this line is skipped and endTransaction rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after the transaction ends and also on failure, so the shared
      // statement never stays checked out.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void insertAll(final List<ServiceEntity> serviceEntities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Binds and executes the insert once per entity, all within this one transaction. A failure
      // on any entity rolls back the whole list, and an empty list commits nothing.
      __insertionAdapterOfServiceEntity.insert(serviceEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByVehicleId(final Integer vehicleId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByVehicleId.acquire();
    // A null vehicle id binds NULL, and consumerVehicleId IN (NULL) matches no row, so nothing is
    // deleted.
    if (vehicleId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindLong(1, vehicleId);
    }
    // Binding happens before the transaction begins; only the execution is inside it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByVehicleId.release(_stmt);
    }
  }

  /**
   * Returns the immutable empty list from Collections, so trying to add to it throws
   * UnsupportedOperationException.
   */
  public static List<Class<?>> emptyClassList() {
    return Collections.emptyList();
  }
}
