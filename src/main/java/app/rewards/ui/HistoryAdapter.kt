/*
 * Shows reward history entries as rows that display only the type text. setHistory converts each
 * RewardHistory into a RewardModel from pointsRequired, description and timeOfTransaction. It then
 * sorts the entries with DateComparator and asks for a full rebind. Binding reads the sorted list
 * by position.
 */
package app.rewards.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.attrs.ResourceIds
import com.octo.mbcd.consumer.model.RewardHistory
import com.octo.mbcd.consumer.model.RewardModel

class HistoryAdapter : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {

    class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Public and mutable; outside changes need a notify call and are not re-sorted.
     */
    val history: MutableList<RewardModel> = mutableListOf()

    /**
     * A null list clears the history and leaves it empty. The old entries are always dropped
     * before the new ones are added.
     */
    fun setHistory(list: List<RewardHistory>?) {
        history.clear()
        if (list != null) {
            for (rewardHistory in list) {
                history.add(
                    RewardModel(
                        rewardHistory.pointsRequired,
                        rewardHistory.description,
                        rewardHistory.timeOfTransaction
                    )
                )
            }
        }
        /**
         * Zero or one entry is already in order, so sorting is skipped. With more entries, a later
         * date comes before an earlier one.
         */
        if (history.size > 1) {
            history.sortWith(DateComparator())
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(com.octo.mbcd.consumer.R.layout.rewards_history_list_item, parent, false)
        return HistoryViewHolder(view)
    }

    override fun getItemCount(): Int {
        return history.size
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        // Only type is bound; the other RewardModel fields are not shown in this row.
        holder.itemView.findViewById<TextView>(ResourceIds.type_tv).text =
            history[position].type
    }
}
