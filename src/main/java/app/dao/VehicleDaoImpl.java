/*
 * Stores and reads vehicle rows in a Room database and assembles each vehicle with its detail
 * record, its service list and its condition list. The write methods (insertAll, deleteAll,
 * deleteByVehicleId) each run one prepared statement inside a transaction on the shared
 * RoomDatabase. getVehicles returns LiveData whose query reruns whenever any of the four tables it
 * reads changes. Each run reads the VehicleEntity rows for one email and gathers their
 * consumerVehicleId keys into three LongSparseArray maps. The private __fetchRelationship helpers
 * fill those maps with one IN query per batch of up to 999 keys, and a second pass over the same
 * cursor pairs each row with its filled entries by key.
 */
package app.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;

import com.octo.mbcd.consumer.roomdatabase.dao.VehicleDAO;
import com.octo.mbcd.consumer.roomdatabase.entities.ConditionEntity;
import com.octo.mbcd.consumer.roomdatabase.entities.ServiceEntity;
import com.octo.mbcd.consumer.roomdatabase.entities.VehicleDetailEntity;
import com.octo.mbcd.consumer.roomdatabase.entities.VehicleEntity;
import com.octo.mbcd.consumer.roomdatabase.entities.VehicleEntity.CompleteVehicleEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.collection.LongSparseArray;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Implements VehicleDAO over the RoomDatabase handed to the constructor; every adapter and shared
 * statement is built once there and reused by each call, so one instance belongs to exactly one
 * database.
 */
@SuppressWarnings("unchecked")
public final class VehicleDaoImpl implements VehicleDAO {
    /**
     * Database that every statement, transaction and query here runs against; it also supplies the
     * invalidation tracker that drives the LiveData returned by getVehicles.
     */
    private final RoomDatabase db;

    /**
     * Insert adapter using OR ABORT: a row that clashes with an existing unique or primary key
     * makes the statement fail with an exception instead of overwriting the stored row.
     */
    private final EntityInsertionAdapter<VehicleEntity> insertVehicleAdapter;

    /**
     * Insert adapter using OR REPLACE: a row whose key already exists is removed and written again
     * with the new values. insertAll writes through this adapter.
     */
    private final EntityInsertionAdapter<VehicleEntity> replaceVehicleAdapter;

    /**
     * Update adapter that rewrites all seven columns of the rows matched by consumerVehicleId; its
     * eighth placeholder repeats that id for the WHERE clause.
     */
    private final EntityDeletionOrUpdateAdapter<VehicleEntity> updateVehicleAdapter;

    /**
     * Reusable statement with no parameters that empties VehicleEntity; deleteAll acquires it for
     * one call and releases it afterwards.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * Reusable statement with one placeholder, bound by deleteByVehicleId with the
     * consumerVehicleId whose rows are removed.
     */
    private final SharedSQLiteStatement deleteByConsumerVehicleIdStatement;

    /**
     * Reusable statement with one placeholder that removes every row whose email equals the bound
     * value.
     */
    private final SharedSQLiteStatement deleteByEmailStatement;

