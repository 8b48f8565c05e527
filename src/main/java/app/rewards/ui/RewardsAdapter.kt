/*
 * Lists rewards, showing each one's points and type. setRewards turns each Reward into a
 * RewardModel from pointsRequired and description and stores it in the adapter's own list. It then
 * asks for a full rebind, and onBindViewHolder reads that list by position.
 */
package app.rewards.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.attrs.ResourceIds
import com.octo.mbcd.consumer.model.Reward
import com.octo.mbcd.consumer.model.RewardModel
import android.view.View

class RewardsAdapter : RecyclerView.Adapter<RewardsAdapter.RewardViewHolder>() {

    private val rewards: MutableList<RewardModel> = mutableListOf()

    override fun getItemCount(): Int {
        return rewards.size
    }

    class RewardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Returns the live list, not a copy; callers who change it must notify the adapter themselves.
     */
    fun getRewardModels(): MutableList<RewardModel> = rewards

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RewardViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(com.octo.mbcd.consumer.R.layout.rewards_list_item, parent, false)
        return RewardViewHolder(view)
    }

    /**
     * A null list clears the rewards and leaves them empty. Each Reward is added in order through
     * getRewardModels, which is the same list as rewards.
     */
    fun setRewards(list: List<Reward>?) {
        rewards.clear()
        if (list != null) {
            for (reward in list) {
                getRewardModels().add(RewardModel(reward.pointsRequired, reward.description))
            }
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RewardViewHolder, position: Int) {

        // points is turned into text with toString, so 150 shows as "150".
        holder.itemView.findViewById<TextView>(ResourceIds.points_tv).text =
            rewards[position].points.toString()
        holder.itemView.findViewById<TextView>(ResourceIds.type_tv).text =
            rewards[position].type
    }
}
