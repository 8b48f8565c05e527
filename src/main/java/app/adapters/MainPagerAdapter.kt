/*
 * Feeds a ViewPager2 three onboarding pages, building each fragment through
 * OnboardingPageFragment.createPage with its position and the given activity.
 */
package app.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.ui.fragments.OnboardingPageFragment

class MainPagerAdapter(private val fm: FragmentActivity) : FragmentStateAdapter(fm) {
    private val pageCount = 3

    override fun getItemCount(): Int {
        return pageCount
    }

    override fun createFragment(position: Int): Fragment {
        return OnboardingPageFragment.createPage(position, fm)
    }
}
