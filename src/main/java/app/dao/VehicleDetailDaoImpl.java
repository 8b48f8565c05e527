/*
 * Stores vehicle detail rows in the Room database and exposes one vehicle's row as observable
 * data. The constructor prepares an insert adapter and two pooled DELETE statements. insert,
 * deleteAll and deleteByVehicleId reuse them, each inside its own transaction after checking that
 * it is not running inside a suspending transaction. getVehicleDetail instead builds a LiveData
 * whose query re-runs whenever the VehicleDetailEntity table is invalidated, so writes made
 * through the other methods reach observers. Rows read back are rebuilt field by field, with
 * columns looked up by name.
 */
package app.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.octo.mbcd.consumer.roomdatabase.dao.VehicleDetailDAO;
import com.octo.mbcd.consumer.roomdatabase.entities.VehicleDetailEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

// region VehicleDetailDAO implementation
public final class VehicleDetailDaoImpl implements VehicleDetailDAO {
    /**
     * Shared by all four operations: the write methods open transactions on it, and
     * getVehicleDetail registers with its invalidation tracker.
     */
    private final RoomDatabase database;

    /**
     * Compiled once and reused by each insert call; it fixes which entity field goes to which of
     * the fifteen columns.
     */
    private final EntityInsertionAdapter<VehicleDetailEntity> insertAdapter;

    /**
     * Pooled statement: each acquire must be paired with a release, which deleteAll does in its
     * finally block.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * Its single placeholder is bound anew on every deleteByVehicleId call before the statement
     * runs.
     */
    private final SharedSQLiteStatement deleteByVehicleIdStatement;

