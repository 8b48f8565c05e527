/*
 * Hosts the rewards section as swipeable pages with a matching tab strip and a home toolbar. A
 * RewardsPagerAdapter drives the ViewPager2, and TabLayoutMediator keeps tabs and pages in step,
 * naming each tab from a fixed title list. Only as many titles are kept as the pager has pages.
 * The tab strip is hidden when there is at most one page. The toolbar's profile and notification
 * clicks open their screens through the host activity and the parent fragment manager.
 */
package com.octo.mbcd.consumer.ui.fragment.rewards

import app.rewards.ui.RewardsPagerAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.fragment.profile.ProfileFragment
import app.ui.setVisible
import androidx.viewpager2.widget.ViewPager2
import com.octo.mbcd.consumer.ui.view.HomeToolbar
import app.fragment.NotificationFragment

class RewardsFragment : BaseFragment() {
    private val home_toolbar get() = requireView().findViewById<HomeToolbar>(R.id.home_toolbar)
    private val tab_layout get() = requireView().findViewById<TabLayout>(R.id.tab_layout)
    private val vp_rewards get() = requireView().findViewById<ViewPager2>(R.id.vp_rewards)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter must be set first, because the title count below reads its itemCount and
        // TabLayoutMediator.attach needs an adapter on the pager.
        vp_rewards.adapter = RewardsPagerAdapter(this)
        // Only as many titles as the pager has pages
        val tabTitles =
            listOf(
                getString(R.string.overview),
                getString(R.string.challenges),
                getString(R.string.coupons),
            ).take(vp_rewards.adapter?.itemCount ?: 1)

        // For example, itemCount 1 gives false and hides the tabs, and itemCount 3 shows them;
        // with no adapter, 0 is used, which also hides them.
        tab_layout.setVisible((vp_rewards.adapter?.itemCount ?: 0) > 1)
        TabLayoutMediator(tab_layout, vp_rewards) { tab, position ->
            setTabTitle(tabTitles, tab, position)
        }.attach()

        // If the host is not a MainActivity, the safe cast yields null and the click does nothing.
        home_toolbar?.onProfileClick = {
            (activity as? MainActivity)?.showFragmentWithBackStack(
                ProfileFragment(),
                true,
                true,
            )
        }
        // The dialog is shown on the parent fragment manager under the tag "notification".
        home_toolbar?.onNotificationClick = {
            val notificationFragment = NotificationFragment()
            notificationFragment.show(
                parentFragmentManager,
                "notification",
            )
        }
    }

    private fun setTabTitle(
        tabTitles: List<String>,
        tab: TabLayout.Tab,
        position: Int,
    ) {
        // The mediator supplies position as a page index, so it indexes the trimmed title list.
        tab.text = tabTitles[position]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View =
        inflater.inflate(
            R.layout.fragment_rewards,
            container,
            false,
        )

    override fun isBackEnabled(): Boolean = true

    override fun isOverlayToolbar() = false

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
