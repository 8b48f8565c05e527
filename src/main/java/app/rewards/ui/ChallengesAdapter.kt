/*
 * Renders RewardChallenge items as cards with a cover image, an ongoing label, title, description,
 * points and an action view. setChallenges copies the incoming items into the adapter's own list
 * and triggers a full rebind, and onBindViewHolder reads that list by position. Taps on the action
 * view go through dispatchClick to the callback set by setOnItemClick. That callback defaults to
 * NoOpChallengeAction, so a tap before registration does nothing.
 */
package app.rewards.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.attrs.ResourceIds
import app.ui.loadImage
import app.ui.showOngoing
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.RewardChallenge

class ChallengesAdapter : RecyclerView.Adapter<ChallengesAdapter.ChallengeViewHolder>() {

    class ChallengeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Holds the tap handler until setOnItemClick replaces it.
     */
    private var onItemClick: (RewardChallenge) -> Unit = NoOpChallengeAction

    /**
     * Public and mutable, so any change made from outside needs a notify call before the list
     * shows it.
     */
    val challenges = mutableListOf<RewardChallenge>()

    override fun getItemCount() = challenges.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChallengeViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.layout_challenge, parent, false)
        return ChallengeViewHolder(v)
    }

    override fun onBindViewHolder(holder: ChallengeViewHolder, position: Int) {
        val itemView = holder.itemView
        val challengeImage: ImageView = itemView.findViewById(ResourceIds.cover_iv)
        challengeImage.loadImage(challenges[position].image)

        val label: TextView = itemView.findViewById(ResourceIds.ongoing_tv)
        label.showOngoing(challenges[position].ongoing)

        holder.itemView.findViewById<TextView>(ResourceIds.title_tv).text = challenges[position].title
        holder.itemView.findViewById<TextView>(ResourceIds.description_tv).text =
            challenges[position].description
        holder.itemView.findViewById<TextView>(ResourceIds.challenge_points_tv).text = challenges[position].points
        // The listener keeps the position from this bind and looks up challenges at that index
        // when tapped.
        holder.itemView.findViewById<TextView>(ResourceIds.action_tv).setOnClickListener {
            dispatchClick(position, it)
        }
    }

    /**
     * Clears first, so an empty list leaves no rows. The items are copied into challenges, so
     * later changes to data do not reach the adapter.
     */
    fun setChallenges(data: List<RewardChallenge>) {
        challenges.clear()
        for (d in data) {
            challenges.add(d)
        }
        notifyDataSetChanged()
    }

    /**
     * Only the position is used to pick the challenge passed to the callback.
     */
    private fun dispatchClick(position: Int, view: View) {
        onItemClick.invoke(challenges[position])
    }

    fun setOnItemClick(callback: (RewardChallenge) -> Unit) {
        this.onItemClick = callback
    }

}