    /**
     * Builds the three adapters and three shared statements against __db. No SQL runs here; each
     * object only supplies its query text and binding, and the methods below execute them.
     */
    public VehicleDaoImpl(RoomDatabase __db) {
        this.db = __db;
        // Adapter for plain inserts: bind() fills placeholders 1 to 7 from one entity, and the
        // adapter runs the statement once for each entity it is given.
        this.insertVehicleAdapter = new EntityInsertionAdapter<VehicleEntity>(__db) {
            @Override
            public String createQuery() {
                // Placeholders 1 to 7 follow this column list in order, and the binding in bind()
                // below uses the same positions; reordering one without the other puts values in
                // the wrong columns.
                return "INSERT OR ABORT INTO `VehicleEntity` (`id`,`consumerVehicleId`,`dealerId`,`vehicleName`,`scannedSerialNumber`,`email`,`plateNumber`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, VehicleEntity value) {
                // Each nullable getter is checked before unboxing, because bindLong on a null Long
                // would throw a NullPointerException; a null value is stored as SQL NULL through
                // bindNull instead.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                // consumerVehicleId and dealerId are Integer values that widen to long for
                // bindLong; SQLite keeps them as INTEGER either way.
                if (value.getConsumerVehicleId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.getConsumerVehicleId());
                }
                if (value.getDealerId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.getDealerId());
                }
                // Text columns go through bindString, which takes the String as is; only null
                // needs the separate branch.
                if (value.getVehicleName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getVehicleName());
                }
                if (value.getScannedSerialNumber() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getScannedSerialNumber());
                }
                if (value.getEmail() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getEmail());
                }
                if (value.getPlateNumber() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getPlateNumber());
                }
            }
        };
        // Same column list, placeholder order and binding as the insert adapter above; only the
        // conflict clause differs, so a clashing row is replaced rather than the insert aborting.
        this.replaceVehicleAdapter = new EntityInsertionAdapter<VehicleEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `VehicleEntity` (`id`,`consumerVehicleId`,`dealerId`,`vehicleName`,`scannedSerialNumber`,`email`,`plateNumber`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, VehicleEntity value) {
                // Binding mirrors the insert adapter position for position; a change to either
                // column list has to be made in the matching bind() as well.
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
                if (value.getDealerId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.getDealerId());
                }
                if (value.getVehicleName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getVehicleName());
                }
                if (value.getScannedSerialNumber() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getScannedSerialNumber());
                }
                if (value.getEmail() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getEmail());
                }
                if (value.getPlateNumber() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getPlateNumber());
                }
            }
        };
        // Update keyed on consumerVehicleId, not on id: every row that shares the entity's
        // consumerVehicleId gets the same seven values written, including id. OR ABORT makes a
        // constraint clash fail the statement.
        this.updateVehicleAdapter = new EntityDeletionOrUpdateAdapter<VehicleEntity>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `VehicleEntity` SET `id` = ?,`consumerVehicleId` = ?,`dealerId` = ?,`vehicleName` = ?,`scannedSerialNumber` = ?,`email` = ?,`plateNumber` = ? WHERE `consumerVehicleId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, VehicleEntity value) {
                // Placeholders 1 to 7 are the SET values in column order, with the same null
                // handling as the insert adapters.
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
                if (value.getDealerId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.getDealerId());
                }
                if (value.getVehicleName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getVehicleName());
                }
                if (value.getScannedSerialNumber() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getScannedSerialNumber());
                }
                if (value.getEmail() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getEmail());
                }
                if (value.getPlateNumber() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getPlateNumber());
                }
                // Placeholder 8 feeds the WHERE clause with the same consumerVehicleId already
                // bound at position 2. When it is null, `consumerVehicleId = NULL` is never true
                // in SQL, so no row is updated.
                if (value.getConsumerVehicleId() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, value.getConsumerVehicleId());
                }
            }
        };
        // No placeholders, so nothing is bound before this statement runs.
        this.deleteAllStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM VehicleEntity";
                return _query;
            }
        };
        // With a single placeholder, `in (?)` behaves as an equality test against one
        // consumerVehicleId.
        this.deleteByConsumerVehicleIdStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM VehicleEntity WHERE consumerVehicleId in (?)";
                return _query;
            }
        };
        // Same shape as the id delete, matching a single email value instead.
        this.deleteByEmailStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM VehicleEntity WHERE email in (?)";
                return _query;
            }
        };
    }

    @Override
    public void deleteAll() {
        // Fails fast if the calling thread is inside a suspending transaction, where this blocking
        // call must not run.
        db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        // Until setTransactionSuccessful is reached, the endTransaction in finally rolls back, so
        // an exception from the delete leaves the table unchanged.
        db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            // The transaction is closed first and the statement returned to its holder second;
            // both run on success and on failure.
            db.endTransaction();
            deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public void deleteByVehicleId(Integer consumerVehicleId) {
        db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteByConsumerVehicleIdStatement.acquire();
        if (consumerVehicleId == null) {
            _stmt.bindNull(1);
        } else {
            // The Integer is unboxed and widened to long for binding; this branch only runs when
            // it is non-null, so the unboxing cannot throw.
            _stmt.bindLong(1, consumerVehicleId);
        }
        // The value is bound before the transaction opens; the shared statement is held by this
        // call until release in finally.
        db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            deleteByConsumerVehicleIdStatement.release(_stmt);
        }
    }

    @Override
    public LiveData<List<CompleteVehicleEntity>> getVehicles(String email) {
        final String _sql = "SELECT * FROM VehicleEntity WHERE email in (?)";
        // The query is acquired and bound once, outside the callable, so every rerun of the
        // LiveData reads with the same bound email; finalize below gives it back to the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (email == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, email);
        }
        // The table list names all four tables read by call(), including the three loaded by the
        // helpers, so a change to details, services or conditions also reruns the query. The false
        // argument means call() is not wrapped in a transaction.
        return db.getInvalidationTracker().createLiveData(new String[]{"VehicleDetailEntity","ServiceEntity","ConditionEntity","VehicleEntity"}, false, new Callable<List<CompleteVehicleEntity>>() {
            @Override
            public List<CompleteVehicleEntity> call() throws Exception {
                // The cursor is closed in the finally block whatever happens while the rows and
                // relations are read.
                final Cursor _cursor = DBUtil.query(db, _statement, true, null);
                try {
                    // Positions are looked up by name and throw if a column is missing, because
                    // SELECT * gives no column order that could be hardcoded the way the helpers
                    // do.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfConsumerVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "consumerVehicleId");
                    final int _cursorIndexOfDealerId = CursorUtil.getColumnIndexOrThrow(_cursor, "dealerId");
                    final int _cursorIndexOfVehicleName = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleName");
                    final int _cursorIndexOfScannedSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "scannedSerialNumber");
                    final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
                    final int _cursorIndexOfPlateNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "plateNumber");
                    // Three maps keyed by consumerVehicleId: the detail map holds a null
                    // placeholder per key until its helper fills it, and each list map holds one
                    // empty list per key for its helper to append to.
                    final LongSparseArray<VehicleDetailEntity> _collectionVehicleDetail = new LongSparseArray<VehicleDetailEntity>();
                    final LongSparseArray<ArrayList<ServiceEntity>> _collectionServices = new LongSparseArray<ArrayList<ServiceEntity>>();
                    final LongSparseArray<ArrayList<ConditionEntity>> _collectionConditions = new LongSparseArray<ArrayList<ConditionEntity>>();
                    // The first pass only gathers keys. Rows with a NULL consumerVehicleId add
                    // nothing, and a repeated key reuses its existing entry, so two rows with
                    // consumerVehicleId 5 share one service list and one condition list.
                    while (_cursor.moveToNext()) {
                        if (!_cursor.isNull(_cursorIndexOfConsumerVehicleId)) {
                            final long _tmpKey = _cursor.getLong(_cursorIndexOfConsumerVehicleId);
                            // put with null registers the key for the lookup;
                            // __fetchRelationshipVehicleDetailEntity later swaps it for the
                            // matching entity, or leaves null when none exists.
                            _collectionVehicleDetail.put(_tmpKey, null);
                        }
                        if (!_cursor.isNull(_cursorIndexOfConsumerVehicleId)) {
                            final long _tmpKey = _cursor.getLong(_cursorIndexOfConsumerVehicleId);
                            ArrayList<ServiceEntity> _tmpServicesCollection = _collectionServices.get(_tmpKey);
                            // A new list is created only the first time a key is seen, so later
                            // rows with that key find and reuse it.
                            if (_tmpServicesCollection == null) {
                                _tmpServicesCollection = new ArrayList<ServiceEntity>();
                                _collectionServices.put(_tmpKey, _tmpServicesCollection);
                            }
                        }
                        if (!_cursor.isNull(_cursorIndexOfConsumerVehicleId)) {
                            final long _tmpKey = _cursor.getLong(_cursorIndexOfConsumerVehicleId);
                            ArrayList<ConditionEntity> _tmpConditionsCollection = _collectionConditions.get(_tmpKey);
                            if (_tmpConditionsCollection == null) {
                                _tmpConditionsCollection = new ArrayList<ConditionEntity>();
                                _collectionConditions.put(_tmpKey, _tmpConditionsCollection);
                            }
                        }
                    }
                    // Rewinds the cursor before the second pass; without it moveToNext would
                    // already be past the last row and the result would be empty.
                    _cursor.moveToPosition(-1);
                    // Each helper runs its own query and fills its map in place. They must run
                    // after the first pass has collected every key and before the second pass
                    // reads the maps.
                    __fetchRelationshipVehicleDetailEntity(_collectionVehicleDetail);
                    __fetchRelationshipServiceEntity(_collectionServices);
                    __fetchRelationshipConditionEntity(_collectionConditions);
                    // Capacity is the row count, since exactly one result is added per cursor row.
                    final List<CompleteVehicleEntity> _result = new ArrayList<CompleteVehicleEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final VehicleEntity _item;
                        // The row becomes a VehicleEntity unless all seven columns are NULL; in
                        // that case the vehicle is null, but a CompleteVehicleEntity is still
                        // added for the row.
                        if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfConsumerVehicleId) && _cursor.isNull(_cursorIndexOfDealerId) && _cursor.isNull(_cursorIndexOfVehicleName) && _cursor.isNull(_cursorIndexOfScannedSerialNumber) && _cursor.isNull(_cursorIndexOfEmail) && _cursor.isNull(_cursorIndexOfPlateNumber))) {
                            _item = new VehicleEntity();
                            final Long _tmpId;
                            if (_cursor.isNull(_cursorIndexOfId)) {
                                _tmpId = null;
                            } else {
                                _tmpId = _cursor.getLong(_cursorIndexOfId);
                            }
                            _item.setId(_tmpId);
                            final Integer _tmpConsumerVehicleId;
                            if (_cursor.isNull(_cursorIndexOfConsumerVehicleId)) {
                                _tmpConsumerVehicleId = null;
                            } else {
                                // consumerVehicleId is read with getInt for the Integer field,
                                // while the map keys read the same column with getLong; both name
                                // the same stored value.
                                _tmpConsumerVehicleId = _cursor.getInt(_cursorIndexOfConsumerVehicleId);
                            }
                            _item.setConsumerVehicleId(_tmpConsumerVehicleId);
                            final Integer _tmpDealerId;
                            if (_cursor.isNull(_cursorIndexOfDealerId)) {
                                _tmpDealerId = null;
                            } else {
                                _tmpDealerId = _cursor.getInt(_cursorIndexOfDealerId);
                            }
                            _item.setDealerId(_tmpDealerId);
                            final String _tmpVehicleName;
                            if (_cursor.isNull(_cursorIndexOfVehicleName)) {
                                _tmpVehicleName = null;
                            } else {
                                _tmpVehicleName = _cursor.getString(_cursorIndexOfVehicleName);
                            }
                            _item.setVehicleName(_tmpVehicleName);
                            final String _tmpScannedSerialNumber;
                            if (_cursor.isNull(_cursorIndexOfScannedSerialNumber)) {
                                _tmpScannedSerialNumber = null;
                            } else {
                                _tmpScannedSerialNumber = _cursor.getString(_cursorIndexOfScannedSerialNumber);
                            }
                            _item.setScannedSerialNumber(_tmpScannedSerialNumber);
                            final String _tmpEmail;
                            if (_cursor.isNull(_cursorIndexOfEmail)) {
                                _tmpEmail = null;
                            } else {
                                _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                            }
                            _item.setEmail(_tmpEmail);
                            final String _tmpPlateNumber;
                            if (_cursor.isNull(_cursorIndexOfPlateNumber)) {
                                _tmpPlateNumber = null;
                            } else {
                                _tmpPlateNumber = _cursor.getString(_cursorIndexOfPlateNumber);
                            }
                            _item.setPlateNumber(_tmpPlateNumber);
                        } else {
                            _item = null;
                        }
                        // Detail stays null when the row's key is NULL, or when no
                        // VehicleDetailEntity row matched and the first-pass placeholder was never
                        // replaced.
                        VehicleDetailEntity _tmpDetailsCollection = null;
                        if (!_cursor.isNull(_cursorIndexOfConsumerVehicleId)) {
                            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfConsumerVehicleId);
                            _tmpDetailsCollection = _collectionVehicleDetail.get(_tmpKey_1);
                        }
                        ArrayList<ServiceEntity> _tmpServicesCollection_1 = null;
                        if (!_cursor.isNull(_cursorIndexOfConsumerVehicleId)) {
                            final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfConsumerVehicleId);
                            _tmpServicesCollection_1 = _collectionServices.get(_tmpKey_2);
                        }
                        // A null list is only possible when consumerVehicleId is NULL, because the
                        // first pass made a list for every non-null key; the fresh empty list
                        // keeps the field non-null.
                        if (_tmpServicesCollection_1 == null) {
                            _tmpServicesCollection_1 = new ArrayList<ServiceEntity>();
                        }
                        ArrayList<ConditionEntity> _tmpConditionsCollection_1 = null;
                        if (!_cursor.isNull(_cursorIndexOfConsumerVehicleId)) {
                            final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfConsumerVehicleId);
                            _tmpConditionsCollection_1 = _collectionConditions.get(_tmpKey_3);
                        }
                        // Same fallback as for services: a row without a key still gets an empty,
                        // non-null condition list.
                        if (_tmpConditionsCollection_1 == null) {
                            _tmpConditionsCollection_1 = new ArrayList<ConditionEntity>();
                        }
                        // Rows with the same consumerVehicleId receive the same list objects, so
                        // changing the services list of one result also changes the other's.
                        final CompleteVehicleEntity _item_1 = new CompleteVehicleEntity(_item,_tmpDetailsCollection,_tmpServicesCollection_1,_tmpConditionsCollection_1);
                        _result.add(_item_1);
                    }
                    // Rows keep the cursor's order; the query has no ORDER BY, so that order is
                    // left to SQLite.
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

    @Override
    public void insertAll(List<VehicleEntity> vehicleEntities) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            // The adapter binds and runs its statement once per entity in list order; within the
            // list, a later entity with the same key replaces an earlier one.
            replaceVehicleAdapter.insert(vehicleEntities);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Fills _map in place: each key enters holding null and leaves holding the VehicleDetailEntity
     * whose consumerVehicleId matches, or still null if none did. When several rows share a key,
     * the last one read wins, because put overwrites.
     */
    private void __fetchRelationshipVehicleDetailEntity(
            final LongSparseArray<VehicleDetailEntity> _map) {
        // Nothing to look up; returning early also avoids building an `IN ()` clause with no
        // placeholders.
        if (_map.isEmpty()) {
            return;
        }
        // too many keys for one query: look them up in batches of 999 and merge the results back
        if (_map.size() > 999) {
            // For 2500 keys the inner maps hold 999, 999 and 502 keys, the last batch sent by the
            // check after the loop. Each batch starts with null values, is filled by the recursive
            // call, which takes the single-query path because it holds at most 999 keys, and is
            // copied back with putAll, overwriting the nulls at the same keys.
            LongSparseArray<VehicleDetailEntity> _tmpInnerMap = new LongSparseArray<VehicleDetailEntity>(999);
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                // Only the key is copied; the value is the null placeholder the recursive call
                // fills.
                _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
                _mapIndex++;
                _tmpIndex++;
                if (_tmpIndex == 999) {
                    __fetchRelationshipVehicleDetailEntity(_tmpInnerMap);
                    _map.putAll(_tmpInnerMap);
                    // A fresh map for the next batch, because the previous batch's entries are
                    // already merged into _map.
                    _tmpInnerMap = new LongSparseArray<VehicleDetailEntity>(999);
                    _tmpIndex = 0;
                }
            }
            // Sends the leftover keys that did not fill a whole batch; with exactly 1998 keys
            // there are none left and this is skipped.
            if (_tmpIndex > 0) {
                __fetchRelationshipVehicleDetailEntity(_tmpInnerMap);
                _map.putAll(_tmpInnerMap);
            }
            return;
        }
        // Builds `... IN (?,?,...)` with one placeholder per key; for three keys the clause ends
        // `IN (?,?,?)`. The limit of 999 keys per query stays within SQLite's traditional cap on
        // bound parameters.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `consumerVehicleId`,`vehicleName`,`email`,`vin`,`plateNumber`,`image`,`dateLastHealth`,`dateLastHealthReviewed`,`lastOdo`,`lastFuel`,`healthCheckRequired`,`vehicleHealthStatusId`,`odometerForDisplay`,`batteryForDisplay`,`model` FROM `VehicleDetailEntity` WHERE `consumerVehicleId` IN (");
        final int _inputSize = _map.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The keys are the only parameters, so the argument count equals the key count.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // keyAt(i) walks the keys in the map's index order, and placeholder i+1 receives key i,
        // matching the placeholders appended above.
        for (int i = 0; i < _map.size(); i++) {
            final long _item = _map.keyAt(i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        // The cursor opened here is closed in the finally block, including on the early return
        // below.
        final Cursor _cursor = DBUtil.query(db, _stmt, false, null);
        try {
            // Finds the column that carries the key; when it is absent the lookup returns -1, and
            // the method returns with the map untouched.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "consumerVehicleId");
            if (_itemKeyIndex == -1) {
                return;
            }
            // These fixed positions follow the SELECT list above; adding or moving a column there
            // means renumbering them.
            final int _cursorIndexOfConsumerVehicleId = 0;
            final int _cursorIndexOfVehicleName = 1;
            final int _cursorIndexOfEmail = 2;
            final int _cursorIndexOfVin = 3;
            final int _cursorIndexOfPlateNumber = 4;
            final int _cursorIndexOfImage = 5;
            final int _cursorIndexOfDateLastHealth = 6;
            final int _cursorIndexOfDateLastHealthReviewed = 7;
            final int _cursorIndexOfLastOdo = 8;
            final int _cursorIndexOfLastFuel = 9;
            final int _cursorIndexOfHealthCheckRequired = 10;
            final int _cursorIndexOfVehicleHealthStatusId = 11;
            final int _cursorIndexOfOdometerForDisplay = 12;
            final int _cursorIndexOfBatteryForDisplay = 13;
            final int _cursorIndexOfModel = 14;
            while (_cursor.moveToNext()) {
                if (!_cursor.isNull(_itemKeyIndex)) {
                    final long _tmpKey = _cursor.getLong(_itemKeyIndex);
                    // Rows for keys that were not asked for are skipped, so the map never gains
                    // keys here.
                    if (_map.containsKey(_tmpKey)) {
                        final VehicleDetailEntity _item_1 = new VehicleDetailEntity();
                        final Integer _tmpConsumerVehicleId;
                        if (_cursor.isNull(_cursorIndexOfConsumerVehicleId)) {
                            _tmpConsumerVehicleId = null;
                        } else {
                            _tmpConsumerVehicleId = _cursor.getInt(_cursorIndexOfConsumerVehicleId);
                        }
                        _item_1.setConsumerVehicleId(_tmpConsumerVehicleId);
                        final String _tmpVehicleName;
                        if (_cursor.isNull(_cursorIndexOfVehicleName)) {
                            _tmpVehicleName = null;
                        } else {
                            _tmpVehicleName = _cursor.getString(_cursorIndexOfVehicleName);
                        }
                        _item_1.setVehicleName(_tmpVehicleName);
                        final String _tmpEmail;
                        if (_cursor.isNull(_cursorIndexOfEmail)) {
                            _tmpEmail = null;
                        } else {
                            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                        }
                        _item_1.setEmail(_tmpEmail);
                        final String _tmpVin;
                        if (_cursor.isNull(_cursorIndexOfVin)) {
                            _tmpVin = null;
                        } else {
                            _tmpVin = _cursor.getString(_cursorIndexOfVin);
                        }
                        _item_1.setVin(_tmpVin);
                        final String _tmpPlateNumber;
                        if (_cursor.isNull(_cursorIndexOfPlateNumber)) {
                            _tmpPlateNumber = null;
                        } else {
                            _tmpPlateNumber = _cursor.getString(_cursorIndexOfPlateNumber);
                        }
                        _item_1.setPlateNumber(_tmpPlateNumber);
                        final String _tmpImage;
                        if (_cursor.isNull(_cursorIndexOfImage)) {
                            _tmpImage = null;
                        } else {
                            _tmpImage = _cursor.getString(_cursorIndexOfImage);
                        }
                        _item_1.setImage(_tmpImage);
                        final String _tmpDateLastHealth;
                        if (_cursor.isNull(_cursorIndexOfDateLastHealth)) {
                            _tmpDateLastHealth = null;
                        } else {
                            _tmpDateLastHealth = _cursor.getString(_cursorIndexOfDateLastHealth);
                        }
                        _item_1.setDateLastHealth(_tmpDateLastHealth);
                        final String _tmpDateLastHealthReviewed;
                        if (_cursor.isNull(_cursorIndexOfDateLastHealthReviewed)) {
                            _tmpDateLastHealthReviewed = null;
                        } else {
                            _tmpDateLastHealthReviewed = _cursor.getString(_cursorIndexOfDateLastHealthReviewed);
                        }
                        _item_1.setDateLastHealthReviewed(_tmpDateLastHealthReviewed);
                        final String _tmpLastOdo;
                        if (_cursor.isNull(_cursorIndexOfLastOdo)) {
                            _tmpLastOdo = null;
                        } else {
                            _tmpLastOdo = _cursor.getString(_cursorIndexOfLastOdo);
                        }
                        _item_1.setLastOdo(_tmpLastOdo);
                        final String _tmpLastFuel;
                        if (_cursor.isNull(_cursorIndexOfLastFuel)) {
                            _tmpLastFuel = null;
                        } else {
                            _tmpLastFuel = _cursor.getString(_cursorIndexOfLastFuel);
                        }
                        _item_1.setLastFuel(_tmpLastFuel);
                        final boolean _tmpHealthCheckRequired;
                        // Read without a NULL check into a primitive boolean: any nonzero integer
                        // becomes true and 0 becomes false.
                        _tmpHealthCheckRequired = _cursor.getInt(_cursorIndexOfHealthCheckRequired) != 0;
                        _item_1.setHealthCheckRequired(_tmpHealthCheckRequired);
                        final int _tmpVehicleHealthStatusId;
                        // Also a primitive with no NULL check, unlike the Integer columns that
                        // keep NULL as null.
                        _tmpVehicleHealthStatusId = _cursor.getInt(_cursorIndexOfVehicleHealthStatusId);
                        _item_1.setVehicleHealthStatusId(_tmpVehicleHealthStatusId);
                        final String _tmpOdometerForDisplay;
                        if (_cursor.isNull(_cursorIndexOfOdometerForDisplay)) {
                            _tmpOdometerForDisplay = null;
                        } else {
                            _tmpOdometerForDisplay = _cursor.getString(_cursorIndexOfOdometerForDisplay);
                        }
                        _item_1.setOdometerForDisplay(_tmpOdometerForDisplay);
                        final String _tmpBatteryForDisplay;
                        if (_cursor.isNull(_cursorIndexOfBatteryForDisplay)) {
                            _tmpBatteryForDisplay = null;
                        } else {
                            _tmpBatteryForDisplay = _cursor.getString(_cursorIndexOfBatteryForDisplay);
                        }
                        _item_1.setBatteryForDisplay(_tmpBatteryForDisplay);
                        final String _tmpModel;
                        if (_cursor.isNull(_cursorIndexOfModel)) {
                            _tmpModel = null;
                        } else {
                            _tmpModel = _cursor.getString(_cursorIndexOfModel);
                        }
                        _item_1.setModel(_tmpModel);
                        // Replaces this key's null placeholder; a second row with the same key
                        // would replace the first.
                        _map.put(_tmpKey, _item_1);
                    }
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Appends each ServiceEntity row to the list already stored under its consumerVehicleId. The
     * lists belong to the caller and are filled in place, so nothing is returned, and a key with
     * no matching rows keeps its empty list.
     */
    private void __fetchRelationshipServiceEntity(
            final LongSparseArray<ArrayList<ServiceEntity>> _map) {
        if (_map.isEmpty()) {
            return;
        }
        // too many keys for one query: fill the shared lists in batches of 999
        if (_map.size() > 999) {
            LongSparseArray<ArrayList<ServiceEntity>> _tmpInnerMap = new LongSparseArray<ArrayList<ServiceEntity>>(999);
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                // The batch map holds the same list objects as _map, so filling a batch fills the
                // caller's lists and no merge back is needed, unlike the detail lookup.
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                _mapIndex++;
                _tmpIndex++;
                // After 999 keys the batch is queried at once; for 1200 keys that gives one batch
                // of 999 here and one of 201 after the loop.
                if (_tmpIndex == 999) {
                    __fetchRelationshipServiceEntity(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray<ArrayList<ServiceEntity>>(999);
                    _tmpIndex = 0;
                }
            }
            if (_tmpIndex > 0) {
                __fetchRelationshipServiceEntity(_tmpInnerMap);
            }
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // One IN query per call with one placeholder per key, built and bound exactly as in the
        // detail lookup.
        _stringBuilder.append("SELECT `id`,`consumerVehicleId`,`serviceElementTypeId`,`email`,`daysSinceLastService`,`intervalDescription`,`lastService`,`milesInterval`,`milesPercentToNextService`,`milesToNextService`,`serviceElementDescription`,`milesSinceLastServiceForDisplay`,`nextConsumerAppointment`,`milesToNextServiceForDisplay`,`milesIntervalForDisplay` FROM `ServiceEntity` WHERE `consumerVehicleId` IN (");
        final int _inputSize = _map.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (int i = 0; i < _map.size(); i++) {
            final long _item = _map.keyAt(i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        final Cursor _cursor = DBUtil.query(db, _stmt, false, null);
        try {
            // If the key column cannot be found, nothing is appended and every list stays as it
            // was.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "consumerVehicleId");
            if (_itemKeyIndex == -1) {
                return;
            }
            // Fixed positions follow the SELECT list in order, starting with id at 0.
            final int _cursorIndexOfId = 0;
            final int _cursorIndexOfConsumerVehicleId = 1;
            final int _cursorIndexOfServiceElementTypeId = 2;
            final int _cursorIndexOfEmail = 3;
            final int _cursorIndexOfDaysSinceLastService = 4;
            final int _cursorIndexOfIntervalDescription = 5;
            final int _cursorIndexOfLastService = 6;
            final int _cursorIndexOfMilesInterval = 7;
            final int _cursorIndexOfMilesPercentToNextService = 8;
            final int _cursorIndexOfMilesToNextService = 9;
            final int _cursorIndexOfServiceElementDescription = 10;
            final int _cursorIndexOfMilesSinceLastServiceForDisplay = 11;
            final int _cursorIndexOfNextConsumerAppointment = 12;
            final int _cursorIndexOfMilesToNextServiceForDisplay = 13;
            final int _cursorIndexOfMilesIntervalForDisplay = 14;
            while (_cursor.moveToNext()) {
                if (!_cursor.isNull(_itemKeyIndex)) {
                    final long _tmpKey = _cursor.getLong(_itemKeyIndex);
                    // A null list means the row's key was not requested, and the row is skipped.
                    final ArrayList<ServiceEntity> _tmpRelation = _map.get(_tmpKey);
                    if (_tmpRelation != null) {
                        final ServiceEntity _item_1 = new ServiceEntity();
                        final Long _tmpId;
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                        }
                        _item_1.setId(_tmpId);
                        final Integer _tmpConsumerVehicleId;
                        if (_cursor.isNull(_cursorIndexOfConsumerVehicleId)) {
                            _tmpConsumerVehicleId = null;
                        } else {
                            _tmpConsumerVehicleId = _cursor.getInt(_cursorIndexOfConsumerVehicleId);
                        }
                        _item_1.setConsumerVehicleId(_tmpConsumerVehicleId);
                        final Integer _tmpServiceElementTypeId;
                        if (_cursor.isNull(_cursorIndexOfServiceElementTypeId)) {
                            _tmpServiceElementTypeId = null;
                        } else {
                            _tmpServiceElementTypeId = _cursor.getInt(_cursorIndexOfServiceElementTypeId);
                        }
                        _item_1.setServiceElementTypeId(_tmpServiceElementTypeId);
                        final String _tmpEmail;
                        if (_cursor.isNull(_cursorIndexOfEmail)) {
                            _tmpEmail = null;
                        } else {
                            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                        }
                        _item_1.setEmail(_tmpEmail);
                        final Integer _tmpDaysSinceLastService;
                        if (_cursor.isNull(_cursorIndexOfDaysSinceLastService)) {
                            _tmpDaysSinceLastService = null;
                        } else {
                            _tmpDaysSinceLastService = _cursor.getInt(_cursorIndexOfDaysSinceLastService);
                        }
                        _item_1.setDaysSinceLastService(_tmpDaysSinceLastService);
                        final String _tmpIntervalDescription;
                        if (_cursor.isNull(_cursorIndexOfIntervalDescription)) {
                            _tmpIntervalDescription = null;
                        } else {
                            _tmpIntervalDescription = _cursor.getString(_cursorIndexOfIntervalDescription);
                        }
                        _item_1.setIntervalDescription(_tmpIntervalDescription);
                        final String _tmpLastService;
                        if (_cursor.isNull(_cursorIndexOfLastService)) {
                            _tmpLastService = null;
                        } else {
                            _tmpLastService = _cursor.getString(_cursorIndexOfLastService);
                        }
                        _item_1.setLastService(_tmpLastService);
                        final Integer _tmpMilesInterval;
                        if (_cursor.isNull(_cursorIndexOfMilesInterval)) {
                            _tmpMilesInterval = null;
                        } else {
                            _tmpMilesInterval = _cursor.getInt(_cursorIndexOfMilesInterval);
                        }
                        _item_1.setMilesInterval(_tmpMilesInterval);
                        final Integer _tmpMilesPercentToNextService;
                        if (_cursor.isNull(_cursorIndexOfMilesPercentToNextService)) {
                            _tmpMilesPercentToNextService = null;
                        } else {
                            _tmpMilesPercentToNextService = _cursor.getInt(_cursorIndexOfMilesPercentToNextService);
                        }
                        _item_1.setMilesPercentToNextService(_tmpMilesPercentToNextService);
                        final Integer _tmpMilesToNextService;
                        if (_cursor.isNull(_cursorIndexOfMilesToNextService)) {
                            _tmpMilesToNextService = null;
                        } else {
                            _tmpMilesToNextService = _cursor.getInt(_cursorIndexOfMilesToNextService);
                        }
                        _item_1.setMilesToNextService(_tmpMilesToNextService);
                        final String _tmpServiceElementDescription;
                        if (_cursor.isNull(_cursorIndexOfServiceElementDescription)) {
                            _tmpServiceElementDescription = null;
                        } else {
                            _tmpServiceElementDescription = _cursor.getString(_cursorIndexOfServiceElementDescription);
                        }
                        _item_1.setServiceElementDescription(_tmpServiceElementDescription);
                        final String _tmpMilesSinceLastServiceForDisplay;
                        if (_cursor.isNull(_cursorIndexOfMilesSinceLastServiceForDisplay)) {
                            _tmpMilesSinceLastServiceForDisplay = null;
                        } else {
                            _tmpMilesSinceLastServiceForDisplay = _cursor.getString(_cursorIndexOfMilesSinceLastServiceForDisplay);
                        }
                        _item_1.setMilesSinceLastServiceForDisplay(_tmpMilesSinceLastServiceForDisplay);
                        final String _tmpNextConsumerAppointment;
                        if (_cursor.isNull(_cursorIndexOfNextConsumerAppointment)) {
                            _tmpNextConsumerAppointment = null;
                        } else {
                            _tmpNextConsumerAppointment = _cursor.getString(_cursorIndexOfNextConsumerAppointment);
                        }
                        _item_1.setNextConsumerAppointment(_tmpNextConsumerAppointment);
                        final String _tmpMilesToNextServiceForDisplay;
                        if (_cursor.isNull(_cursorIndexOfMilesToNextServiceForDisplay)) {
                            _tmpMilesToNextServiceForDisplay = null;
                        } else {
                            _tmpMilesToNextServiceForDisplay = _cursor.getString(_cursorIndexOfMilesToNextServiceForDisplay);
                        }
                        _item_1.setMilesToNextServiceForDisplay(_tmpMilesToNextServiceForDisplay);
                        final String _tmpMilesIntervalForDisplay;
                        if (_cursor.isNull(_cursorIndexOfMilesIntervalForDisplay)) {
                            _tmpMilesIntervalForDisplay = null;
                        } else {
                            _tmpMilesIntervalForDisplay = _cursor.getString(_cursorIndexOfMilesIntervalForDisplay);
                        }
                        _item_1.setMilesIntervalForDisplay(_tmpMilesIntervalForDisplay);
                        // Rows are appended in cursor order; with no ORDER BY in the query, that
                        // order is up to SQLite.
                        _tmpRelation.add(_item_1);
                    }
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Appends each ConditionEntity row to the list under its consumerVehicleId, filling the
     * caller's lists in place; it follows the same empty check, batching and key matching as the
     * service lookup.
     */
    private void __fetchRelationshipConditionEntity(
            final LongSparseArray<ArrayList<ConditionEntity>> _map) {
        if (_map.isEmpty()) {
            return;
        }
        // too many keys for one query: fill the shared lists in batches of 999
        if (_map.size() > 999) {
            LongSparseArray<ArrayList<ConditionEntity>> _tmpInnerMap = new LongSparseArray<ArrayList<ConditionEntity>>(999);
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                // Copies the caller's list objects into the batch, so appending during the
                // recursive call lands directly in the caller's lists.
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                _mapIndex++;
                _tmpIndex++;
                if (_tmpIndex == 999) {
                    __fetchRelationshipConditionEntity(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray<ArrayList<ConditionEntity>>(999);
                    _tmpIndex = 0;
                }
            }
            if (_tmpIndex > 0) {
                __fetchRelationshipConditionEntity(_tmpInnerMap);
            }
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // The SELECT list has ten columns and no id, so the positions below run from 0 to 9 and
        // the entity's id is never set here.
        _stringBuilder.append("SELECT `consumerVehicleId`,`email`,`category`,`condition`,`faultCodeType`,`conditionDescription`,`dateRead`,`description`,`section`,`type` FROM `ConditionEntity` WHERE `consumerVehicleId` IN (");
        final int _inputSize = _map.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (int i = 0; i < _map.size(); i++) {
            final long _item = _map.keyAt(i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        final Cursor _cursor = DBUtil.query(db, _stmt, false, null);
        try {
            // Without a key column the method returns and the lists stay empty.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "consumerVehicleId");
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfConsumerVehicleId = 0;
            final int _cursorIndexOfEmail = 1;
            final int _cursorIndexOfCategory = 2;
            final int _cursorIndexOfCondition = 3;
            final int _cursorIndexOfFaultCodeType = 4;
            final int _cursorIndexOfConditionDescription = 5;
            final int _cursorIndexOfDateRead = 6;
            final int _cursorIndexOfDescription = 7;
            final int _cursorIndexOfSection = 8;
            final int _cursorIndexOfType = 9;
            while (_cursor.moveToNext()) {
                if (!_cursor.isNull(_itemKeyIndex)) {
                    final long _tmpKey = _cursor.getLong(_itemKeyIndex);
                    // Rows whose key has no list in the map were not requested and are skipped.
                    final ArrayList<ConditionEntity> _tmpRelation = _map.get(_tmpKey);
                    if (_tmpRelation != null) {
                        final ConditionEntity _item_1 = new ConditionEntity();
                        final Integer _tmpConsumerVehicleId;
                        if (_cursor.isNull(_cursorIndexOfConsumerVehicleId)) {
                            _tmpConsumerVehicleId = null;
                        } else {
                            _tmpConsumerVehicleId = _cursor.getInt(_cursorIndexOfConsumerVehicleId);
                        }
                        _item_1.setConsumerVehicleId(_tmpConsumerVehicleId);
                        final String _tmpEmail;
                        if (_cursor.isNull(_cursorIndexOfEmail)) {
                            _tmpEmail = null;
                        } else {
                            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                        }
                        _item_1.setEmail(_tmpEmail);
                        final String _tmpCategory;
                        if (_cursor.isNull(_cursorIndexOfCategory)) {
                            _tmpCategory = null;
                        } else {
                            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
                        }
                        _item_1.setCategory(_tmpCategory);
                        final Integer _tmpCondition;
                        if (_cursor.isNull(_cursorIndexOfCondition)) {
                            _tmpCondition = null;
                        } else {
                            _tmpCondition = _cursor.getInt(_cursorIndexOfCondition);
                        }
                        _item_1.setCondition(_tmpCondition);
                        final Integer _tmpFaultCodeType;
                        if (_cursor.isNull(_cursorIndexOfFaultCodeType)) {
                            _tmpFaultCodeType = null;
                        } else {
                            _tmpFaultCodeType = _cursor.getInt(_cursorIndexOfFaultCodeType);
                        }
                        _item_1.setFaultCodeType(_tmpFaultCodeType);
                        final String _tmpConditionDescription;
                        if (_cursor.isNull(_cursorIndexOfConditionDescription)) {
                            _tmpConditionDescription = null;
                        } else {
                            _tmpConditionDescription = _cursor.getString(_cursorIndexOfConditionDescription);
                        }
                        _item_1.setConditionDescription(_tmpConditionDescription);
                        final String _tmpDateRead;
                        if (_cursor.isNull(_cursorIndexOfDateRead)) {
                            _tmpDateRead = null;
                        } else {
                            _tmpDateRead = _cursor.getString(_cursorIndexOfDateRead);
                        }
                        _item_1.setDateRead(_tmpDateRead);
                        final String _tmpDescription;
                        if (_cursor.isNull(_cursorIndexOfDescription)) {
                            _tmpDescription = null;
                        } else {
                            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                        }
                        _item_1.setDescription(_tmpDescription);
                        final String _tmpSection;
                        if (_cursor.isNull(_cursorIndexOfSection)) {
                            _tmpSection = null;
                        } else {
                            _tmpSection = _cursor.getString(_cursorIndexOfSection);
                        }
                        _item_1.setSection(_tmpSection);
                        final String _tmpType;
                        if (_cursor.isNull(_cursorIndexOfType)) {
                            _tmpType = null;
                        } else {
                            _tmpType = _cursor.getString(_cursorIndexOfType);
                        }
                        _item_1.setType(_tmpType);
                        // Each matching row adds one entity; two rows with the same key both land
                        // in that key's list.
                        _tmpRelation.add(_item_1);
                    }
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Returns Collections.emptyList(), a shared immutable list: it holds no classes, and adding to
     * it throws UnsupportedOperationException.
     */
    public static List<Class<?>> emptyClassList() {
        return Collections.emptyList();
    }
}
