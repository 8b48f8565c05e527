/*
 * Lists vehicles with one switch each, for choosing the selected vehicle. The selected vehicle's
 * switch is shown on and disabled. The others are enabled and report their position through
 * onCheckedChange when turned on. The adapter never changes the selected flags itself: callers
 * update the vehicles and then call refresh to rebind.
 */
package app.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView
import app.attrs.ResourceIds
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.Vehicle
import com.octo.mbcd.consumer.ui.view.AccountView

class VehicleSwitchAdapter(private val context: Context,private val vehicles:List<Vehicle>, private val selectedPosition:Int?) :
    RecyclerView.Adapter<VehicleSwitchAdapter.ViewHolder>() {

    /**
     * Receives the position of a vehicle whose switch was turned on; does nothing until set.
     */
    var onCheckedChange : (Int) -> Unit = {}

    override fun onCreateViewHolder(parent: ViewGroup, p1: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.default_vehicle_item, parent, false)
        return ViewHolder(view)
    }
    override fun onBindViewHolder(holder: ViewHolder, p1: Int) {
        val VehicleMmy = holder.itemView.findViewById<AccountView>(R.id.vehicle_account_view)
        VehicleMmy?.setTitleText(vehicles[p1].vehicleName)
        // The listener is cleared before isChecked is set, so setting the state on a recycled row
        // does not report a check.
        holder.itemView.findViewById<AccountView>(R.id.vehicle_account_view)?.switch?.setOnCheckedChangeListener(null)
        holder.itemView.findViewById<AccountView>(R.id.vehicle_account_view)?.switch?.isChecked = vehicles[p1].selected
        // A selected vehicle's switch stays locked on, so it cannot be turned off from this list.
        if (vehicles[p1].selected) {
            holder.itemView.findViewById<AccountView>(R.id.vehicle_account_view)?.switch?.isEnabled = false
            holder.itemView.findViewById<AccountView>(R.id.vehicle_account_view)?.switch?.setOnCheckedChangeListener(null)
        } else {
            holder.itemView.findViewById<AccountView>(R.id.vehicle_account_view)?.switch?.isEnabled = true
            // The listener captures the position from this bind.
            holder.itemView.findViewById<AccountView>(R.id.vehicle_account_view)?.switch?.setOnCheckedChangeListener{buttonCompat: CompoundButton, state: Boolean ->
                notifyChecked(p1, buttonCompat,state)
            }
        }

    }
    private fun notifyChecked(index: Int, buttonCompat: CompoundButton, state: Boolean) {
        // Turning a switch off reports nothing; only the on state reaches the callback.
        if (state) onCheckedChange.invoke(index)
    }

    override fun getItemCount(): Int {
        return vehicles.size
    }

    /**
     * Rebinds every row after the caller changed the vehicles' selected flags.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun refresh() {
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}
}
