/*
 * Shows BenefitModel rows in a RecyclerView, each with a text and an icon. Callers supply the
 * whole list through setItems, which replaces the held reference and asks for a full rebind.
 * onBindViewHolder then reads the row at the adapter position.
 */
package app.rewards.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.attrs.ResourceIds
import com.octo.mbcd.consumer.R

class BenefitsAdapter : RecyclerView.Adapter<BenefitsAdapter.BenefitViewHolder>(){

    /**
     * Starts empty, so getItemCount is 0 until setItems is called.
     */
    private var items: List<BenefitModel> = emptyList()

    class BenefitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BenefitViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.benefit_list_item, parent, false)
        return BenefitViewHolder(view)
    }

    override fun onBindViewHolder(holder: BenefitViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(ResourceIds.benefit_tv).text = items[position].text
        // icon is passed to setImageResource as a drawable resource id.
        holder.itemView.findViewById<ImageView>(ResourceIds.icon_iv).setImageResource(items[position].icon)
    }

    /**
     * Keeps the given list itself rather than copying it, so later changes to that list appear
     * only after another setItems or notify call.
     */
    fun setItems(value: List<BenefitModel>) {
        items = value
        notifyDataSetChanged()
    }
}
