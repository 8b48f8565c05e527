/*
 * Implements VehicleHealthDAO with no queries or statements of its own; it only reports that no
 * type converters are needed.
 */
package app.dao;

import com.octo.mbcd.consumer.roomdatabase.dao.VehicleHealthDAO;

import java.util.Collections;
import java.util.List;

// region VehicleHealthDAO implementation
public final class VehicleHealthDaoImpl implements VehicleHealthDAO {
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
// endregion
