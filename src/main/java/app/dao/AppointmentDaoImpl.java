/*
 * Stores and reads appointment rows in the AppointmentEntity table through Room. One adapter binds
 * each entity's seven fields to an INSERT OR REPLACE statement, and insertAll runs it for a whole
 * list inside one transaction. getAppointments returns LiveData that runs its query again whenever
 * the table is invalidated, so a later insertAll or deleteAll reaches its observers. deleteAll
 * reuses one prepared DELETE statement, acquired and released around each call.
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

import com.octo.mbcd.consumer.roomdatabase.dao.AppointmentDAO;
import com.octo.mbcd.consumer.roomdatabase.entities.AppointmentEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

// region AppointmentDAO implementation
public final class AppointmentDaoImpl implements AppointmentDAO {
    /**
     * The same database backs every statement here and supplies the transactions and the
     * invalidation tracker that drives the LiveData.
     */
    private final RoomDatabase database;

    /**
     * Built once in the constructor and reused for each insertAll call.
     */
    private final EntityInsertionAdapter<AppointmentEntity> insertAdapter;

    /**
     * A SharedSQLiteStatement hands out one compiled statement to a caller at a time, so every
     * acquire needs a matching release.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    public AppointmentDaoImpl(RoomDatabase database) {
        this.database = database;
        // OR REPLACE: a booking saved again replaces its earlier row.
        this.insertAdapter = new EntityInsertionAdapter<AppointmentEntity>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `AppointmentEntity` (`consumerBookingId`,`appointment`,`bookingType`,`bookingLocation`,`bookingStatus`,`comments`,`email`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AppointmentEntity value) {
                // Bind indexes are 1-based and follow the column order of the INSERT, from
                // consumerBookingId at 1 to email at 7. A null field binds SQL NULL; otherwise a
                // booking id of 42 is unboxed and bound as bindLong(1, 42).
                if (value.getConsumerBookingId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getConsumerBookingId());
                }
                if (value.getAppointment() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getAppointment());
                }
                if (value.getBookingType() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getBookingType());
                }
                if (value.getBookingLocation() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getBookingLocation());
                }
                // bookingStatus is an Integer, so it is widened to a long for binding, just as
                // consumerBookingId is.
                if (value.getBookingStatus() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, value.getBookingStatus());
                }
                if (value.getComments() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getComments());
                }
                if (value.getEmail() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getEmail());
                }
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM AppointmentEntity";
            }
        };
    }

    /**
     * All rows go in one transaction: either every one is written or none are.
     */
    @Override
    public void insertAll(List<AppointmentEntity> appointments) {
        // Room's check that this blocking call is not running inside a suspending coroutine
        // transaction on this thread.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Each entity in the list is bound and executed in turn. If two entities in one list
            // share a booking id, the later one is the row that remains. An empty list writes
            // nothing and commits an empty transaction.
            this.insertAdapter.insert(appointments);
            // endTransaction commits only when this flag has been set. An exception thrown by
            // insert skips this line, so the finally block rolls the transaction back.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns only the appointments stored for the given email.
     */
    @Override
    public LiveData<List<AppointmentEntity>> getAppointments(String email) {
        // A null email binds NULL. In SQL, email = NULL is never true, so that call yields an
        // empty list rather than the rows whose email is null.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM AppointmentEntity WHERE email = ?", 1);
        if (email == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, email);
        }
        // The passed name makes each change to AppointmentEntity invalidate the query and run
        // call() again. The false argument means the query does not run inside a transaction.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"AppointmentEntity"}, false, new Callable<List<AppointmentEntity>>() {
            @Override
            public List<AppointmentEntity> call() throws Exception {
                // Runs the bound query with no cancellation signal, and closes the cursor in the
                // finally block even when mapping a row throws.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Column positions are looked up by name on each run. If a column is missing,
                    // CursorUtil throws instead of reading the wrong column.
                    final int _cursorIndexOfConsumerBookingId = CursorUtil.getColumnIndexOrThrow(_cursor, "consumerBookingId");
                    final int _cursorIndexOfAppointment = CursorUtil.getColumnIndexOrThrow(_cursor, "appointment");
                    final int _cursorIndexOfBookingType = CursorUtil.getColumnIndexOrThrow(_cursor, "bookingType");
                    final int _cursorIndexOfBookingLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "bookingLocation");
                    final int _cursorIndexOfBookingStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "bookingStatus");
                    final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "comments");
                    final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
                    // The list is sized to the row count up front, so filling it never grows it.
                    final List<AppointmentEntity> _result = new ArrayList<AppointmentEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final AppointmentEntity _item;
                        _item = new AppointmentEntity();
                        final Integer _tmpConsumerBookingId;
                        // The isNull check keeps a NULL id as null; without it, getInt would
                        // return 0 and a missing id would look like a real booking id of 0.
                        if (_cursor.isNull(_cursorIndexOfConsumerBookingId)) {
                            _tmpConsumerBookingId = null;
                        } else {
                            _tmpConsumerBookingId = _cursor.getInt(_cursorIndexOfConsumerBookingId);
                        }
                        _item.setConsumerBookingId(_tmpConsumerBookingId);
                        final String _tmpAppointment;
                        if (_cursor.isNull(_cursorIndexOfAppointment)) {
                            _tmpAppointment = null;
                        } else {
                            _tmpAppointment = _cursor.getString(_cursorIndexOfAppointment);
                        }
                        _item.setAppointment(_tmpAppointment);
                        final String _tmpBookingType;
                        if (_cursor.isNull(_cursorIndexOfBookingType)) {
                            _tmpBookingType = null;
                        } else {
                            _tmpBookingType = _cursor.getString(_cursorIndexOfBookingType);
                        }
                        _item.setBookingType(_tmpBookingType);
                        final String _tmpBookingLocation;
                        if (_cursor.isNull(_cursorIndexOfBookingLocation)) {
                            _tmpBookingLocation = null;
                        } else {
                            _tmpBookingLocation = _cursor.getString(_cursorIndexOfBookingLocation);
                        }
                        _item.setBookingLocation(_tmpBookingLocation);
                        final Integer _tmpBookingStatus;
                        if (_cursor.isNull(_cursorIndexOfBookingStatus)) {
                            _tmpBookingStatus = null;
                        } else {
                            _tmpBookingStatus = _cursor.getInt(_cursorIndexOfBookingStatus);
                        }
                        _item.setBookingStatus(_tmpBookingStatus);
                        final String _tmpComments;
                        if (_cursor.isNull(_cursorIndexOfComments)) {
                            _tmpComments = null;
                        } else {
                            _tmpComments = _cursor.getString(_cursorIndexOfComments);
                        }
                        _item.setComments(_tmpComments);
                        final String _tmpEmail;
                        if (_cursor.isNull(_cursorIndexOfEmail)) {
                            _tmpEmail = null;
                        } else {
                            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                        }
                        _item.setEmail(_tmpEmail);
                        _result.add(_item);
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
        // The statement is acquired before the transaction begins and released in the finally
        // block, so it returns to the shared holder even when the delete fails.
        final SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            // The number of rows deleted is ignored; on an empty table the delete affects no rows
            // and still commits.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(_stmt);
        }
    }

    /**
     * Returns an empty list because every column is read and written as an Integer or a String, so
     * no type converter is required.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
// endregion
