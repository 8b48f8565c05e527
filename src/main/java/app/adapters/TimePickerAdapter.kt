/*
 * Lists time slots as tappable chips, each showing its time in 12-hour form. A row's look follows
 * its model: a selected slot is green with white text, otherwise an active slot gets a light
 * stroke and an inactive one a grey fill. Taps report position and model to the host callback, and
 * selectItem moves the single selection. The adapter works on the caller's list, so getItems
 * returns those same objects with their current flags.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import app.datetime.to12HourFormat
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.TimeModel

class TimePickerAdapter(
    items: MutableList<TimeModel> = arrayListOf()
) : RecyclerView.Adapter<TimePickerAdapter.ViewHolder>() {
    /**
     * Holds the caller's list directly, so selectItem changes the selected flags on models that
     * the list's owner also sees.
     */
    private var items = items

    private var onItemClick: (Int, TimeModel) -> Unit = { _, _ -> }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        // A tap only reports the slot; nothing is selected unless the host calls selectItem.
        holder.itemView.findViewById<TextView>(R.id.text_view_time).setOnClickListener {
            onItemClick(position, items[position])
        }
        // A null time leaves the text null, so the row shows no time.
        holder.itemView.findViewById<TextView>(R.id.text_view_time).text = items[position].time?.let {
            it.to12HourFormat()
        }
        // Selected wins over active. Every branch sets both background and text color, so a
        // recycled view keeps none of a previous row's styling.
        if (items[position].selected) {
            holder.itemView.findViewById<TextView>(R.id.text_view_time)
                .setBackground(AppCompatResources.getDrawable(context, R.drawable.shape_green_round_6))
            holder.itemView.findViewById<TextView>(R.id.text_view_time)
                .setTextColor(context.getColor(R.color.white))
        } else {
            if (items[position].active) {
                holder.itemView.findViewById<TextView>(R.id.text_view_time)
                    .setBackground(
                        AppCompatResources.getDrawable(
                            context,
                            R.drawable.shape_lite_gray_stroke
                        )
                    )
                holder.itemView.findViewById<TextView>(R.id.text_view_time)
                    .setTextColor(context.getColor(R.color.color_splash_bg))
            } else {
                holder.itemView.findViewById<TextView>(R.id.text_view_time)
                    .setBackground(AppCompatResources.getDrawable(context, R.drawable.shape_grey_round_6))
                holder.itemView.findViewById<TextView>(R.id.text_view_time)
                    .setTextColor(context.getColor(R.color.colorTextLight))
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.time_picker_item, parent, false)
        return ViewHolder(view)
    }
    /**
     * Clears every flag before setting one, so at most one slot is selected. An out-of-range
     * position throws after the flags have already been cleared.
     */
    fun selectItem(position: Int) {
        items.forEach {item ->
            item.selected = false
        }
        items[position].selected = true
        // A full redraw is needed because two rows can change, the old selection and the new one.
        notifyDataSetChanged()
    }

    fun getItems():MutableList<TimeModel>{
        return items
    }

    fun setItems(items: MutableList<TimeModel>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun setOnItemClick(onItemClick: (Int, TimeModel) -> Unit) {
        this.onItemClick = onItemClick
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
