/*
 * Renders one service card per pair of service item and service record. Each card shows time and
 * distance since the last service, a progress bar for distance used within the interval, and any
 * booked appointment. The unit string picks the km or miles labels and is also passed to each
 * progress view. Only the first half of each pair feeds the display; the second half only goes to
 * the row click callback. Both callbacks do nothing until the host sets them.
 */
package app.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.datetime.DateUtils.formatDayAndTime as makeDateFormat
import app.ui.setButtonEnabled
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.GetVehicleServicesResponseItem
import com.octo.mbcd.consumer.model.VehicleServiceRecordsItem
import com.octo.mbcd.consumer.ui.view.CustomProgress

class ServiceDetailAdapter : RecyclerView.Adapter<ServiceDetailAdapter.ViewHolder>() {
    /**
     * Binding compares this to "km"; any other value, including the initial empty string, selects
     * the miles texts.
     */
    private var unit: String = ""
    private var items: List<Pair<GetVehicleServicesResponseItem, VehicleServiceRecordsItem>> = emptyList()

    private var onItemClick: (GetVehicleServicesResponseItem, VehicleServiceRecordsItem) -> Unit =
        { _, _ -> }

    private var onScheduleClick: () -> Unit = {}


    /**
     * Redraws every row, because each row's label text and progress view depend on the unit.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setUnit(unit: String) {
        this.unit = unit
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        holder.itemView.findViewById<CustomProgress>(R.id.service_progress).apply {
            unit = this@ServiceDetailAdapter.unit
        }

        holder.itemView.findViewById<TextView>(R.id.field_service_element).apply {
            text = items[position].first.serviceElementDescription
        }

        holder.itemView.findViewById<TextView>(R.id.tv_lastSevDay).apply {
            setText(if (unit == "km") R.string.km_since_nlast_service else R.string.miles_since_nlast_service)
        }
        // When lastService is the literal "n/a", that same text fills all three fields in place of
        // days, distance and interval.
        if (items[position].first.lastService == "n/a") {
            holder.itemView.findViewById<TextView>(R.id.tv_pendingDays).apply {
                text = "${items[position].first.lastService ?: ""}"
            }
            holder.itemView.findViewById<TextView>(R.id.tv_kmTraveled).apply {
                text = "${items[position].first.lastService ?: ""}"
            }
            holder.itemView.findViewById<TextView>(R.id.tv_timeSinceLastSev).apply {
                text = "${items[position].first.lastService ?: ""}"
            }
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_pendingDays).apply {
                // A null day count still leaves the suffix, so null becomes " days" with a leading
                // space.
                text = "${items[position].first.daysSinceLastService ?: ""} ${context.getString(R.string.days)}"
            }
            holder.itemView.findViewById<TextView>(R.id.tv_kmTraveled).apply {
                text = "${items[position].first.milesSinceLastServiceForDisplay ?: ""}"
            }
            holder.itemView.findViewById<TextView>(R.id.tv_timeSinceLastSev).apply {
                text = "${items[position].first.intervalDescription ?: ""}"
            }
        }

        holder.itemView.findViewById<CustomProgress>(R.id.service_progress).apply {
            labelText = items[position].first.serviceElementDescription
            // A null or empty distance to the next service gives a single space rather than empty
            // text.
            scoreText =
                if (!items[position].first.milesToNextServiceForDisplay.isNullOrEmpty()) "${
                    holder.itemView.resources.getString(
                        R.string.miles_left,
                        items[position].first.milesToNextServiceForDisplay
                    )
                }" else " "
            maxText = items[position].first.milesIntervalForDisplay
            alertText = holder.itemView.resources.getString(R.string.service_required)
            // Progress is the distance already used within the interval: with milesInterval 10000
            // and milesToNextService 2500, this sets 7500 of 10000.
            setProgressAndMax(
                items[position].first.milesInterval - items[position].first.milesToNextService,
                items[position].first.milesInterval,
            )
            color = CustomProgress.ProgressTheme.DARK
        }

        // A booked appointment shows its formatted date and disables the schedule button. Without
        // one, the date is cleared and the button enabled, which also resets recycled rows.
        if (!items[position].first.nextConsumerAppointment.isNullOrEmpty()) {
            holder.itemView.findViewById<TextView>(R.id.text_view_appointment_date_time).apply {
                text =
                    items[position].first.nextConsumerAppointment?.let { makeDateFormat(it, context) }
            }
            setButtonEnabled(holder.itemView.findViewById<Button>(R.id.schedule_btn), false)
        } else {
            holder.itemView.findViewById<TextView>(R.id.text_view_appointment_date_time).apply {
                text = ""
            }
            setButtonEnabled(holder.itemView.findViewById<Button>(R.id.schedule_btn), true)
        }
        // The ?. skips wiring the listener if the layout has no schedule button.
        holder.itemView.findViewById<Button>(R.id.schedule_btn)?.setOnClickListener {
            onScheduleClick()
        }
        // Passes both halves of the pair at this position to the row callback.
        holder.itemView.setOnClickListener { onItemClick(items[position].first, items[position].second) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.service_detail_item_view, parent, false)
        return ViewHolder(view)
    }

    /**
     * Replaces the list without notifying, so rows only show it after the next notify, such as the
     * one setUnit makes.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setItems(items: List<Pair<GetVehicleServicesResponseItem, VehicleServiceRecordsItem>>) {
        this.items = items
    }

    fun setOnScheduleClick(onScheduleClick: () -> Unit) {
        this.onScheduleClick = onScheduleClick
    }

    fun setOnItemClick(onItemClick: (GetVehicleServicesResponseItem, VehicleServiceRecordsItem) -> Unit) {
        this.onItemClick = onItemClick
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
