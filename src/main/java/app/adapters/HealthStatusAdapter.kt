/*
 * Lists health items; each row shows a title and a condition description. The description's text
 * color is chosen from the item's numeric condition. setItems replaces the list and rebinds all
 * rows.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.attrs.ResourceIds
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.HealthItem

class HealthStatusAdapter() :
    RecyclerView.Adapter<HealthStatusAdapter.ViewHolder>() {

    private var items: List<HealthItem> = emptyList()

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {

    }

    /**
     * Condition 1 maps to green, 2 to orange, and 3 or 4 to the error color. Anything else,
     * including null, gets the normal color, and a null view is skipped.
     */
    private fun applyConditionColor(context: Context, condition: Int?, view: TextView?) {
        when (condition) {
            1 -> R.color.colorGreenPrimary
            2 -> R.color.colorOrange
            3, 4 -> R.color.color_text_error
            else -> R.color.color_health_status_normal
        }.also { color ->
            view?.setTextColor(ContextCompat.getColor(context, color))
        }
    }

    fun setItems(value: List<HealthItem>) {
        items = value
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, p1: Int) {
        with (holder.itemView) {
            val item = items[p1]
            // The title is the text before the first colon, so "Oil: low" gives "Oil". With no
            // colon the whole description is used, and a null description gives a null title.
            val descArr = item.description?.split(":")

            val descriptionTitle = descArr?.get(0)
            findViewById<TextView>(ResourceIds.health_title_tv).text = descriptionTitle
            findViewById<TextView>(ResourceIds.health_status_tv).text = item.conditionDescription

            applyConditionColor(context, item.condition, findViewById<TextView>(ResourceIds.health_status_tv))
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, p1: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.health_status_page_single, parent, false))
    }
}
