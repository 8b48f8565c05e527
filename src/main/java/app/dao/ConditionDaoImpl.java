/*
 * Writes ConditionEntity rows into the Room database and empties that table; it offers no reads.
 * The constructor prepares one insert adapter and one pooled delete statement against the given
 * database, and both public operations reuse them. Each operation first checks that it is not
 * running inside a suspending transaction. It then runs its SQL inside its own begin, success and
 * end transaction, so a failure leaves the table unchanged.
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

import com.octo.mbcd.consumer.roomdatabase.dao.ConditionDAO;
import com.octo.mbcd.consumer.roomdatabase.entities.ConditionEntity;

import java.util.Collections;
import java.util.List;

// region ConditionDAO implementation
public final class ConditionDaoImpl implements ConditionDAO {
    /**
     * The database that every statement is compiled against and whose transactions both write
     * methods open.
     */
    private final RoomDatabase database;

    /**
     * Built once in the constructor and reused by each insertAll call; it fixes which entity field
     * goes to which column.
     */
    private final EntityInsertionAdapter<ConditionEntity> insertAdapter;

    /**
     * Pooled DELETE statement: each acquire must be matched by a release, which deleteAll does in
     * its finally block.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    public ConditionDaoImpl(RoomDatabase database) {
        this.database = database;
        // OR REPLACE: a row with an existing key is replaced, not merged.
        this.insertAdapter = new EntityInsertionAdapter<ConditionEntity>(database) {
            @Override
            public String createQuery() {
                // The ten columns here and positions 1 to 10 in bind must stay in the same order;
                // adding a column means changing both, or values land in the wrong columns.
                return "INSERT OR REPLACE INTO `ConditionEntity` (`consumerVehicleId`,`email`,`category`,`condition`,`faultCodeType`,`conditionDescription`,`dateRead`,`description`,`section`,`type`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ConditionEntity value) {
                // Each field is null-checked first because bindLong and bindString need a value;
                // an absent field is written as SQL NULL instead.
                if (value.getConsumerVehicleId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getConsumerVehicleId());
                }
                if (value.getEmail() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getEmail());
                }
                if (value.getCategory() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getCategory());
                }
                if (value.getCondition() == null) {
                    stmt.bindNull(4);
                } else {
                    // Positions 1, 4 and 5 are the numeric columns and go through bindLong; every
                    // other column is bound as text.
                    stmt.bindLong(4, value.getCondition());
                }
                if (value.getFaultCodeType() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, value.getFaultCodeType());
                }
                if (value.getConditionDescription() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getConditionDescription());
                }
                if (value.getDateRead() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getDateRead());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getDescription());
                }
                if (value.getSection() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getSection());
                }
                if (value.getType() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getType());
                }
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM ConditionEntity";
            }
        };
    }

    /**
     * All rows go in one transaction: either every one is written or none are.
     */
    @Override
    public void insertAll(List<ConditionEntity> services) {
        // Room throws here if the calling thread is inside a suspending transaction, before any
        // work starts.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Runs the prepared INSERT once for each list element; an empty list writes nothing
            // and still commits.
            this.insertAdapter.insert(services);
            this.database.setTransactionSuccessful();
        } finally {
            // If setTransactionSuccessful has not run, endTransaction rolls back, so an exception
            // on any row undoes the rows already written.
            this.database.endTransaction();
        }
    }

    /**
     * Empties the table.
     */
    @Override
    public void deleteAll() {
        this.database.assertNotSuspendingTransaction();
        // Acquired before the transaction opens and released only after endTransaction in the
        // finally block, so the statement is returned even when the delete throws.
        final SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(_stmt);
        }
    }

    /**
     * No type converters are needed: every column bound here is a string or an integer.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
// endregion
