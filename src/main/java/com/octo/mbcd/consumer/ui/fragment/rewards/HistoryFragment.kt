/*
 * Hosts a tabbed history screen made of a pager backed by HistoryPagerAdapter, a tab strip titled
 * from two string resources, and a header with a page title and a back button. onViewCreated wires
 * these pieces in order. The back button pops the activity's fragment back stack.
 */
package com.octo.mbcd.consumer.ui.fragment.rewards

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import app.rewards.ui.HistoryPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment

/**
 * Fragment used to display reward users history, using two sub tabs
 */
class HistoryFragment: BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val titles = listOf(
            getString(R.string.earned_points),
            getString(R.string.redeemed_points)
        )

        // The adapter has to be set before the mediator below is attached, because
        // TabLayoutMediator.attach throws when the pager has no adapter.
        requireView().findViewById<ViewPager2>(R.id.view_pager).adapter = HistoryPagerAdapter(this)

        requireView().findViewById<View>(R.id.white_header).findViewById<TextView>(R.id.page_title_tv)
            .setText(R.string.history)

        // The mediator calls bindTabTitle once per pager position to create the tabs, and it keeps
        // tab selection and page selection in sync.
        TabLayoutMediator(requireView().findViewById<TabLayout>(R.id.tab_layout), requireView().findViewById<ViewPager2>(R.id.view_pager)) { tab, position ->
            bindTabTitle(titles, tab, position)
        }.attach()

        requireView().findViewById<View>(R.id.white_header).findViewById<ImageView>(R.id.back_btn).setOnClickListener { onBackClicked(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Used to setup tabs, with a passed arrangement of [titles]
     */
    private fun bindTabTitle(titles: List<String>, tab: TabLayout.Tab, position: Int) {
        // The position indexes titles directly, so the pager adapter must expose no more pages
        // than the two titles. Position 0 gets the earned points label and position 1 the redeemed
        // points label.
        tab.text = titles[position]
    }

    /**
     * Leaves the history by popping the back stack
     */
    private fun onBackClicked(@Suppress("UNUSED_PARAMETER") view: View?) {
        // If the host is not MainActivity, the safe cast yields null and the click does nothing.
        val activity: MainActivity? = this.activity as? MainActivity
        activity?.supportFragmentManager?.popBackStack()
    }

    override fun isOverlayToolbar(): Boolean {
        return false
    }

    override fun isBackEnabled(): Boolean {
        return true
    }
}
