/*
 * Supplies ViewPager2 pages for the rewards screen. getItemCount reports 2, and createFragment
 * picks a fragment class by position. It stores that same position in the new fragment's arguments
 * under IntentKeys.positionKey.
 */
package app.rewards.ui

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.datetime.IntentKeys
import com.octo.mbcd.consumer.ui.fragment.rewards.RewardsChallengesFragment
import com.octo.mbcd.consumer.ui.fragment.rewards.RewardsCouponsFragment
import com.octo.mbcd.consumer.ui.fragment.rewards.RewardsOverviewFragment

class RewardsPagerAdapter(fm: Fragment) : FragmentStateAdapter(fm) {

    override fun getItemCount() = 2

    private val fragment = fm

    override fun createFragment(position: Int): Fragment {
        // Position 0 gives RewardsOverviewFragment, 1 gives RewardsChallengesFragment and any
        // other value gives RewardsCouponsFragment. A fresh instance is built on every call.
        return when (position) {
            0 -> {
                val information = RewardsOverviewFragment()
                information.arguments = bundleOf(
                    IntentKeys.positionKey to position
                )
                information
            }
            1 -> {
                val information = RewardsChallengesFragment()
                information.arguments = bundleOf(
                    IntentKeys.positionKey to position
                )
                information
            }
            else -> {
                val information = RewardsCouponsFragment()
                information.arguments = bundleOf(
                    IntentKeys.positionKey to position
                )
                information
            }
        }
    }
}
