/*
 * Shows the user's reward coupons in a list that can be pulled down to refresh. onViewCreated
 * builds a RewardsViewModel, connects the RecyclerView to a CouponsAdapter, switches the refresh
 * spinner on and starts the first load. A pull-to-refresh gesture runs the same loadCoupons path
 * again. Each load observes the result of fetchCoupons and clears the spinner. Items reach the
 * adapter only when the response reports success. Errors sent through showError also clear the
 * spinner, so it cannot keep spinning after a failure.
 */
package com.octo.mbcd.consumer.ui.fragment.rewards

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.rewards.ui.CouponsAdapter
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.model.GetRewardsCouponsResponse
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.datetime.IntentKeys
import viewmodel.RewardsViewModel

class RewardsCouponsFragment : BaseFragment() {
    private var couponsAdapter: CouponsAdapter? = null
    private var viewModel: RewardsViewModel? = null
    private var selectedPage: Int? = null
    /**
     * These getters call findViewById on every access, and requireView throws if there is no view,
     * so they work only between onCreateView and onDestroyView.
     */
    private val rv_coupons get() = requireView().findViewById<RecyclerView>(R.id.rv_coupons)
    private val swipe_refresh get() = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        val repository = ApiRepository(ApiService.Factory.create())
        val roomDatabase = router
        viewModel = RewardsViewModel(repository, roomDatabase, this)
        // With no arguments, selectedPage stays null; with arguments but no position entry, it
        // becomes 0.
        arguments?.let {
            setSelectedPage(it.getInt(IntentKeys.positionKey, 0))
        }

        couponsAdapter = CouponsAdapter()
        rv_coupons.adapter = couponsAdapter
        rv_coupons.layoutManager = LinearLayoutManager(requireContext())
        // The spinner is switched on before the first fetch so the initial load shows progress;
        // onCouponsLoaded or showError switches it off.
        swipe_refresh.isRefreshing = true

        loadCoupons()
        swipe_refresh.setOnRefreshListener {
            onCouponsRefresh()
        }
    }

    override fun showError(message: String) {
        swipe_refresh.isRefreshing = false
        super.showError(message)
    }

    private fun onCouponsRefresh() {
        loadCoupons()
    }

    fun loadCoupons() {
        // While viewModel is null, which is the case before onViewCreated, this does nothing;
        // observation is tied to viewLifecycleOwner so callbacks stop once the view is destroyed.
        viewModel?.fetchCoupons(CommonRequest(sessionStore.getToken(true)))?.observe(viewLifecycleOwner) {
            onCouponsLoaded(it)
        }
    }

    private fun onCouponsLoaded(response: GetRewardsCouponsResponse) {
        swipe_refresh.isRefreshing = false
        // When the response is not a success, the list keeps whatever it showed before and only
        // the spinner stops.
        if (response.isSuccess) {
            couponsAdapter?.setCoupons(response.items)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View =
        inflater.inflate(
            R.layout.fragment_rewards_coupons,
            container,
            false,
        )

    override fun isBackEnabled() = true

    fun setSelectedPage(selectedPage: Int?) {
        this.selectedPage = selectedPage
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun isOverlayToolbar() = false
}
