/*
 * Shows a swipe-refreshable list of challenges fetched by RewardsViewModel.fetchChallenges.
 * onViewCreated sets the header title from ongoingOnly and attaches a ChallengesAdapter whose item
 * taps open a ChallengeFragment for that challenge. It then shows the refresh spinner and starts
 * the first load; pulling down loads again. Every response stops the spinner, but only a
 * successful one replaces the adapter's list, with either the ongoing list or the non-ongoing
 * entries of the full list.
 */
package com.octo.mbcd.consumer.ui.fragment.rewards

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.rewards.ui.ChallengesAdapter
import app.attrs.ResourceIds
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.model.GetRewardsChallengesResponse
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import viewmodel.RewardsViewModel

/**
 * Lists challenges. With ongoingOnly it shows the ongoing list from the response, otherwise all
 * challenges that are not ongoing. ongoingOnly is kept in the arguments bundle, so a screen
 * rebuilt after a rotation or a process restore shows the same list.
 */
class ChallengesFragment() :
    com.octo.mbcd.consumer.ui.fragment.BaseFragment() {
    constructor(ongoingOnly: Boolean) : this() {
        arguments = bundleOf("ongoingOnly" to ongoingOnly)
    }

    /**
     * Defaults to false when there are no arguments, as with the no-argument constructor, so such
     * a screen shows all non-ongoing challenges with the all-challenges title.
     */
    private val ongoingOnly: Boolean get() = arguments?.getBoolean("ongoingOnly") ?: false

    private var viewModel: RewardsViewModel? = null
    private var adapter: ChallengesAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_challenges, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = RewardsViewModel(
            ApiRepository(ApiService.Factory.create()),
            router, this
        )

        requireView().findViewById<View>(ResourceIds.challenges_header).apply {
            findViewById<TextView>(ResourceIds.title).setText(
                if (ongoingOnly) R.string.ongoing_challenges else R.string.all_challenges
            )
        }

        // Setup RecyclerView adapter and layout manager
        adapter = ChallengesAdapter()
        requireView().findViewById<RecyclerView>(ResourceIds.recycler_view).adapter = adapter
        requireView().findViewById<RecyclerView>(ResourceIds.recycler_view).layoutManager =
            LinearLayoutManager(requireContext())
        // Each tap pushes a new ChallengeFragment that holds the tapped challenge in its
        // arguments.
        adapter?.setOnItemClick { challenge ->
            (activity as? MainActivity)?.showFragment(ChallengeFragment(challenge), true)
        }

        // Header
        requireView().findViewById<View>(ResourceIds.challenges_header)
            .findViewById<ImageView>(ResourceIds.back).setOnClickListener { onBackClicked(it) }

        refreshViews()

        // The spinner is turned on by hand for the first load, because setting isRefreshing does
        // not fire the refresh listener. onChallengesLoaded turns it off.
        requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(ResourceIds.swipe_layout)
            .isRefreshing = true
        loadChallenges()

        // Swipe to refresh
        requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(ResourceIds.swipe_layout)
            .setOnRefreshListener { onRefresh() }
    }

    override fun isOverlayToolbar(): Boolean = false

    override fun isBackEnabled(): Boolean = true

    private fun refreshViews() {
    }

    private fun onBackClicked(v: View) {
        (activity as? MainActivity)?.let { activity ->
            activity.supportFragmentManager?.popBackStack()
        }
    }

    private fun onRefresh() {
        loadChallenges()
    }

    fun loadChallenges() {
        // Each call starts a new request with the session token and observes its LiveData with
        // viewLifecycleOwner, so no reply is handled after this view is destroyed.
        viewModel?.fetchChallenges(CommonRequest(sessionStore.getToken(true)))
            ?.observe(
                viewLifecycleOwner,
                Observer { response ->
                    onChallengesLoaded(response)
                })
    }

    private fun onChallengesLoaded(response: GetRewardsChallengesResponse) {
        requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(ResourceIds.swipe_layout)
            .isRefreshing = false

        // On failure, the previous list stays on screen and only the spinner stops. For example,
        // if ongoingOnly is false and the full list holds three challenges, one of them ongoing,
        // the adapter receives the other two.
        if (response.isSuccess) {
            adapter?.setChallenges(if (ongoingOnly) response.ongoing else response.all.filter { !it.ongoing })
            refreshViews()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
