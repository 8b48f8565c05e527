/*
 * Implements LoginDAO on a Room database for LoginEntity rows. It turns each entity into
 * positional SQL arguments for insert and update, and turns query cursors back into entities.
 * Writes go through entity adapters or shared single-statement objects, each run inside a
 * transaction that is ended in a finally block. The two reads return LiveData from the
 * invalidation tracker, so their query reruns whenever the LoginEntity table changes and emits one
 * entity or null. Booleans are stored as 1/0 integers, and null strings or ids are stored as SQL
 * NULL.
 */
package app.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.octo.mbcd.consumer.roomdatabase.dao.LoginDAO;
import com.octo.mbcd.consumer.roomdatabase.entities.LoginEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

// region LoginDAO implementation
public final class LoginDaoImpl implements LoginDAO {
    /**
     * Database that every adapter and statement is bound to; it also supplies the transactions and
     * the invalidation tracker used by the LiveData reads.
     */
    private final RoomDatabase database;

    /**
     * Writes all fifteen columns of one entity per row; used only by insert.
     */
    private final EntityInsertionAdapter<LoginEntity> insertAdapter;

    /**
     * Rewrites every column of the row whose id equals the entity's id; used only by update.
     */
    private final EntityDeletionOrUpdateAdapter<LoginEntity> updateAdapter;

    /**
     * Sets selectedVehicleId on every row whose email matches the bound argument; it is acquired
     * and released like the other shared statements.
     */
    private final SharedSQLiteStatement updateVehicleStatement;

    /**
     * Reused by updateSessionToken; holds two arguments, the new token first and the email filter
     * second.
     */
    private final SharedSQLiteStatement updateSessionTokenStatement;

    /**
     * Unfiltered delete reused by deleteAll.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * Deletes rows whose email equals the single bound argument.
     */
    private final SharedSQLiteStatement deleteByEmailStatement;

    /**
     * Builds each adapter and shared statement once, so later calls reuse the same objects instead
     * of creating SQL per call.
     */
    public LoginDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<LoginEntity>(database) {
            @Override
            public String createQuery() {
                // Column order here fixes the bind indexes 1 to 15 used below. Adding or moving a
                // column means changing this SQL, both bind methods and both cursor readers
                // together. With OR ABORT, a constraint conflict makes the insert throw, and the
                // surrounding transaction in insert then rolls back.
                return "INSERT OR ABORT INTO `LoginEntity` (`id`,`success`,`sessionToken`,`sessionTokenValidSeconds`,`customerId`,`consumerId`,`isVehicleScanned`,`email`,`selectedVehicleId`,`dealerId`,`termsOfUseCheck`,`biometricEncryption`,`password`,`isEnabledDoInBackground`,`enableDiagnosticsDebug`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LoginEntity value) {
                // A null id is written as SQL NULL rather than 0; the readers map NULL back to a
                // null Long.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }

                // Booleans are stored as 1 or 0. The readers treat any nonzero value as true.
                stmt.bindLong(2, value.getSuccess() ? 1L : 0L);

                if (value.getSessionToken() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getSessionToken());
                }

                // Stored as a REAL, so a validity of 3600 is written as 3600.0 and read back with
                // getDouble.
                stmt.bindDouble(4, value.getSessionTokenValidSeconds());

                stmt.bindLong(5, value.getCustomerId());

                stmt.bindLong(6, value.getConsumerId());

                stmt.bindLong(7, value.getVehicleScanned() ? 1L : 0L);

                if (value.getEmail() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getEmail());
                }

                stmt.bindLong(9, value.getSelectedVehicleId());

                stmt.bindLong(10, value.getDealerId());

                stmt.bindLong(11, value.getTermsOfUseCheck() ? 1L : 0L);

