/*
 * Shows one page of the rewards history as a list with sticky date headers. onViewCreated reads
 * the page type, requests the history through RewardsViewModel and, on a successful response,
 * filters it by sign for this page. It then hands the result to HistoryAdapter, rebuilds the date
 * sections and attaches a StickyHeaderDecoration. The sectionHeaders map is keyed by list
 * position: buildSections fills it, the header adapter reads it, and it is cleared when the view
 * is destroyed.
 */
package com.octo.mbcd.consumer.ui.fragment.rewards

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.rewards.ui.HistoryAdapter
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.model.RewardModel
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import app.ui.StickyHeaderDecoration
import app.datetime.IntentKeys
import app.datetime.formatDateLocalized
import app.datetime.reformatDate
import viewmodel.RewardsViewModel

/**
 * Fragment showing [RewardModel] entries grouped by date, using [HistoryAdapter]
 */
class HistoryPageFragment : BaseFragment() {

    private var adapter: HistoryAdapter? = null
    private var viewModel: RewardsViewModel? = null
    /**
     * A value of 0 selects the positive entries. Any other value, including null, selects the
     * negative entries.
     */
    private var pageType: Int? = null

    /**
     * Holds the entries of the adapter's history whose points have this page's sign. Indexes into
     * this list are the positions used as section header keys.
     */
    var rewards: List<RewardModel>? = ArrayList()
    /**
     * Maps the position of each day's first entry to a pair of its localized date label and its
     * formatted points total.
     */
    val sectionHeaders = mutableMapOf<Int, Pair<String, String>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_rewards_history_list_layout, container, false)
    }

    @Suppress("UNUSED_PARAMETER")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = RewardsViewModel(ApiRepository(ApiService.create()), router, this)

        arguments?.let {
            // When arguments exist, they override any value given earlier through setPageType, and
            // a missing key yields 0.
            pageType = it.getInt(IntentKeys.positionKey, 0)
        }

        adapter = HistoryAdapter()
        requireView().findViewById<RecyclerView>(R.id.recycler_view).setAdapter(adapter)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).setLayoutManager(LinearLayoutManager(requireContext()))
        // The loading indicator is hidden by the observer below on any response, success or
        // failure.
        progressDialog?.showLoading()

        val rewardResponse = viewModel?.fetchHistory(CommonRequest(sessionStore.getToken(true)))
        rewardResponse?.observe(viewLifecycleOwner) {
            progressDialog?.hideLoading()
            if (it.isSuccess) {
                // Entries whose pointsRequired is exactly zero fit neither page and are dropped.
                it.history = when (pageType) {
                    0 -> it.history.filter { reward -> reward.pointsRequired > 0 }
                    else -> it.history.filter { reward -> reward.pointsRequired < 0 }
                }
                adapter?.setHistory(it.history)
                rewards = when (pageType) {
                    // This second filter uses the points field, so header positions are computed
                    // only over entries with nonzero points of the page's sign.
                    0 -> adapter?.history?.filter { reward -> reward.points > 0 }?.toMutableList()
                    else -> adapter?.history?.filter { reward -> reward.points < 0 }?.toMutableList()
                }

                buildSections()

                val headerAdapter = object : StickyHeaderDecoration.HeaderAdapter {
                    override fun getHeaderView(position: Int): View {

                        // The header is inflated against main_layout only for layout parameters
                        // and is not attached. It stays without text when the position has no
                        // entry in sectionHeaders.
                        val header = LayoutInflater.from(requireContext()).inflate(
                            R.layout.view_item_title,
                            requireView().findViewById<ConstraintLayout>(R.id.main_layout),
                            false
                        )
                        sectionHeaders[position]?.let { info ->
                            header.findViewById<TextView>(R.id.date_tv).text = info.first
                            header.findViewById<TextView>(R.id.points_tv).text = info.second
                        }
                        return header
                    }

                    override fun isHeader(position: Int): Boolean {
                        // A position counts as a header only when it is a key of sectionHeaders
                        // and lies inside rewards, so keys beyond the current list size are
                        // ignored.
                        return rewards!!.isNotEmpty() && position < rewards!!.size && sectionHeaders.keys.contains(position)
                    }
                }

                requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(StickyHeaderDecoration(headerAdapter))
            }
        }
    }

    /**
    Function to build the header sections and subtitle from [rewards]'s date and points
     */
    fun buildSections() {
        // groupBy keys entries by day and keeps groups in order of first appearance. For example,
        // entries at indexes 0, 1 and 2 dated day A (+10), day A (+5) and day B (+3) give a header
        // at 0 with a total of 15 and a header at 2 with a total of 3.
        rewards?.let { rewardsList ->
            val sectionMap = rewardsList.groupBy { it.date.reformatDate("yyyy-MM-dd") }

            // indexOf of a group's first element gives the position where that day starts, and the
            // label uses that entry's localized date. Results are merged into the existing map
            // without clearing it first.
            sectionMap.map { entry ->
                Pair(rewardsList.indexOf(entry.value.first()), entry.value.sumOf { reward -> reward.points })
            }.map { positionSumPair ->
                sectionHeaders[positionSumPair.first] =
                    Pair(rewardsList[positionSumPair.first].date.formatDateLocalized(requireContext()),
                        formatPoints(positionSumPair.second, getString(R.string.points_short)))
            }
        }
    }

    /**
     * Used to get points str representation in the specific [pattern]
     */
    private fun formatPoints(points: Int, pattern: String): String {
        // Zero and negative totals print as they are, for example -25 followed by the suffix.
        // Positive totals get a leading plus sign, for example +15.
        return if (points <= 0) "$points $pattern" else "+$points $pattern"
    }

    /** Mutators */

    fun setPageType(integer: Int?) {
        pageType = integer
    }

    /** end Mutators */

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the map means a recreated view starts without header positions left over from
        // the previous list.
        sectionHeaders.clear()
    }

    override fun isOverlayToolbar(): Boolean {
        return false
    }

    override fun isBackEnabled(): Boolean {
        return true
    }
}
