/*
 * Stores, reads and removes a user's selected vehicle in the Room table SelectedVehicleEntity,
 * whose two columns are email and selectedVehicleId. The entity's getVin/setVin value is what goes
 * into and comes out of the email column, and getVehicleId/setVehicleId map to selectedVehicleId.
 * Each write runs one adapter or shared statement inside a transaction that is ended in finally.
 * getSelectedVehicle returns LiveData that is re-queried whenever the table changes.
 */
package app.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;

import com.octo.mbcd.consumer.roomdatabase.dao.SelectedVehicleDAO;
import com.octo.mbcd.consumer.roomdatabase.entities.SelectedVehicleEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class SelectedVehicleDaoImpl implements SelectedVehicleDAO {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<SelectedVehicleEntity> insertionAdapter;

    private final EntityDeletionOrUpdateAdapter<SelectedVehicleEntity> updateAdapter;

    /**
     * The only statement here that deletes rows; a row is removed only when both selectedVehicleId
     * and email match.
     */
    private final SharedSQLiteStatement deleteStatement;

    public SelectedVehicleDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.insertionAdapter = new EntityInsertionAdapter<SelectedVehicleEntity>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE means a row that conflicts with a table constraint replaces
                // the existing row instead of failing, unlike the OR ABORT inserts used elsewhere.
                return "INSERT OR REPLACE INTO `SelectedVehicleEntity` (`email`,`selectedVehicleId`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SelectedVehicleEntity value) {
                if (value.getVin() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getVin());
                }
                // The vehicle id is bound without a null check, unlike the email column.
                stmt.bindLong(2, value.getVehicleId());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<SelectedVehicleEntity>(__db) {
            @Override
            public String createQuery() {
                // Placeholders 1 and 3 both take getVin(), so the WHERE clause matches the row
                // with the entity's own email. In practice this changes only selectedVehicleId.
                return "UPDATE OR ABORT `SelectedVehicleEntity` SET `email` = ?,`selectedVehicleId` = ? WHERE `email` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SelectedVehicleEntity value) {
                if (value.getVin() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getVin());
                }
                stmt.bindLong(2, value.getVehicleId());
                if (value.getVin() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getVin());
                }
            }
        };
        this.deleteStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM SelectedVehicleEntity WHERE selectedVehicleId = ? AND email = ?";
                return _query;
            }
        };
    }

    @Override
    public LiveData<SelectedVehicleEntity> getSelectedVehicle(final String email) {
        // LIMIT 1 returns at most one row even when several rows share the email.
        final String _sql = "SELECT * FROM SelectedVehicleEntity WHERE email = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (email == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, email);
        }
        return this.database.getInvalidationTracker().createLiveData(new String[]{"SelectedVehicleEntity"}, false, new Callable<SelectedVehicleEntity>() {
            @Override
            public SelectedVehicleEntity call() throws Exception {
                final Cursor _cursor = DBUtil.query(SelectedVehicleDaoImpl.this.database, _statement, false, null);
                try {
                    // The email column's index is stored as _cursorIndexOfVin and feeds setVin.
                    final int _cursorIndexOfVin = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
                    final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "selectedVehicleId");
                    final SelectedVehicleEntity _result;
                    if (_cursor.moveToFirst()) {
                        _result = new SelectedVehicleEntity();
                        _result.setVin(_cursor.isNull(_cursorIndexOfVin) ? null : _cursor.getString(_cursorIndexOfVin));
                        // selectedVehicleId is read with getInt and, unlike email, is not checked
                        // with isNull first.
                        _result.setVehicleId(_cursor.getInt(_cursorIndexOfVehicleId));
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Deletes the row whose selectedVehicleId equals id and whose email equals carIdentifier. For
     * example, id 5 removes only that email's row for vehicle 5, and nothing is inserted
     * afterwards.
     */
    @Override
    public void updateSelectedVehicle(final String carIdentifier, final int id) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deleteStatement.acquire();
        // id fills placeholder 1 (selectedVehicleId) and carIdentifier fills placeholder 2
        // (email), matching the order in the DELETE text.
        _stmt.bindLong(1, id);
        if (carIdentifier == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, carIdentifier);
        }
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            // endTransaction() and release(_stmt) both sit in finally, so they run even if
            // executeUpdateDelete() throws.
            this.database.endTransaction();
            this.deleteStatement.release(_stmt);
        }
    }

    @Override
    public void insert(final SelectedVehicleEntity selectedVehicle) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // A single entity goes through insert, between beginTransaction() and endTransaction(), with
            // setTransactionSuccessful() called only after it succeeds.
            this.insertionAdapter.insert(selectedVehicle);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int update(final SelectedVehicleEntity... vehicle) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            int _total = 0;
            // Returns the rows changed, summed over all given entities; an entity whose email
            // matches no row adds 0.
            _total += this.updateAdapter.handleMultiple(vehicle);
            this.database.setTransactionSuccessful();
            return _total;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns an empty list because the two columns need no type converters.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
