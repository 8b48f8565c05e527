/*
 * Stores, changes and reads user profiles in one Room table, ProfileEntity, which has 22 columns,
 * with rows matched by id or by email. The constructor builds an insertion adapter, an update
 * adapter and shared SQL statements, all tied to the same RoomDatabase. Each write method follows
 * the same order: it checks that no suspending transaction is active, begins a transaction, runs
 * one adapter or statement, marks the transaction successful and ends it in finally. getProfile
 * returns LiveData that the database's invalidation tracker re-queries whenever ProfileEntity
 * changes. Every column is bound or read in one fixed order, so the SQL column lists, the bind
 * indices and the getter calls must change together.
 */
package app.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;

import com.octo.mbcd.consumer.roomdatabase.dao.ProfileDAO;
import com.octo.mbcd.consumer.roomdatabase.entities.ProfileEntity;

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

/**
 * Every field is final and set once in the constructor, so the instance keeps no state of its own
 * between calls beyond the prepared adapters and statements.
 */
public final class ProfileDaoImpl implements ProfileDAO {
    /**
     * Every adapter and shared statement below is built on this database, and each write method
     * begins and ends its transaction on it.
     */
    private final RoomDatabase database;

    /**
     * Used by insert(); its statement is INSERT OR ABORT, so a row that breaks a table constraint
     * throws instead of replacing the existing row.
     */
    private final EntityInsertionAdapter<ProfileEntity> insertionAdapter;

    /**
     * Used by update(); it rewrites all 22 columns of the row whose id matches the entity's id.
     */
    private final EntityDeletionOrUpdateAdapter<ProfileEntity> updateAdapter;

    /**
     * One compiled statement that later calls reuse, which is why each acquire() in
     * updateProfileName is paired with a release().
     */
    private final SharedSQLiteStatement updatePhoneStatement;

    private final SharedSQLiteStatement deleteAllStatement;

    private final SharedSQLiteStatement deleteByEmailStatement;

    /**
     * Only stores the database and creates the adapters and statements; no SQL runs while the
     * object is being built.
     */
    public ProfileDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.insertionAdapter = new EntityInsertionAdapter<ProfileEntity>(__db) {
            @Override
            public String createQuery() {
                // The 22 column names line up one-to-one with the 22 placeholders, and bind()
                // fills placeholder n from the nth column. For example, email is the 4th name, so
                // getEmail() is bound at index 4.
                return "INSERT OR ABORT INTO `ProfileEntity` (`id`,`firstName`,`lastName`,`email`,`phone`,`dobDay`,`dobMonth`,`dobYear`,`addressLine1`,`addressLine2`,`city`,`postCode`,`countryId`,`country`,`dateFormat`,`timeFormat`,`distanceFormat`,`timeZone`,`allowContactSMS`,`allowContactEmail`,`allowContactCall`,`languageId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Fills placeholders 1 to 22, because SQLite parameter indices start at 1. Each field
            // is a nullable wrapper, so every field is tested for null and sent through bindNull.
            // Unboxing a null into bindLong would throw a NullPointerException instead.
            @Override
            public void bind(SupportSQLiteStatement stmt, ProfileEntity value) {
                // id is bound like the other fields, so a null id takes the bindNull branch rather
                // than being skipped.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }

                if (value.getFirstName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getFirstName());
                }

                if (value.getLastName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getLastName());
                }

                if (value.getEmail() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getEmail());
                }

