/*
 * Lists vehicles by name on a tinted card background and tracks one selected row. In selection
 * mode, the selected vehicle gets a check mark, and the model text and no-device icon are hidden.
 * Otherwise, the model text shows, the no-device icon flags vehicles with no scanned serial
 * number, and a round checkbox marks the selection. A preset vehicle id is turned into a position
 * while rows are bound; tapping a row moves the selection, reports its position and rebinds all
 * rows.
 */
package app.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.Vehicle

class VehicleAdapter(
    private val context: Context,
    var items: List<Vehicle> = mutableListOf(),
    private val selectedVehicleId: Int? = 0,
    private val isSelectionMode: Boolean = true
) : RecyclerView.Adapter<VehicleAdapter.VehicleViewHolder>() {

    /**
     * -1 means no row is selected; once set, it is a plain index, so after updateVehicles it
     * points at whatever vehicle lands at that index.
     */
    private var selectedPosition = -1

    var listener: OnVehicleSelectedListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VehicleViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_item_select_vehicle_bsd, parent, false)
        return VehicleViewHolder(view)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateVehicles(newData: List<Vehicle>) {
        items = newData
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: VehicleViewHolder, position: Int) {

        if (selectedPosition == -1) {
            selectedVehicleId?.let {
                // With the default id of 0, a vehicle whose consumerVehicleId is 0 is preselected;
                // passing null turns preselection off.
                if (items[position].consumerVehicleId == it) {
                    selectedPosition = position
                }
            }
        }

        holder.brandText?.text = items[position].vehicleName
        holder.itemLayout?.setBackgroundColor(ContextCompat.getColor(context, R.color.color_card_view_selection))

        if (isSelectionMode) {  // Selection mode: only a check mark on the selected vehicle
            holder.modelText?.visibility = View.GONE
            holder.noDeviceIcon?.visibility = View.GONE

            holder.selectedCheck?.setBackgroundResource(R.drawable.ic_check)

            if (selectedPosition == position) {
                holder.selectedCheck?.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE means every row keeps the check mark's space.
                holder.selectedCheck?.visibility = View.INVISIBLE
            }

        } else {
            holder.modelText?.visibility = View.VISIBLE

            // isEmpty is true for both a null and an empty serial, so either one shows the
            // no-device icon.
            if (TextUtils.isEmpty(items[position].scannedSerialNumber)) {
                holder.noDeviceIcon?.visibility = View.VISIBLE
            } else {
                holder.noDeviceIcon?.visibility = View.GONE
            }

            holder.itemLayout?.isEnabled = true
            holder.selectedCheck?.isEnabled = true
            holder.brandText?.isEnabled = true
            holder.modelText?.isEnabled = true

            holder.selectedCheck?.setBackgroundResource(R.drawable.selector_check_box_round)
            holder.selectedCheck?.isChecked = selectedPosition == position
        }

        // The position is captured at bind time, and the same handler is used in both modes.
        holder.itemLayout?.setOnClickListener { onVehicleClicked(position, it) }
    }

    private fun onVehicleClicked(position: Int, view: View) {
        selectedPosition = position
        listener?.onVehicleSelected(position)

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class VehicleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var modelText: TextView? = view.findViewById(R.id.tv_vehicle_model)
        var itemLayout: RelativeLayout? = view.findViewById(R.id.rl_item_view)
        var noDeviceIcon: ImageView? = view.findViewById(R.id.iv_no_device)
        var brandText: TextView? = view.findViewById(R.id.tv_vehicle_brand)
        var selectedCheck: CheckBox? = view.findViewById(R.id.cb_selected)
    }

    interface OnVehicleSelectedListener {
        fun onVehicleSelected(position: Int)
    }
}
