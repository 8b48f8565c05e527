/*
 * Stores and reads account rows holding an email, a password and a biometricEncryption string in
 * the AccountBiometricEntity table through Room. The three writes each run as a blocking call
 * inside their own transaction, reusing statements compiled once in the constructor. The two reads
 * return LiveData that Room's invalidation tracker re-queries whenever that table changes. All
 * statements and queries share the one RoomDatabase passed in, and every bound argument maps Java
 * null to SQL NULL rather than skipping the column.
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

import com.octo.mbcd.consumer.roomdatabase.dao.AccountBiometricDAO;
import com.octo.mbcd.consumer.roomdatabase.entities.AccountBiometricEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

// region AccountBiometricDAO implementation
public final class AccountBiometricDaoImpl implements AccountBiometricDAO {
    /**
     * Shared by every statement, adapter and query here; its transactions wrap each write.
     */
    private final RoomDatabase database;

    /**
     * Compiles the INSERT once and binds each entity's fields in column order id, email, password,
     * biometricEncryption, so parameter index n is the n-th listed column.
     */
    private final EntityInsertionAdapter<AccountBiometricEntity> insertAdapter;

    /**
     * One compiled DELETE reused across calls; each acquire must be matched by a release, which
     * deleteByUserId does in its finally block.
     */
    private final SharedSQLiteStatement deleteByUserIdStatement;

    /**
     * One compiled UPDATE reused across calls; saveCredentials acquires it and releases it in its
     * finally block.
     */
    private final SharedSQLiteStatement saveCredentialsStatement;

    public AccountBiometricDaoImpl(RoomDatabase database) {
        this.database = database;
        // OR ABORT makes a key conflict throw, and the whole call rolls back.
        this.insertAdapter = new EntityInsertionAdapter<AccountBiometricEntity>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `AccountBiometricEntity` (`id`,`email`,`password`,`biometricEncryption`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AccountBiometricEntity value) {
                // A null id is bound as SQL NULL instead of being unboxed to a long, so the key
                // value is left to the table's definition.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (value.getEmail() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getEmail());
                }
                if (value.getPassword() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getPassword());
                }
                if (value.getBiometricEncryption() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getBiometricEncryption());
                }
            }
        };
        this.deleteByUserIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM AccountBiometricEntity WHERE email = ?";
            }
        };
        this.saveCredentialsStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Only the row stored for the given email is updated.
                return "UPDATE AccountBiometricEntity SET email = ?, password = ?, biometricEncryption = ? WHERE email = ?";
            }
        };
    }

    /**
     * All entities go in one transaction: either every one is inserted or none are.
     */
    @Override
    public void insert(AccountBiometricEntity... args) {
        // Room throws here if called from inside a suspending transaction, since this method only
        // runs as a blocking call.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertAdapter.insert(args);
            // Marking success before endTransaction is what commits; if insert throws, this is
            // skipped and endTransaction rolls back the whole batch.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Maps only the first row; which one that is is not fixed by the query.
     */
    @Override
    public LiveData<AccountBiometricEntity> getAccountBiometric() {
        // Takes a statement with zero bind arguments from Room's pool; only the finalize below
        // returns it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM AccountBiometricEntity", 0);
        // The table name is what the tracker watches: any commit touching AccountBiometricEntity
        // re-runs call() while the LiveData has observers, and false means the query is not
        // wrapped in a transaction.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"AccountBiometricEntity"}, false, new Callable<AccountBiometricEntity>() {
            @Override
            public AccountBiometricEntity call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Column indexes are looked up by name on each run, and a missing column
                    // throws rather than reading the wrong index.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
                    final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
                    final int _cursorIndexOfBiometricEncryption = CursorUtil.getColumnIndexOrThrow(_cursor, "biometricEncryption");
                    final AccountBiometricEntity _result;
                    // An empty table yields null, and observers receive that null as the value.
                    if (_cursor.moveToFirst()) {
                        _result = new AccountBiometricEntity();
                        // Each column is checked with isNull first because Cursor's getters do not
                        // report NULL, so this keeps a NULL column as a null field.
                        final Long _tmpId;
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                        }
                        _result.setId(_tmpId);
                        final String _tmpEmail;
                        if (_cursor.isNull(_cursorIndexOfEmail)) {
                            _tmpEmail = null;
                        } else {
                            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                        }
                        _result.setEmail(_tmpEmail);
                        final String _tmpPassword;
                        if (_cursor.isNull(_cursorIndexOfPassword)) {
                            _tmpPassword = null;
                        } else {
                            _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
                        }
                        _result.setPassword(_tmpPassword);
                        final String _tmpBiometricEncryption;
                        if (_cursor.isNull(_cursorIndexOfBiometricEncryption)) {
                            _tmpBiometricEncryption = null;
                        } else {
                            _tmpBiometricEncryption = _cursor.getString(_cursorIndexOfBiometricEncryption);
                        }
                        _result.setBiometricEncryption(_tmpBiometricEncryption);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Closed on every path, including a mapping exception, so each re-run opens a
                    // fresh cursor.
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
     * The argument is bound once here, so every re-run of the query uses this same value.
     */
    @Override
    public LiveData<AccountBiometricEntity> getBiometricByUserId(String userID) {
        // The single placeholder is compared against the email column.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM AccountBiometricEntity WHERE email=?", 1);
        if (userID == null) {
            // A null argument binds NULL, and email = NULL is never true in SQL, so the LiveData
            // then always yields null, even for rows whose email is NULL.
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, userID);
        }
        return this.database.getInvalidationTracker().createLiveData(new String[]{"AccountBiometricEntity"}, false, new Callable<AccountBiometricEntity>() {
            @Override
            public AccountBiometricEntity call() throws Exception {
                // The same row mapping as getAccountBiometric, limited to rows whose email equals
                // the bound value; if several rows match, only the first one the cursor returns is
                // mapped.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
                    final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
                    final int _cursorIndexOfBiometricEncryption = CursorUtil.getColumnIndexOrThrow(_cursor, "biometricEncryption");
                    final AccountBiometricEntity _result;
                    if (_cursor.moveToFirst()) {
                        _result = new AccountBiometricEntity();
                        final Long _tmpId;
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                        }
                        _result.setId(_tmpId);
                        final String _tmpEmail;
                        if (_cursor.isNull(_cursorIndexOfEmail)) {
                            _tmpEmail = null;
                        } else {
                            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                        }
                        _result.setEmail(_tmpEmail);
                        final String _tmpPassword;
                        if (_cursor.isNull(_cursorIndexOfPassword)) {
                            _tmpPassword = null;
                        } else {
                            _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
                        }
                        _result.setPassword(_tmpPassword);
                        final String _tmpBiometricEncryption;
                        if (_cursor.isNull(_cursorIndexOfBiometricEncryption)) {
                            _tmpBiometricEncryption = null;
                        } else {
                            _tmpBiometricEncryption = _cursor.getString(_cursorIndexOfBiometricEncryption);
                        }
                        _result.setBiometricEncryption(_tmpBiometricEncryption);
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
     * Removes every row stored for that email.
     */
    @Override
    public void deleteByUserId(String userID) {
        this.database.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction begins and released after it ends, so
        // the finally returns it to the shared slot even if the delete throws.
        final SupportSQLiteStatement _stmt = this.deleteByUserIdStatement.acquire();
        if (userID == null) {
            // A null argument deletes nothing, because WHERE email = NULL matches no row.
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, userID);
        }
        this.database.beginTransaction();
        try {
            // The affected-row count is discarded, so callers cannot tell whether any row matched.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteByUserIdStatement.release(_stmt);
        }
    }

    /**
     * If no row has the given email, nothing changes.
     */
    @Override
    public void saveCredentials(String email, String password, String biometricEncrypt) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.saveCredentialsStatement.acquire();
        // The email fills both index 1 (SET email) and index 4 (WHERE email), so the matched row
        // keeps its email and only password and biometricEncryption change. Example:
        // saveCredentials("a", "p", "k") binds a, p, k, a, giving SET email='a', password='p',
        // biometricEncryption='k' WHERE email='a'.
        if (email == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, email);
        }
        if (password == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, password);
        }
        if (biometricEncrypt == null) {
            _stmt.bindNull(3);
        } else {
            _stmt.bindString(3, biometricEncrypt);
        }
        // A null email binds NULL here too, and comparing with NULL matches no row, so nothing is
        // updated.
        if (email == null) {
            _stmt.bindNull(4);
        } else {
            _stmt.bindString(4, email);
        }
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.saveCredentialsStatement.release(_stmt);
        }
    }

    /**
     * Empty because every column maps directly to a Long or a String, so no type converters are
     * needed.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
// endregion
