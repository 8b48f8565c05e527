package app.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.h0_2;

import com.octo.mbcd.consumer.roomdatabase.dao.SelectedVehicleDAO;
import com.octo.mbcd.consumer.roomdatabase.entities.SelectedVehicleEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import l0.l_2;
import l0.m_2;

import p0.k_2;

/**
 * Data-access object for SelectedVehicleEntity. The entity's getVin and setVin fill and read the
 * email column.
 */
public final class SelectedVehicleDaoImpl implements SelectedVehicleDAO {
    private final h0_2 database;

    private final l0.g_2<SelectedVehicleEntity> insertionAdapter;

    private final l0.f_2<SelectedVehicleEntity> updateAdapter;

    private final m_2 deleteStatement;

    public SelectedVehicleDaoImpl(h0_2 __db) {
        this.database = __db;
        this.insertionAdapter = new l0.g_2<SelectedVehicleEntity>(__db) {
            @Override
            public String d() {
                // OR REPLACE means a conflicting row is replaced rather than making the insert
                // fail.
                return "INSERT OR REPLACE INTO `SelectedVehicleEntity` (`email`,`selectedVehicleId`) VALUES (?,?)";
            }

            @Override
            public void g(k_2 stmt, SelectedVehicleEntity value) {
                if (value.getVin() == null) {
                    stmt.R(1);
                } else {
                    stmt.x(1, value.getVin());
                }
                stmt.u0(2, value.getVehicleId());
            }
        };
        this.updateAdapter = new l0.f_2<SelectedVehicleEntity>(__db) {
            @Override
            public String d() {
                // The row is matched by email, and email is also written back with its own value.
                return "UPDATE OR ABORT `SelectedVehicleEntity` SET `email` = ?,`selectedVehicleId` = ? WHERE `email` = ?";
            }

            @Override
            public void g(k_2 stmt, SelectedVehicleEntity value) {
                if (value.getVin() == null) {
                    stmt.R(1);
                } else {
                    stmt.x(1, value.getVin());
                }
                stmt.u0(2, value.getVehicleId());
                // Placeholder 3 repeats getVin for the WHERE clause. A null value here matches no
                // row.
                if (value.getVin() == null) {
                    stmt.R(3);
                } else {
                    stmt.x(3, value.getVin());
                }
            }
        };
        this.deleteStatement = new m_2(__db) {
            @Override
            public String d() {
                final String _query = "DELETE FROM SelectedVehicleEntity WHERE selectedVehicleId = ? AND email = ?";
                return _query;
            }
        };
    }

    @Override
    public LiveData<SelectedVehicleEntity> getSelectedVehicle(final String email) {
        final String _sql = "SELECT * FROM SelectedVehicleEntity WHERE email = ? LIMIT 1";
        final l_2 _statement = l_2.e(_sql, 1);
        if (email == null) {
            _statement.R(1);
        } else {
            _statement.x(1, email);
        }
        // The query watches only SelectedVehicleEntity.
        return this.database.l().e(new String[]{"SelectedVehicleEntity"}, false, new Callable<SelectedVehicleEntity>() {
            @Override
            public SelectedVehicleEntity call() throws Exception {
                final Cursor _cursor = n0.c_2.b(SelectedVehicleDaoImpl.this.database, _statement, false, null);
                try {
                    final int _cursorIndexOfVin = n0.b_2.e(_cursor, "email");
                    final int _cursorIndexOfVehicleId = n0.b_2.e(_cursor, "selectedVehicleId");
                    final SelectedVehicleEntity _result;
                    // LIMIT 1 together with moveToFirst returns at most one row, and null when no
                    // row exists.
                    if (_cursor.moveToFirst()) {
                        _result = new SelectedVehicleEntity();
                        _result.setVin(_cursor.isNull(_cursorIndexOfVin) ? null : _cursor.getString(_cursorIndexOfVin));
                        // selectedVehicleId is read without a null check, unlike email.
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
                _statement.l();
            }
        });
    }

    @Override
    public void updateSelectedVehicle(final String carIdentifier, final int id) {
        this.database.d();
        final k_2 _stmt = this.deleteStatement.a();
        // Placeholder 1 is the id and placeholder 2 is the email, matching the order in the DELETE
        // text.
        _stmt.u0(1, id);
        if (carIdentifier == null) {
            _stmt.R(2);
        } else {
            _stmt.x(2, carIdentifier);
        }
        this.database.e();
        try {
            _stmt.I();
            this.database.C();
        } finally {
            // i() and f(_stmt) both sit in finally, so they run even if I() throws.
            this.database.i();
            this.deleteStatement.f(_stmt);
        }
    }

    @Override
    public void insert(final SelectedVehicleEntity selectedVehicle) {
        this.database.d();
        this.database.e();
        try {
            // A single entity goes through i, between e() and i(), with C() called only after it
            // succeeds.
            this.insertionAdapter.i(selectedVehicle);
            this.database.C();
        } finally {
            this.database.i();
        }
    }

    @Override
    public int update(final SelectedVehicleEntity... vehicle) {
        this.database.d();
        this.database.e();
        try {
            int _total = 0;
            _total += this.updateAdapter.h(vehicle);
            this.database.C();
            return _total;
        } finally {
            this.database.i();
        }
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