                if (value.getPhone() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getPhone());
                }

                if (value.getDobDay() == null) {
                    stmt.bindNull(6);
                } else {
                    // Integer fields such as dobDay unbox and widen to long for bindLong.
                    // getProfile reads them back with getInt, so they round-trip as ints.
                    stmt.bindLong(6, value.getDobDay());
                }

                if (value.getDobMonth() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, value.getDobMonth());
                }

                if (value.getDobYear() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, value.getDobYear());
                }

                if (value.getAddressLine1() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getAddressLine1());
                }

                if (value.getAddressLine2() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getAddressLine2());
                }

                if (value.getCity() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getCity());
                }

                if (value.getPostCode() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getPostCode());
                }

                if (value.getCountryId() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindLong(13, value.getCountryId());
                }

                if (value.getCountry() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getCountry());
                }

                if (value.getDateFormat() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindLong(15, value.getDateFormat());
                }

                if (value.getTimeFormat() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindLong(16, value.getTimeFormat());
                }

                if (value.getDistanceFormat() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindLong(17, value.getDistanceFormat());
                }

                if (value.getTimeZone() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getTimeZone());
                }

                // A Boolean is stored as an integer: true binds 1 and false binds 0. For example,
                // allowContactSMS = true puts 1 at index 19. A null Boolean goes through _tmp as
                // null and binds NULL rather than defaulting to 0.
                final Integer _tmp;
                if (value.getAllowContactSMS() == null) {
                    _tmp = null;
                } else {
                    _tmp = value.getAllowContactSMS() ? 1 : 0;
                }
                if (_tmp == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindLong(19, _tmp);
                }

                // allowContactEmail uses the same true 1, false 0, null NULL mapping, at index 20.
                final Integer _tmp_1;
                if (value.getAllowContactEmail() == null) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = value.getAllowContactEmail() ? 1 : 0;
                }
                if (_tmp_1 == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindLong(20, _tmp_1);
                }

                // allowContactCall uses the same mapping again, at index 21.
                final Integer _tmp_2;
                if (value.getAllowContactCall() == null) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = value.getAllowContactCall() ? 1 : 0;
                }
                if (_tmp_2 == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindLong(21, _tmp_2);
                }

                // languageId is the last column in the INSERT list, so it takes the last
                // placeholder, 22.
                if (value.getLanguageId() == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindLong(22, value.getLanguageId());
                }
            }
        };
        // handleMultiple binds each entity in turn, runs this statement once per entity and adds
        // up the rows each run changed.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<ProfileEntity>(__db) {
            @Override
            public String createQuery() {
                // The SET list includes id, which is set to the same value the WHERE clause
                // matches on, so the row keeps its key. The statement has 23 placeholders in
                // total.
                return "UPDATE OR ABORT `ProfileEntity` SET `id` = ?,`firstName` = ?,`lastName` = ?,`email` = ?,`phone` = ?,`dobDay` = ?,`dobMonth` = ?,`dobYear` = ?,`addressLine1` = ?,`addressLine2` = ?,`city` = ?,`postCode` = ?,`countryId` = ?,`country` = ?,`dateFormat` = ?,`timeFormat` = ?,`distanceFormat` = ?,`timeZone` = ?,`allowContactSMS` = ?,`allowContactEmail` = ?,`allowContactCall` = ?,`languageId` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ProfileEntity value) {
                // Placeholders 1 to 22 follow the same order and the same null handling as the
                // insertion bind().
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }

                if (value.getFirstName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getFirstName());
                }

                if (value.getLastName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getLastName());
                }

                if (value.getEmail() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getEmail());
                }

                if (value.getPhone() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getPhone());
                }

                if (value.getDobDay() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.getDobDay());
                }

                if (value.getDobMonth() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, value.getDobMonth());
                }

                if (value.getDobYear() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, value.getDobYear());
                }

                if (value.getAddressLine1() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getAddressLine1());
                }

                if (value.getAddressLine2() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getAddressLine2());
                }

                if (value.getCity() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getCity());
                }

                if (value.getPostCode() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getPostCode());
                }

                if (value.getCountryId() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindLong(13, value.getCountryId());
                }

                if (value.getCountry() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getCountry());
                }

                if (value.getDateFormat() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindLong(15, value.getDateFormat());
                }

                if (value.getTimeFormat() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindLong(16, value.getTimeFormat());
                }

                if (value.getDistanceFormat() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindLong(17, value.getDistanceFormat());
                }

                if (value.getTimeZone() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getTimeZone());
                }

                final Integer _tmp;
                if (value.getAllowContactSMS() == null) {
                    _tmp = null;
                } else {
                    _tmp = value.getAllowContactSMS() ? 1 : 0;
                }
                if (_tmp == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindLong(19, _tmp);
                }

                final Integer _tmp_1;
                if (value.getAllowContactEmail() == null) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = value.getAllowContactEmail() ? 1 : 0;
                }
                if (_tmp_1 == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindLong(20, _tmp_1);
                }

                final Integer _tmp_2;
                if (value.getAllowContactCall() == null) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = value.getAllowContactCall() ? 1 : 0;
                }
                if (_tmp_2 == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindLong(21, _tmp_2);
                }

                if (value.getLanguageId() == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindLong(22, value.getLanguageId());
                }

                // Placeholder 23 is the WHERE id. A null id binds NULL, and `id` = NULL is never
                // true in SQL, so such an entity matches no row and adds 0 to the total.
                if (value.getId() == null) {
                    stmt.bindNull(23);
                } else {
                    stmt.bindLong(23, value.getId());
                }
            }
        };
        this.updatePhoneStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Only the phone column changes, on every row whose email equals the second
                // parameter; the other 21 columns are left as they are.
                final String _query = "UPDATE ProfileEntity SET phone=? WHERE email = ?";
                return _query;
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // With no WHERE clause, this statement removes every row of ProfileEntity.
                final String _query = "DELETE FROM ProfileEntity";
                return _query;
            }
        };
        this.deleteByEmailStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The parenthesised placeholder acts like a plain ?, matching rows whose email
                // equals the bound value. SQL equality never matches a row whose email is NULL.
                final String _query = "DELETE FROM ProfileEntity WHERE email = (?)";
                return _query;
            }
        };
    }

    /**
     * All given entities go through one insert call, placed between beginTransaction() and
     * endTransaction() with setTransactionSuccessful() before endTransaction().
     */
    @Override
    public void insert(final ProfileEntity... entities) {
        // assertNotSuspendingTransaction() and beginTransaction() are called before any row is
        // written, so a failure in them leaves the table untouched.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // The statement runs once per entity. If any run throws, setTransactionSuccessful() is
            // skipped and endTransaction() rolls back every row this call inserted. For example,
            // three profiles where the second breaks a constraint leave none of the three stored.
            this.insertionAdapter.insert(entities);
            this.database.setTransactionSuccessful();
        } finally {
            // Ending the transaction in finally means a failed insert still closes the transaction
            // instead of leaving the database inside it.
            this.database.endTransaction();
        }
    }

    /**
     * Writes phoneNumber into the phone column of each row whose email matches. The method returns
     * no count, so a call that matches no row finishes without any sign of it.
     */
    @Override
    public void updateProfileName(final String email, final String phoneNumber) {
        this.database.assertNotSuspendingTransaction();
        // Parameters are bound before beginTransaction() is called. A null phone or email takes the
        // bindNull branch, and a null email then matches no row.
        final SupportSQLiteStatement _stmt = this.updatePhoneStatement.acquire();
        if (phoneNumber == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, phoneNumber);
        }
        if (email == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, email);
        }
        this.database.beginTransaction();
        try {
            // executeUpdateDelete returns the number of rows changed, and this method drops that
            // number.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // Releasing the statement inside finally returns it to updatePhoneStatement even when
            // the update throws, so the next call can acquire it again.
            this.updatePhoneStatement.release(_stmt);
        }
    }

    /**
     * Returns the sum that handleMultiple reports for the given entities. The method returns the
     * total only after setTransactionSuccessful() has been called.
     */
    @Override
    public int update(final ProfileEntity... entities) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            int _total = 0;
            // _total starts at 0 and gets exactly one +=. For example, two entities where only one
            // id exists in the table give 1. If handleMultiple throws, the transaction is not
            // marked successful and nothing is returned.
            _total += this.updateAdapter.handleMultiple(entities);
            this.database.setTransactionSuccessful();
            return _total;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * The query does not run here. It runs when the returned LiveData is observed, and again each
     * time ProfileEntity is invalidated. The value is the first profile with that email, or null
     * when none matches.
     */
    @Override
    public LiveData<ProfileEntity> getProfile(final String email) {
        final String _sql = "SELECT * FROM ProfileEntity WHERE email = ?";
        // The query object is bound once here with one parameter slot, and every later run of
        // call() reuses it, so the email filter stays fixed for the life of this LiveData.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (email == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, email);
        }
        // The table array names what the invalidation tracker watches. The false argument means
        // call() is not wrapped in a transaction.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"ProfileEntity"}, false, new Callable<ProfileEntity>() {
            @Override
            public com.octo.mbcd.consumer.roomdatabase.entities.ProfileEntity call() throws Exception {
                // The cursor is read directly rather than copied, and no cancellation signal is
                // passed.
                final Cursor _cursor = DBUtil.query(ProfileDaoImpl.this.database, _statement, false, null);
                try {
                    // Indexes are looked up by column name because SELECT * does not guarantee a
                    // column order. getColumnIndexOrThrow throws if a column is missing, for
                    // example a table with no languageId column.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
                    final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
                    final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
                    final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
                    final int _cursorIndexOfDobDay = CursorUtil.getColumnIndexOrThrow(_cursor, "dobDay");
                    final int _cursorIndexOfDobMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "dobMonth");
                    final int _cursorIndexOfDobYear = CursorUtil.getColumnIndexOrThrow(_cursor, "dobYear");
                    final int _cursorIndexOfAddressLine1 = CursorUtil.getColumnIndexOrThrow(_cursor, "addressLine1");
                    final int _cursorIndexOfAddressLine2 = CursorUtil.getColumnIndexOrThrow(_cursor, "addressLine2");
                    final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
                    final int _cursorIndexOfPostCode = CursorUtil.getColumnIndexOrThrow(_cursor, "postCode");
                    final int _cursorIndexOfCountryId = CursorUtil.getColumnIndexOrThrow(_cursor, "countryId");
                    final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
                    final int _cursorIndexOfDateFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "dateFormat");
                    final int _cursorIndexOfTimeFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "timeFormat");
                    final int _cursorIndexOfDistanceFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceFormat");
                    final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZone");
                    final int _cursorIndexOfAllowContactSMS = CursorUtil.getColumnIndexOrThrow(_cursor, "allowContactSMS");
                    final int _cursorIndexOfAllowContactEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "allowContactEmail");
                    final int _cursorIndexOfAllowContactCall = CursorUtil.getColumnIndexOrThrow(_cursor, "allowContactCall");
                    final int _cursorIndexOfLanguageId = CursorUtil.getColumnIndexOrThrow(_cursor, "languageId");
                    final com.octo.mbcd.consumer.roomdatabase.entities.ProfileEntity _result;
                    // Only the first row is read. If several profiles share the email, the rest
                    // are ignored, and an empty result leaves _result null.
                    if (_cursor.moveToFirst()) {
                        _result = new com.octo.mbcd.consumer.roomdatabase.entities.ProfileEntity();
                        final Long _tmpId;
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            // isNull is checked before each getter, so a NULL column becomes a
                            // null field rather than whatever getLong or getInt would return for
                            // NULL.
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                        }
                        _result.setId(_tmpId);
                        final String _tmpFirstName;
                        if (_cursor.isNull(_cursorIndexOfFirstName)) {
                            _tmpFirstName = null;
                        } else {
                            _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                        }
                        _result.setFirstName(_tmpFirstName);
                        final String _tmpLastName;
                        if (_cursor.isNull(_cursorIndexOfLastName)) {
                            _tmpLastName = null;
                        } else {
                            _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                        }
                        _result.setLastName(_tmpLastName);
                        final String _tmpEmail;
                        if (_cursor.isNull(_cursorIndexOfEmail)) {
                            _tmpEmail = null;
                        } else {
                            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                        }
                        _result.setEmail(_tmpEmail);
                        final String _tmpPhone;
                        if (_cursor.isNull(_cursorIndexOfPhone)) {
                            _tmpPhone = null;
                        } else {
                            _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
                        }
                        _result.setPhone(_tmpPhone);
                        final Integer _tmpDobDay;
                        if (_cursor.isNull(_cursorIndexOfDobDay)) {
                            _tmpDobDay = null;
                        } else {
                            _tmpDobDay = _cursor.getInt(_cursorIndexOfDobDay);
                        }
                        _result.setDobDay(_tmpDobDay);
                        final Integer _tmpDobMonth;
                        if (_cursor.isNull(_cursorIndexOfDobMonth)) {
                            _tmpDobMonth = null;
                        } else {
                            _tmpDobMonth = _cursor.getInt(_cursorIndexOfDobMonth);
                        }
                        _result.setDobMonth(_tmpDobMonth);
                        final Integer _tmpDobYear;
                        if (_cursor.isNull(_cursorIndexOfDobYear)) {
                            _tmpDobYear = null;
                        } else {
                            _tmpDobYear = _cursor.getInt(_cursorIndexOfDobYear);
                        }
                        _result.setDobYear(_tmpDobYear);
                        final String _tmpAddressLine1;
                        if (_cursor.isNull(_cursorIndexOfAddressLine1)) {
                            _tmpAddressLine1 = null;
                        } else {
                            _tmpAddressLine1 = _cursor.getString(_cursorIndexOfAddressLine1);
                        }
                        _result.setAddressLine1(_tmpAddressLine1);
                        final String _tmpAddressLine2;
                        if (_cursor.isNull(_cursorIndexOfAddressLine2)) {
                            _tmpAddressLine2 = null;
                        } else {
                            _tmpAddressLine2 = _cursor.getString(_cursorIndexOfAddressLine2);
                        }
                        _result.setAddressLine2(_tmpAddressLine2);
                        final String _tmpCity;
                        if (_cursor.isNull(_cursorIndexOfCity)) {
                            _tmpCity = null;
                        } else {
                            _tmpCity = _cursor.getString(_cursorIndexOfCity);
                        }
                        _result.setCity(_tmpCity);
                        final String _tmpPostCode;
                        if (_cursor.isNull(_cursorIndexOfPostCode)) {
                            _tmpPostCode = null;
                        } else {
                            _tmpPostCode = _cursor.getString(_cursorIndexOfPostCode);
                        }
                        _result.setPostCode(_tmpPostCode);
                        final Integer _tmpCountryId;
                        if (_cursor.isNull(_cursorIndexOfCountryId)) {
                            _tmpCountryId = null;
                        } else {
                            _tmpCountryId = _cursor.getInt(_cursorIndexOfCountryId);
                        }
                        _result.setCountryId(_tmpCountryId);
                        final String _tmpCountry;
                        if (_cursor.isNull(_cursorIndexOfCountry)) {
                            _tmpCountry = null;
                        } else {
                            _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                        }
                        _result.setCountry(_tmpCountry);
                        final Integer _tmpDateFormat;
                        if (_cursor.isNull(_cursorIndexOfDateFormat)) {
                            _tmpDateFormat = null;
                        } else {
                            _tmpDateFormat = _cursor.getInt(_cursorIndexOfDateFormat);
                        }
                        _result.setDateFormat(_tmpDateFormat);
                        final Integer _tmpTimeFormat;
                        if (_cursor.isNull(_cursorIndexOfTimeFormat)) {
                            _tmpTimeFormat = null;
                        } else {
                            _tmpTimeFormat = _cursor.getInt(_cursorIndexOfTimeFormat);
                        }
                        _result.setTimeFormat(_tmpTimeFormat);
                        final Integer _tmpDistanceFormat;
                        if (_cursor.isNull(_cursorIndexOfDistanceFormat)) {
                            _tmpDistanceFormat = null;
                        } else {
                            _tmpDistanceFormat = _cursor.getInt(_cursorIndexOfDistanceFormat);
                        }
                        _result.setDistanceFormat(_tmpDistanceFormat);
                        final String _tmpTimeZone;
                        if (_cursor.isNull(_cursorIndexOfTimeZone)) {
                            _tmpTimeZone = null;
                        } else {
                            _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
                        }
                        _result.setTimeZone(_tmpTimeZone);
                        final Boolean _tmpAllowContactSMS;
                        final Integer _tmp;
                        if (_cursor.isNull(_cursorIndexOfAllowContactSMS)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(_cursorIndexOfAllowContactSMS);
                        }
                        if (_tmp == null) {
                            _tmpAllowContactSMS = null;
                        } else {
                            // A stored integer maps back to a Boolean through != 0. So 1 gives
                            // true, 0 gives false, any other value such as 2 also gives true, and
                            // NULL stays null.
                            _tmpAllowContactSMS = _tmp != 0;
                        }
                        _result.setAllowContactSMS(_tmpAllowContactSMS);
                        final Boolean _tmpAllowContactEmail;
                        final Integer _tmp_1;
                        if (_cursor.isNull(_cursorIndexOfAllowContactEmail)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getInt(_cursorIndexOfAllowContactEmail);
                        }
                        if (_tmp_1 == null) {
                            _tmpAllowContactEmail = null;
                        } else {
                            _tmpAllowContactEmail = _tmp_1 != 0;
                        }
                        _result.setAllowContactEmail(_tmpAllowContactEmail);
                        final Boolean _tmpAllowContactCall;
                        final Integer _tmp_2;
                        if (_cursor.isNull(_cursorIndexOfAllowContactCall)) {
                            _tmp_2 = null;
                        } else {
                            _tmp_2 = _cursor.getInt(_cursorIndexOfAllowContactCall);
                        }
                        if (_tmp_2 == null) {
                            _tmpAllowContactCall = null;
                        } else {
                            _tmpAllowContactCall = _tmp_2 != 0;
                        }
                        _result.setAllowContactCall(_tmpAllowContactCall);
                        final Integer _tmpLanguageId;
                        if (_cursor.isNull(_cursorIndexOfLanguageId)) {
                            _tmpLanguageId = null;
                        } else {
                            _tmpLanguageId = _cursor.getInt(_cursorIndexOfLanguageId);
                        }
                        _result.setLanguageId(_tmpLanguageId);
                    } else {
                        // With no matching row, the LiveData emits null.
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The cursor is closed in finally even when a column lookup throws partway
                    // through.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // call() may run many times, so it cannot release the shared query itself; the
                // query is released only when this Callable is finalized.
                _statement.release();
            }
        });
    }

    /**
     * Returns an empty list because every column maps to a String, Integer, Long or Boolean that
     * this class converts itself.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
