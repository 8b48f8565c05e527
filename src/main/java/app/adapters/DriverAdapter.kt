/*
 * Shows a list of drivers with checkboxes, optionally with a header row at the top. Each model's
 * type field decides its row: type 1 gets the header layout, and any other value gets the driver
 * layout. Ticking a checkbox, or tapping the row (which clicks the checkbox), writes isChecked
 * back into that list model and passes the model to the selection callback.
 */
package app.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.DriverModel

class DriverAdapter(dataList: MutableList<DriverModel> = mutableListOf(), private val headerTitle: String? = null) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the list object it was given rather than a copy, so the header inserted at index 0
     * also appears in the caller's list.
     */
    var driverList: MutableList<DriverModel> = dataList

    /**
     * Receives each driver whose checked state changed; it starts as a callback that does nothing.
     */
    private var onDriverSelected: (DriverModel) -> Unit = { _ -> }

    init {
        if (headerTitle != null) {
            // The header is a model with type 1 placed first, so with a header, position 0 is the
            // header and drivers start at position 1.
            driverList.add(index = 0, element = DriverModel(type = 1, name = headerTitle))
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setDrivers(dataList: MutableList<DriverModel>) {
        this.driverList = dataList

        if (headerTitle != null) {
            // The header is added to every list passed in, so a list that already holds one ends
            // up with two header rows.
            driverList.add(index = 0, element = DriverModel(type = 1, name = headerTitle))
        }

        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.adaper_header_title, parent, false)
            return HeaderViewHolder(view)
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.edit_drivers_list_item, parent, false)
        return DriverViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DriverViewHolder) {
            holder.itemView.findViewById<TextView>(R.id.txt_driver_name).text = driverList[position].name
            holder.itemView.findViewById<CheckBox>(R.id.cb_select).setOnCheckedChangeListener(null)
            holder.itemView.findViewById<CheckBox>(R.id.cb_select).isChecked = driverList[position].isChecked

            holder.itemView.setOnClickListener { view -> onItemViewClicked(holder, view) }

            // The old listener is removed before isChecked is set, so filling in a recycled holder
            // does not fire it with stale data; this one still captures the bind-time position.
            holder.itemView.findViewById<CheckBox>(R.id.cb_select)
                .setOnCheckedChangeListener { v: CompoundButton, isChecked: Boolean ->
                    onDriverChecked(position, v, isChecked)
                }
        } else if (holder is HeaderViewHolder) {
            // The header text comes from a string resource; the header model's name is not shown.
            holder.itemView.findViewById<TextView>(R.id.txt_my_drivers).text =
                holder.itemView.context.getString(R.string.my_drivers)
        }
    }

    private fun onDriverChecked(position: Int, view: CompoundButton, isChecked: Boolean) {
        driverList[position].isChecked = isChecked
        onDriverSelected(driverList[position])
    }

    private fun onItemViewClicked(holder: RecyclerView.ViewHolder, view: View) {
        // Clicking the checkbox toggles it and fires its checked listener, so row taps and
        // checkbox taps share one path into onDriverChecked.
        holder.itemView.findViewById<CheckBox>(R.id.cb_select).performClick()
    }

    override fun getItemCount(): Int {
        return driverList.size
    }

    override fun getItemViewType(position: Int): Int {
        return driverList[position].type
    }

    class DriverViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
