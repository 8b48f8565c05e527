/*
 * Builds the rewards overview page. It shows a points card, a fixed list of four benefits, a
 * server-fetched rewards list, and links to bonus information and history. loadOverview starts two
 * independent requests, for points and for rewards, and observes each against the view lifecycle.
 * Each callback clears the refresh spinner and applies its data only on success. The rewards
 * update is animated with a short transition. Pull-to-refresh simply repeats loadOverview. The two
 * adapters are fields created with the fragment, so they outlive any single view. For that reason
 * onDestroyView detaches them from their RecyclerViews before the view goes away.
 */
package com.octo.mbcd.consumer.ui.fragment.rewards

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager
import app.info.BonusInfoDialog
import app.rewards.ui.BenefitModel
import app.rewards.ui.BenefitsAdapter
import app.rewards.ui.RewardsAdapter
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.model.GetPointsResponse
import com.octo.mbcd.consumer.model.GetRewardsResponse
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import app.ui.loadImage
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.octo.mbcd.consumer.ui.view.RewardsCardView
import viewmodel.RewardsViewModel

class RewardsOverviewFragment : BaseFragment() {
    /**
     * Created once per fragment instance, so they can be reattached to the new RecyclerViews when
     * the view is recreated.
     */
    private val rewardsAdapter = RewardsAdapter()
    private val benefitsAdapter = BenefitsAdapter()
    private var viewModel: RewardsViewModel? = null
    private val bonus_iv get() = requireView().findViewById<ImageView>(R.id.bonus_iv)
    private val rewards_card_view get() = requireView().findViewById<RewardsCardView>(R.id.rewards_card_view)
    private val rv_benefits get() = requireView().findViewById<RecyclerView>(R.id.rv_benefits)
    private val rv_rewards get() = requireView().findViewById<RecyclerView>(R.id.rv_rewards)
    private val swipe_refresh get() = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
    private val tv_go_rewards get() = requireView().findViewById<TextView>(R.id.tv_go_rewards)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        val repository = ApiRepository(ApiService.Factory.create())
        val roomDatabase = router
        viewModel = RewardsViewModel(repository, roomDatabase, this)

        rv_rewards.adapter = rewardsAdapter
        rv_rewards.layoutManager = LinearLayoutManager(requireContext())
        rv_benefits.adapter = benefitsAdapter
        rv_benefits.layoutManager = LinearLayoutManager(requireContext())
        // The benefits come from local resources and are never fetched, so a refresh does not
        // change them.
        benefitsAdapter.setItems(
            listOf(
                BenefitModel(getString(R.string.benefit_1), R.drawable.ic_cup),
                BenefitModel(getString(R.string.benefit_2), R.drawable.ic_shuttle),
                BenefitModel(getString(R.string.benefit_3), R.drawable.ic_house),
                BenefitModel(getString(R.string.benefit_4), R.drawable.ic_reward_car),
            ),
        )

        // The card's info icon opens a dialog, while tv_go_rewards opens BonusInfoFragment as a
        // full screen.
        rewards_card_view.infoClick = {
            BonusInfoDialog().show(parentFragmentManager)
        }
        // This is a no-op when the host activity is not a MainActivity.
        rewards_card_view.historyClick = {
            (activity as? MainActivity)?.showFragmentWithBackStack(HistoryFragment(), true)
        }
        bonus_iv.loadImage(R.drawable.reward_photo)
        tv_go_rewards.setOnClickListener {
            openBonusInfo(it)
        }
        // Unlike the coupons page, the first load does not switch the spinner on; it appears only
        // during a pull-to-refresh.
        loadOverview()
        swipe_refresh.setOnRefreshListener {
            onOverviewRefresh()
        }
    }

    override fun showError(message: String) {
        swipe_refresh.isRefreshing = false
        super.showError(message)
    }

    private fun openBonusInfo(view: View) {
        (activity as? MainActivity)?.showFragmentWithBackStack(BonusInfoFragment(), true)
    }

    private fun onOverviewRefresh() {
        loadOverview()
    }

    fun loadOverview() {
        // The points and rewards requests run independently, and both callbacks stop the spinner.
        // If points arrive first, the spinner stops while rewards may still be pending.
        viewModel?.fetchPoints(CommonRequest(sessionStore.getToken(true)))?.observe(viewLifecycleOwner) {
            onPointsLoaded(it)
        }
        viewModel?.fetchRewards(CommonRequest(sessionStore.getToken(true)))?.observe(viewLifecycleOwner) {
            onRewardsLoaded(it)
        }
    }

    private fun onRewardsLoaded(response: GetRewardsResponse) {
        swipe_refresh.isRefreshing = false
        if (response.isSuccess) {
            // The 100 ms AutoTransition starts before setRewards so that the layout changes the
            // new rows cause inside swipe_refresh are animated rather than jumping.
            val transition: Transition = AutoTransition()
            transition.setDuration(100L)
            TransitionManager.beginDelayedTransition(swipe_refresh, transition)
            rewardsAdapter.setRewards(response.rewards)
        }
    }

    private fun onPointsLoaded(response: GetPointsResponse) {
        swipe_refresh.isRefreshing = false
        // After a failed response, the card keeps its earlier max and points values.
        if (response.isSuccess) {
            rewards_card_view.max = response.maxPoints
            rewards_card_view.points = response.points
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View =
        inflater.inflate(
            R.layout.fragment_rewards_overview,
            container,
            false,
        )

    override fun isBackEnabled() = true

    override fun isOverlayToolbar() = false

    override fun onDestroyView() {
        // Clearing the adapters lets the long-lived adapter fields drop their links to the
        // destroyed RecyclerViews, which must happen before super tears the view down.
        rv_rewards.adapter = null
        rv_benefits.adapter = null
        super.onDestroyView()
    }
}
