package app.adapters

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.octo.mbcd.consumer.model.Vehicle
import com.octo.mbcd.consumer.ui.fragment.dashboard.DashBoardFragment
import com.octo.mbcd.consumer.ui.fragment.dashboard.VehicleCardFragment

/**
 * Pages one VehicleCardFragment per vehicle; page identity is consumerVehicleId, so reordering
 * keeps fragment state.
 */
class VehiclePagerAdapter(private val fragment: DashBoardFragment) :
    FragmentStateAdapter(fragment) {

    private var vehicles: List<Vehicle> = ArrayList()
    private val fragmentMap = HashMap<Int, VehicleCardFragment>()

    /**
     * Does not notify the adapter; the caller must trigger a refresh itself.
     */
    fun setVehicles(value: List<Vehicle>) {
        vehicles = value
    }

    /**
     * Rebinds only the cached fragment at position; position must be inside the new list or
     * indexing throws.
     */
    fun updateVehicles(value: List<Vehicle>?, position: Int?) {
        if (value != null) {
            setVehicles(value)
            if (position != null) {
                fragmentMap.get(position)?.bindVehicle(value[position])
            }
        }
    }

    fun getFragment() = fragment

    override fun getItemCount(): Int = vehicles.size

    /**
     * These two overrides must agree on the id so FragmentStateAdapter can tell which saved
     * fragments are stale.
     */
    override fun getItemId(position: Int): Long = vehicles[position].getVehicleId()

    override fun containsItem(itemId: Long): Boolean {
        return vehicles.any { it.getVehicleId() == itemId }
    }

    /**
     * Caches by position, not id, so after a reorder the map may point at the fragment of another
     * vehicle until it is recreated.
     */
    override fun createFragment(position: Int): Fragment {
        val vehicleCardFragment = VehicleCardFragment.newInstance(vehicles[position]) { serviceRecordList, page, callback ->
            fragment.updateServiceRecords(serviceRecordList, position, page, callback)
        }
        fragmentMap[position] = vehicleCardFragment
        return vehicleCardFragment
    }

    fun getVehicles() = vehicles
    fun Vehicle.getVehicleId(): Long = consumerVehicleId.toLong()
}
