/*
 * Feeds a ViewPager2 with two HistoryPageFragment pages. Each page gets its index in its arguments
 * under IntentKeys.positionKey.
 */
package app.rewards.ui

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.octo.mbcd.consumer.ui.fragment.rewards.HistoryPageFragment
import app.datetime.IntentKeys

internal class HistoryPagerAdapter(fm: Fragment) : FragmentStateAdapter(fm) {

    override fun getItemCount() = 2

    private val fragment = fm


    /**
     * Builds a new fragment on every call. With an item count of 2, FragmentStateAdapter asks for
     * positions 0 and 1.
     */
    override fun createFragment(position: Int): Fragment {
        val information = HistoryPageFragment()
        information.arguments = bundleOf(
            IntentKeys.positionKey to position
        )
        return information
    }
}