                if (value.getBiometricEncryption() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getBiometricEncryption());
                }

                // The column is named password but is filled from getEncryptedPassword. The
                // readers map the password column back through setEncryptedPassword, so both names
                // must change together.
                if (value.getEncryptedPassword() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.getEncryptedPassword());
                }

                // Same 1/0 encoding as the other flags, passed as an int that widens to long.
                int _tmp3;
                _tmp3 = value.getEnabledDoInBackground() ? 1 : 0;
                stmt.bindLong(14, _tmp3);

                int _tmp4;
                _tmp4 = value.getEnableDiagnosticsDebug() ? 1 : 0;
                stmt.bindLong(15, _tmp4);
            }
        };
        // Uses sixteen placeholders: fifteen for the SET list in the same order as the insert, and
        // a sixteenth for the WHERE id match.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<LoginEntity>(database) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `LoginEntity` SET `id` = ?,`success` = ?,`sessionToken` = ?,`sessionTokenValidSeconds` = ?,`customerId` = ?,`consumerId` = ?,`isVehicleScanned` = ?,`email` = ?,`selectedVehicleId` = ?,`dealerId` = ?,`termsOfUseCheck` = ?,`biometricEncryption` = ?,`password` = ?,`isEnabledDoInBackground` = ?,`enableDiagnosticsDebug` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LoginEntity value) {
                // The id is set to its own value, so the row keeps its key and only the other
                // columns change.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }

                stmt.bindLong(2, value.getSuccess() ? 1L : 0L);

                if (value.getSessionToken() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getSessionToken());
                }

                stmt.bindDouble(4, value.getSessionTokenValidSeconds());

                stmt.bindLong(5, value.getCustomerId());

                stmt.bindLong(6, value.getConsumerId());

                stmt.bindLong(7, value.getVehicleScanned() ? 1L : 0L);

                if (value.getEmail() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getEmail());
                }

                stmt.bindLong(9, value.getSelectedVehicleId());

                stmt.bindLong(10, value.getDealerId());

                stmt.bindLong(11, value.getTermsOfUseCheck() ? 1L : 0L);

                if (value.getBiometricEncryption() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getBiometricEncryption());
                }

                if (value.getEncryptedPassword() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.getEncryptedPassword());
                }

                int _tmp3;
                _tmp3 = value.getEnabledDoInBackground() ? 1 : 0;
                stmt.bindLong(14, _tmp3);

                int _tmp4;
                _tmp4 = value.getEnableDiagnosticsDebug() ? 1 : 0;
                stmt.bindLong(15, _tmp4);

                // Argument of the WHERE `id` = ? clause
                if (value.getId() == null) {
                    // With a null id the clause becomes id = NULL, which SQL never treats as true.
                    // An entity without an id therefore updates no row and adds 0 to update's
                    // count.
                    stmt.bindNull(16);
                } else {
                    stmt.bindLong(16, value.getId());
                }
            }
        };
        this.updateVehicleStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Matches email by exact equality; no row changes when the email is absent.
                return "UPDATE LoginEntity SET selectedVehicleId = ? WHERE email = ?";
            }
        };
        this.updateSessionTokenStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Replaces only the token. The validity seconds and every other column are left as
                // they were.
                return "UPDATE LoginEntity SET sessionToken = ? WHERE email = ?";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Without a WHERE clause every row is removed, and executeUpdateDelete reports how
                // many.
                return "DELETE FROM LoginEntity";
            }
        };
        this.deleteByEmailStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // The parentheses around the placeholder do not change the match; it is a plain
                // equality test on email.
                return "DELETE FROM LoginEntity WHERE email = (?)";
            }
        };
    }

    /**
     * All entities in the array are written in one transaction. If the third of three inserts
     * throws, setTransactionSuccessful is skipped and endTransaction rolls back the first two as
     * well.
     */
    @Override
    public void insert(LoginEntity... loginEntity) {
        // Room throws here if the call is made from a suspending transaction, so this blocking
        // transaction is not nested inside one.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertAdapter.insert(loginEntity);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the total number of rows changed. For example, with two entities where only one id
     * exists in the table, handleMultiple adds 1 + 0 and the method returns 1.
     */
    @Override
    public int update(LoginEntity... loginEntity) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            int _total = 0;
            _total += this.updateAdapter.handleMultiple(loginEntity);
            // Marked successful only after every entity is handled; an exception from any one of
            // them rolls back the whole batch.
            this.database.setTransactionSuccessful();
            return _total;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int deleteAll() {
        this.database.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction and released in the finally
        // block, so it goes back for reuse even when the delete throws.
        final SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            // The count is read inside the transaction, and the finally block still runs before
            // the value reaches the caller.
            final int _result = _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(_stmt);
        }
    }

    /**
     * Sets the token on rows matching email. The number of affected rows is not passed back, so
     * callers cannot tell whether any row matched.
     */
    @Override
    public void updateSessionToken(String email, String sessionToken) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.updateSessionTokenStatement.acquire();
        // A null token is bound as NULL and clears the column. Index 1 is the SET value and index
        // 2 is the WHERE value, matching the order in the SQL; swapping them would write the email
        // into the token column.
        if (sessionToken == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, sessionToken);
        }
        // A null email gives email = NULL, which matches no row.
        if (email == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, email);
        }
        // Arguments are bound before the transaction begins; only the execution runs inside it.
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateSessionTokenStatement.release(_stmt);
        }
    }

    /**
     * Returns observable data for the row with this email. The bound query is built once and
     * reused each time the table changes. With no match the LiveData emits null. If several rows
     * share the email, only the first row the cursor returns is used, and the query sets no order
     * for them.
     */
    @Override
    public LiveData<LoginEntity> getLoginByEmail(String email) {
        // Takes a pooled query with room for one argument; the finalize method below returns it to
        // the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM LoginEntity WHERE email = ?", 1);
        int _argIndex = 1;
        if (email == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, email);
        }

        // Only the LoginEntity table is watched, so writes to other tables never rerun this query.
        // The false flag runs the callable outside a transaction, and Room calls it off the main
        // thread while the LiveData is observed.
        return database.getInvalidationTracker().createLiveData(new String[]{"LoginEntity"}, false, new Callable<LoginEntity>() {
            @Override
            public LoginEntity call() throws Exception {
                // Runs the shared query without copying the cursor and without a cancellation
                // signal.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Columns are looked up by name, and a missing one throws, so the column order
                    // of SELECT * does not matter.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfSuccess = CursorUtil.getColumnIndexOrThrow(_cursor, "success");
                    final int _cursorIndexOfSessionToken = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionToken");
                    final int _cursorIndexOfSessionTokenValidSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionTokenValidSeconds");
                    final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
                    final int _cursorIndexOfConsumerId = CursorUtil.getColumnIndexOrThrow(_cursor, "consumerId");
                    final int _cursorIndexOfIsVehicleScanned = CursorUtil.getColumnIndexOrThrow(_cursor, "isVehicleScanned");
                    final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
                    final int _cursorIndexOfSelectedVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "selectedVehicleId");
                    final int _cursorIndexOfDealerId = CursorUtil.getColumnIndexOrThrow(_cursor, "dealerId");
                    final int _cursorIndexOfTermsOfUseCheck = CursorUtil.getColumnIndexOrThrow(_cursor, "termsOfUseCheck");
                    final int _cursorIndexOfBiometricEncryption = CursorUtil.getColumnIndexOrThrow(_cursor, "biometricEncryption");
                    final int _cursorIndexOfEncryptedPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
                    final int _cursorIndexOfIsEnabledDoInBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabledDoInBackground");
                    final int _cursorIndexOfEnableDiagnosticsDebug = CursorUtil.getColumnIndexOrThrow(_cursor, "enableDiagnosticsDebug");

                    final LoginEntity _result;
                    // An empty cursor yields null instead of throwing, so observers must handle a
                    // null entity.
                    if (_cursor.moveToFirst()) {
                        _result = new LoginEntity();
                        final Long _tmpId;
                        // Checking isNull before getLong keeps a NULL id as null rather than 0.
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                        }
                        _result.setId(_tmpId);
                        final boolean _tmpSuccess;
                        final int _tmp;
                        // Any nonzero stored value reads as true, so both 1 and 2 give true.
                        _tmp = _cursor.getInt(_cursorIndexOfSuccess);
                        _tmpSuccess = _tmp != 0;
                        _result.setSuccess(_tmpSuccess);
                        final String _tmpSessionToken;
                        if (_cursor.isNull(_cursorIndexOfSessionToken)) {
                            _tmpSessionToken = null;
                        } else {
                            _tmpSessionToken = _cursor.getString(_cursorIndexOfSessionToken);
                        }
                        _result.setSessionToken(_tmpSessionToken);
                        final double _tmpSessionTokenValidSeconds;
                        // Read as a double to match the REAL bind in both adapters.
                        _tmpSessionTokenValidSeconds = _cursor.getDouble(_cursorIndexOfSessionTokenValidSeconds);
                        _result.setSessionTokenValidSeconds(_tmpSessionTokenValidSeconds);
                        final int _tmpCustomerId;
                        _tmpCustomerId = _cursor.getInt(_cursorIndexOfCustomerId);
                        _result.setCustomerId(_tmpCustomerId);
                        final int _tmpConsumerId;
                        _tmpConsumerId = _cursor.getInt(_cursorIndexOfConsumerId);
                        _result.setConsumerId(_tmpConsumerId);
                        final boolean _tmpIsVehicleScanned;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsVehicleScanned);
                        _tmpIsVehicleScanned = _tmp_1 != 0;
                        _result.setVehicleScanned(_tmpIsVehicleScanned);
                        final String _tmpEmail;
                        if (_cursor.isNull(_cursorIndexOfEmail)) {
                            _tmpEmail = null;
                        } else {
                            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                        }
                        _result.setEmail(_tmpEmail);
                        final int _tmpSelectedVehicleId;
                        _tmpSelectedVehicleId = _cursor.getInt(_cursorIndexOfSelectedVehicleId);
                        _result.setSelectedVehicleId(_tmpSelectedVehicleId);
                        final int _tmpDealerId;
                        _tmpDealerId = _cursor.getInt(_cursorIndexOfDealerId);
                        _result.setDealerId(_tmpDealerId);
                        final boolean _tmpTermsOfUseCheck;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfTermsOfUseCheck);
                        _tmpTermsOfUseCheck = _tmp_2 != 0;
                        _result.setTermsOfUseCheck(_tmpTermsOfUseCheck);
                        final String _tmpBiometricEncryption;
                        if (_cursor.isNull(_cursorIndexOfBiometricEncryption)) {
                            _tmpBiometricEncryption = null;
                        } else {
                            _tmpBiometricEncryption = _cursor.getString(_cursorIndexOfBiometricEncryption);
                        }
                        _result.setBiometricEncryption(_tmpBiometricEncryption);
                        final String _tmpEncryptedPassword;
                        // The password column feeds setEncryptedPassword, the reverse of the
                        // getter used when binding index 13.
                        if (_cursor.isNull(_cursorIndexOfEncryptedPassword)) {
                            _tmpEncryptedPassword = null;
                        } else {
                            _tmpEncryptedPassword = _cursor.getString(_cursorIndexOfEncryptedPassword);
                        }
                        _result.setEncryptedPassword(_tmpEncryptedPassword);
                        final boolean _tmpIsEnabledDoInBackground;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfIsEnabledDoInBackground);
                        _tmpIsEnabledDoInBackground = _tmp_3 != 0;
                        _result.setEnabledDoInBackground(_tmpIsEnabledDoInBackground);
                        final boolean _tmpEnableDiagnosticsDebug;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfEnableDiagnosticsDebug);
                        _tmpEnableDiagnosticsDebug = _tmp_4 != 0;
                        _result.setEnableDiagnosticsDebug(_tmpEnableDiagnosticsDebug);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The cursor is closed in finally, so a column lookup that throws does not
                    // leave it open.
                    _cursor.close();
                }
            }

            // The pooled query is released only when this callable is garbage-collected, because
            // every rerun of the LiveData needs the same bound statement.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Returns observable data for the row with the highest id. For example, with ids 3, 7 and 5 it
     * emits row 7, and on an empty table it emits null. Any insert, update or delete on
     * LoginEntity reruns it.
     */
    @Override
    public LiveData<LoginEntity> getLatestLogin() {
        // Needs no arguments, so the pooled query is acquired with a bind count of 0.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM LoginEntity ORDER BY id DESC LIMIT 1", 0);

        // Watches the same single table as getLoginByEmail, outside a transaction.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"LoginEntity"}, false, new Callable<LoginEntity>() {
            @Override
            public LoginEntity call() throws Exception {
                // With LIMIT 1 the cursor holds at most one row, so moveToFirst below decides
                // between that row and null.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfSuccess = CursorUtil.getColumnIndexOrThrow(_cursor, "success");
                    final int _cursorIndexOfSessionToken = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionToken");
                    final int _cursorIndexOfSessionTokenValidSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionTokenValidSeconds");
                    final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
                    final int _cursorIndexOfConsumerId = CursorUtil.getColumnIndexOrThrow(_cursor, "consumerId");
                    final int _cursorIndexOfIsVehicleScanned = CursorUtil.getColumnIndexOrThrow(_cursor, "isVehicleScanned");
                    final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
                    final int _cursorIndexOfSelectedVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "selectedVehicleId");
                    final int _cursorIndexOfDealerId = CursorUtil.getColumnIndexOrThrow(_cursor, "dealerId");
                    final int _cursorIndexOfTermsOfUseCheck = CursorUtil.getColumnIndexOrThrow(_cursor, "termsOfUseCheck");
                    final int _cursorIndexOfBiometricEncryption = CursorUtil.getColumnIndexOrThrow(_cursor, "biometricEncryption");
                    final int _cursorIndexOfEncryptedPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
                    final int _cursorIndexOfIsEnabledDoInBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabledDoInBackground");
                    final int _cursorIndexOfEnableDiagnosticsDebug = CursorUtil.getColumnIndexOrThrow(_cursor, "enableDiagnosticsDebug");

                    final LoginEntity _result;
                    // The field mapping below is the same as in getLoginByEmail; a column change
                    // must be made in both readers.
                    if (_cursor.moveToFirst()) {
                        _result = new LoginEntity();
                        final Long _tmpId;
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                        }
                        _result.setId(_tmpId);
                        final boolean _tmpSuccess;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfSuccess);
                        _tmpSuccess = _tmp != 0;
                        _result.setSuccess(_tmpSuccess);
                        final String _tmpSessionToken;
                        if (_cursor.isNull(_cursorIndexOfSessionToken)) {
                            _tmpSessionToken = null;
                        } else {
                            _tmpSessionToken = _cursor.getString(_cursorIndexOfSessionToken);
                        }
                        _result.setSessionToken(_tmpSessionToken);
                        final double _tmpSessionTokenValidSeconds;
                        _tmpSessionTokenValidSeconds = _cursor.getDouble(_cursorIndexOfSessionTokenValidSeconds);
                        _result.setSessionTokenValidSeconds(_tmpSessionTokenValidSeconds);
                        final int _tmpCustomerId;
                        _tmpCustomerId = _cursor.getInt(_cursorIndexOfCustomerId);
                        _result.setCustomerId(_tmpCustomerId);
                        final int _tmpConsumerId;
                        _tmpConsumerId = _cursor.getInt(_cursorIndexOfConsumerId);
                        _result.setConsumerId(_tmpConsumerId);
                        final boolean _tmpIsVehicleScanned;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsVehicleScanned);
                        _tmpIsVehicleScanned = _tmp_1 != 0;
                        _result.setVehicleScanned(_tmpIsVehicleScanned);
                        final String _tmpEmail;
                        if (_cursor.isNull(_cursorIndexOfEmail)) {
                            _tmpEmail = null;
                        } else {
                            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                        }
                        _result.setEmail(_tmpEmail);
                        final int _tmpSelectedVehicleId;
                        _tmpSelectedVehicleId = _cursor.getInt(_cursorIndexOfSelectedVehicleId);
                        _result.setSelectedVehicleId(_tmpSelectedVehicleId);
                        final int _tmpDealerId;
                        _tmpDealerId = _cursor.getInt(_cursorIndexOfDealerId);
                        _result.setDealerId(_tmpDealerId);
                        final boolean _tmpTermsOfUseCheck;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfTermsOfUseCheck);
                        _tmpTermsOfUseCheck = _tmp_2 != 0;
                        _result.setTermsOfUseCheck(_tmpTermsOfUseCheck);
                        final String _tmpBiometricEncryption;
                        if (_cursor.isNull(_cursorIndexOfBiometricEncryption)) {
                            _tmpBiometricEncryption = null;
                        } else {
                            _tmpBiometricEncryption = _cursor.getString(_cursorIndexOfBiometricEncryption);
                        }
                        _result.setBiometricEncryption(_tmpBiometricEncryption);
                        final String _tmpEncryptedPassword;
                        if (_cursor.isNull(_cursorIndexOfEncryptedPassword)) {
                            _tmpEncryptedPassword = null;
                        } else {
                            _tmpEncryptedPassword = _cursor.getString(_cursorIndexOfEncryptedPassword);
                        }
                        _result.setEncryptedPassword(_tmpEncryptedPassword);
                        final boolean _tmpIsEnabledDoInBackground;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfIsEnabledDoInBackground);
                        _tmpIsEnabledDoInBackground = _tmp_3 != 0;
                        _result.setEnabledDoInBackground(_tmpIsEnabledDoInBackground);
                        final boolean _tmpEnableDiagnosticsDebug;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfEnableDiagnosticsDebug);
                        _tmpEnableDiagnosticsDebug = _tmp_4 != 0;
                        _result.setEnableDiagnosticsDebug(_tmpEnableDiagnosticsDebug);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Closing here, and not in finalize, frees the cursor after each run, while
                    // the query itself stays in use.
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
     * Returns an immutable shared empty list; adding to it throws UnsupportedOperationException.
     */
    public static List<Class<?>> emptyClassList() {
        return Collections.emptyList();
    }
}
// endregion