    public VehicleDetailDaoImpl(RoomDatabase database) {
        this.database = database;
        // OR REPLACE: a second detail for the same vehicle replaces its row.
        this.insertAdapter = new EntityInsertionAdapter<VehicleDetailEntity>(database) {
            @Override
            public String createQuery() {
                // Fifteen columns, bound by position in bind below; adding or moving a column
                // means changing both lists in step.
                return "INSERT OR REPLACE INTO `VehicleDetailEntity` (`consumerVehicleId`,`vehicleName`,`email`,`vin`,`plateNumber`,`image`,`dateLastHealth`,`dateLastHealthReviewed`,`lastOdo`,`lastFuel`,`healthCheckRequired`,`vehicleHealthStatusId`,`odometerForDisplay`,`batteryForDisplay`,`model`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, VehicleDetailEntity value) {
                // Nullable fields are bound as SQL NULL when absent, since bindLong and bindString
                // need a value.
                if (value.getConsumerVehicleId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getConsumerVehicleId());
                }
                if (value.getVehicleName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getVehicleName());
                }
                if (value.getEmail() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getEmail());
                }
                if (value.getVin() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getVin());
                }
                if (value.getPlateNumber() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getPlateNumber());
                }
                if (value.getImage() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getImage());
                }
                if (value.getDateLastHealth() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getDateLastHealth());
                }
                if (value.getDateLastHealthReviewed() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getDateLastHealthReviewed());
                }
                if (value.getLastOdo() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getLastOdo());
                }
                if (value.getLastFuel() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getLastFuel());
                }
                // These are the only two fields bound without a null check. The flag is stored as
                // an integer, true as 1 and false as 0, and the status id is written as is.
                stmt.bindLong(11, value.getHealthCheckRequired() ? 1L : 0L);
                stmt.bindLong(12, value.getVehicleHealthStatusId());
                if (value.getOdometerForDisplay() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.getOdometerForDisplay());
                }
                if (value.getBatteryForDisplay() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getBatteryForDisplay());
                }
                if (value.getModel() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getModel());
                }
            }
        };
        // DELETE with no parameters; it is acquired and released around each deleteAll call.
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM VehicleDetailEntity";
            }
        };
        this.deleteByVehicleIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // A null id matches no row.
                return "DELETE FROM VehicleDetailEntity WHERE consumerVehicleId = ?";
            }
        };
    }

    /**
     * Written in its own transaction.
     */
    @Override
    public void insert(VehicleDetailEntity vehicle) {
        // Throws before any work if called from inside a suspending transaction.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Even a single entity goes through an explicit transaction, so a failed write is
            // rolled back by endTransaction.
            this.insertAdapter.insert(vehicle);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * The id is bound once here, so every re-run of the query uses this same value.
     */
    @Override
    public LiveData<VehicleDetailEntity> getVehicleDetail(Integer vehicleId) {
        // Takes a query with one argument slot from Room's pool; it is handed back through
        // finalize below, not after each run.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM VehicleDetailEntity WHERE consumerVehicleId=?", 1);
        // With vehicleId 7 the query becomes consumerVehicleId=7. With null it compares against
        // NULL, which is never true, so every run yields null.
        if (vehicleId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindLong(1, vehicleId);
        }
        // Because the callable watches the VehicleDetailEntity table, any insert or delete on it
        // re-runs the callable while the LiveData is observed, including changes to other
        // vehicles' rows. The false argument means the query is not wrapped in a transaction.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"VehicleDetailEntity"}, false, new Callable<VehicleDetailEntity>() {
            @Override
            public VehicleDetailEntity call() throws Exception {
                // The cursor is neither copied nor cancellable, and the finally block closes it
                // after each run, even if building the entity throws.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Column positions are looked up by name, so the order of SELECT * does not
                    // matter; a missing column throws instead of reading the wrong data.
                    final int _cursorIndexOfConsumerVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "consumerVehicleId");
                    final int _cursorIndexOfVehicleName = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleName");
                    final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
                    final int _cursorIndexOfVin = CursorUtil.getColumnIndexOrThrow(_cursor, "vin");
                    final int _cursorIndexOfPlateNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "plateNumber");
                    final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
                    final int _cursorIndexOfDateLastHealth = CursorUtil.getColumnIndexOrThrow(_cursor, "dateLastHealth");
                    final int _cursorIndexOfDateLastHealthReviewed = CursorUtil.getColumnIndexOrThrow(_cursor, "dateLastHealthReviewed");
                    final int _cursorIndexOfLastOdo = CursorUtil.getColumnIndexOrThrow(_cursor, "lastOdo");
                    final int _cursorIndexOfLastFuel = CursorUtil.getColumnIndexOrThrow(_cursor, "lastFuel");
                    final int _cursorIndexOfHealthCheckRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "healthCheckRequired");
                    final int _cursorIndexOfVehicleHealthStatusId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleHealthStatusId");
                    final int _cursorIndexOfOdometerForDisplay = CursorUtil.getColumnIndexOrThrow(_cursor, "odometerForDisplay");
                    final int _cursorIndexOfBatteryForDisplay = CursorUtil.getColumnIndexOrThrow(_cursor, "batteryForDisplay");
                    final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
                    final VehicleDetailEntity _result;
                    // Only the first row is read. With no matching row the LiveData emits null
                    // rather than an empty entity.
                    if (_cursor.moveToFirst()) {
                        _result = new VehicleDetailEntity();
                        final Integer _tmpConsumerVehicleId;
                        // Each nullable column is checked with isNull first, so SQL NULL maps back
                        // to a null field rather than 0 or an empty string.
                        if (_cursor.isNull(_cursorIndexOfConsumerVehicleId)) {
                            _tmpConsumerVehicleId = null;
                        } else {
                            // Read back with getInt into an Integer, although bind wrote it with
                            // bindLong.
                            _tmpConsumerVehicleId = _cursor.getInt(_cursorIndexOfConsumerVehicleId);
                        }
                        _result.setConsumerVehicleId(_tmpConsumerVehicleId);
                        final String _tmpVehicleName;
                        if (_cursor.isNull(_cursorIndexOfVehicleName)) {
                            _tmpVehicleName = null;
                        } else {
                            _tmpVehicleName = _cursor.getString(_cursorIndexOfVehicleName);
                        }
                        _result.setVehicleName(_tmpVehicleName);
                        final String _tmpEmail;
                        if (_cursor.isNull(_cursorIndexOfEmail)) {
                            _tmpEmail = null;
                        } else {
                            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                        }
                        _result.setEmail(_tmpEmail);
                        final String _tmpVin;
                        if (_cursor.isNull(_cursorIndexOfVin)) {
                            _tmpVin = null;
                        } else {
                            _tmpVin = _cursor.getString(_cursorIndexOfVin);
                        }
                        _result.setVin(_tmpVin);
                        final String _tmpPlateNumber;
                        if (_cursor.isNull(_cursorIndexOfPlateNumber)) {
                            _tmpPlateNumber = null;
                        } else {
                            _tmpPlateNumber = _cursor.getString(_cursorIndexOfPlateNumber);
                        }
                        _result.setPlateNumber(_tmpPlateNumber);
                        final String _tmpImage;
                        if (_cursor.isNull(_cursorIndexOfImage)) {
                            _tmpImage = null;
                        } else {
                            _tmpImage = _cursor.getString(_cursorIndexOfImage);
                        }
                        _result.setImage(_tmpImage);
                        final String _tmpDateLastHealth;
                        if (_cursor.isNull(_cursorIndexOfDateLastHealth)) {
                            _tmpDateLastHealth = null;
                        } else {
                            _tmpDateLastHealth = _cursor.getString(_cursorIndexOfDateLastHealth);
                        }
                        _result.setDateLastHealth(_tmpDateLastHealth);
                        final String _tmpDateLastHealthReviewed;
                        if (_cursor.isNull(_cursorIndexOfDateLastHealthReviewed)) {
                            _tmpDateLastHealthReviewed = null;
                        } else {
                            _tmpDateLastHealthReviewed = _cursor.getString(_cursorIndexOfDateLastHealthReviewed);
                        }
                        _result.setDateLastHealthReviewed(_tmpDateLastHealthReviewed);
                        final String _tmpLastOdo;
                        if (_cursor.isNull(_cursorIndexOfLastOdo)) {
                            _tmpLastOdo = null;
                        } else {
                            _tmpLastOdo = _cursor.getString(_cursorIndexOfLastOdo);
                        }
                        _result.setLastOdo(_tmpLastOdo);
                        final String _tmpLastFuel;
                        if (_cursor.isNull(_cursorIndexOfLastFuel)) {
                            _tmpLastFuel = null;
                        } else {
                            _tmpLastFuel = _cursor.getString(_cursorIndexOfLastFuel);
                        }
                        _result.setLastFuel(_tmpLastFuel);
                        final boolean _tmpHealthCheckRequired;
                        // Reverses the 1 and 0 encoding used in bind: any nonzero value reads as
                        // true.
                        _tmpHealthCheckRequired = _cursor.getInt(_cursorIndexOfHealthCheckRequired) != 0;
                        _result.setHealthCheckRequired(_tmpHealthCheckRequired);
                        final int _tmpVehicleHealthStatusId;
                        // Read without a null check, matching how bind always writes a value to
                        // this column.
                        _tmpVehicleHealthStatusId = _cursor.getInt(_cursorIndexOfVehicleHealthStatusId);
                        _result.setVehicleHealthStatusId(_tmpVehicleHealthStatusId);
                        final String _tmpOdometerForDisplay;
                        if (_cursor.isNull(_cursorIndexOfOdometerForDisplay)) {
                            _tmpOdometerForDisplay = null;
                        } else {
                            _tmpOdometerForDisplay = _cursor.getString(_cursorIndexOfOdometerForDisplay);
                        }
                        _result.setOdometerForDisplay(_tmpOdometerForDisplay);
                        final String _tmpBatteryForDisplay;
                        if (_cursor.isNull(_cursorIndexOfBatteryForDisplay)) {
                            _tmpBatteryForDisplay = null;
                        } else {
                            _tmpBatteryForDisplay = _cursor.getString(_cursorIndexOfBatteryForDisplay);
                        }
                        _result.setBatteryForDisplay(_tmpBatteryForDisplay);
                        final String _tmpModel;
                        if (_cursor.isNull(_cursorIndexOfModel)) {
                            _tmpModel = null;
                        } else {
                            _tmpModel = _cursor.getString(_cursorIndexOfModel);
                        }
                        _result.setModel(_tmpModel);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The bound statement is shared by all re-runs of the callable; it goes back to the
            // pool only when the callable itself is collected.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Empties the table.
     */
    @Override
    public void deleteAll() {
        this.database.assertNotSuspendingTransaction();
        // Acquired before the transaction and released after endTransaction in finally, so the
        // pooled statement comes back even when the delete fails.
        final SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            // Removes every vehicle's row; getVehicleDetail observers then re-query and receive
            // null.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(_stmt);
        }
    }

    /**
     * Removes the detail row of that vehicle.
     */
    @Override
    public void deleteByVehicleId(Integer vehicleId) {
        // Same pre-check as the other writes: it fails fast inside a suspending transaction.
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deleteByVehicleIdStatement.acquire();
        // The id is bound on every call, so a value from an earlier call is overwritten before the
        // statement runs.
        if (vehicleId == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindLong(1, vehicleId);
        }
        this.database.beginTransaction();
        try {
            // An id with no row deletes nothing. The affected-row count returned here is
            // discarded, so callers cannot tell the two cases apart.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // Returned to the pool last, after the transaction ends, whether or not the delete
            // succeeded.
            this.deleteByVehicleIdStatement.release(_stmt);
        }
    }

    /**
     * No type converters are needed: the columns are strings, integers and a boolean stored as an
     * integer.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
// endregion
