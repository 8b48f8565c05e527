/*
 * Shows vehicles in a list with name, plate and a chip icon, and passes taps on a row's main
 * container to a host callback. The list given to the constructor or to setVehicles is held
 * directly and returned by getVehicles. setVehicles redraws all rows.
 */
package app.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.Vehicle

class VehicleListAdapter(
    dataList: MutableList<Vehicle> = arrayListOf()
) : RecyclerView.Adapter<VehicleListAdapter.ViewHolder>() {
    private var vehicles = dataList

    /**
     * Does nothing until the host calls setOnVehicleClick.
     */
    private var onVehicleClick: (Vehicle) -> Unit = { _ -> }


    fun setVehicles(dataList: MutableList<Vehicle>) {
        vehicles = dataList
        notifyDataSetChanged()
    }

    fun setOnVehicleClick(onVehicleClick: (Vehicle) -> Unit) {
        this.onVehicleClick = onVehicleClick
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tv_vehicle_name).text = vehicles[position].vehicleName

        holder.itemView.findViewById<TextView>(R.id.tv_vehicle_plate).text = vehicles[position].plateNumber
        // TextUtils.isEmpty is true for null or empty, so the chip icon shows only when there is
        // no scanned serial number. INVISIBLE keeps the icon's space, so the row layout does not
        // shift.
        if(TextUtils.isEmpty(vehicles[position].scannedSerialNumber)){
            holder.itemView.findViewById<ImageView>(R.id.iv_vehicle_chip).apply {
                visibility = View.VISIBLE
            }
        }else{
            holder.itemView.findViewById<ImageView>(R.id.iv_vehicle_chip).apply {
                visibility = View.INVISIBLE
            }
        }
        // The listener sits on clMainContainer, not on itemView, so only taps inside that
        // container are reported.
        holder.itemView.findViewById<ConstraintLayout>(R.id.clMainContainer).setOnClickListener {
            onVehicleClick(vehicles[position])
        }
    }

    override fun getItemCount(): Int {
        return vehicles.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.vehicle_list_item, parent, false)
        return ViewHolder(view)
    }

    fun getVehicles(): MutableList<Vehicle> {
        return vehicles
    }
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
