/*
 * Pages vehicle card fragments in a ViewPager2, keyed by each vehicle's consumerVehicleId. Each
 * created fragment is stored in fragmentMap so that updateVehicles can push fresh data into a card
 * that already exists. Each card's service record requests are forwarded to the owning
 * DashBoardFragment together with the vehicle's current position.
 */
package app.adapters

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.octo.mbcd.consumer.model.Vehicle
import com.octo.mbcd.consumer.ui.fragment.dashboard.DashBoardFragment
import com.octo.mbcd.consumer.ui.fragment.dashboard.VehicleCardFragment

class VehiclePagerAdapter(private val fragment: DashBoardFragment) :
    FragmentStateAdapter(fragment) {

    private var vehicles: List<Vehicle> = ArrayList()
    private val fragmentMap = HashMap<Int, VehicleCardFragment>()

    /**
     * Does not notify the adapter; callers must trigger any refresh themselves.
     */
    fun setVehicles(value: List<Vehicle>) {
        vehicles = value
    }

    fun updateVehicles(value: List<Vehicle>?, position: Int?) {
        if (value != null) {
            setVehicles(value)
            if (position != null) {
                // position indexes into the new list and must be in range; only a card already
                // created for that vehicle is rebound.
                fragmentMap.get(value[position].consumerVehicleId)?.bindVehicle(value[position])
            }
        }
    }

    fun getFragment() = fragment

    override fun getItemCount(): Int = vehicles.size

    /**
     * Stable ids from consumerVehicleId let FragmentStateAdapter keep each fragment through a
     * reorder; containsItem must agree with these ids.
     */
    override fun getItemId(position: Int): Long = vehicles[position].getVehicleId()

    override fun containsItem(itemId: Long): Boolean {
        return vehicles.any { it.getVehicleId() == itemId }
    }

    /**
     * Caches by vehicle id, so after a reorder each vehicle still maps to its own fragment.
     */
    override fun createFragment(position: Int): Fragment {
        val vehicleId = vehicles[position].getVehicleId()
        val vehicleCardFragment = VehicleCardFragment.newInstance(vehicles[position]) { serviceRecordList, page, callback ->
            val currentPosition = vehicles.indexOfFirst { it.getVehicleId() == vehicleId }
            if (currentPosition >= 0) {
                fragment.updateServiceRecords(serviceRecordList, currentPosition, page, callback)
            }
        }
        fragmentMap[vehicles[position].consumerVehicleId] = vehicleCardFragment
        return vehicleCardFragment
    }

    fun getVehicles() = vehicles
    fun Vehicle.getVehicleId(): Long = consumerVehicleId.toLong()
}
