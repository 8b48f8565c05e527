/*
 * Shows a preview of the user's challenges in two sections, past and ongoing, each listing at most
 * two items and linking to a full ChallengesFragment. onViewCreated creates one ChallengesAdapter
 * per section, routes item clicks to a ChallengeFragment, hides empty sections, and then starts a
 * load with the refresh spinner showing. loadChallenges also runs on every swipe to refresh. Each
 * response stops the spinner, and a successful one replaces both adapters' items and reruns
 * updateEmptyState. Navigation goes through MainActivity.showFragment and does nothing when the
 * host is another activity.
 */
package com.octo.mbcd.consumer.ui.fragment.rewards

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.rewards.ui.ChallengesAdapter
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import app.datetime.IntentKeys
import viewmodel.RewardsViewModel

/**
 * Fragment that displays the user's reward challenges, splitting them into ongoing
 * and past sections.
 */
class RewardsChallengesFragment : BaseFragment() {

    private var viewModel: RewardsViewModel? = null
    private var pageType: Int? = null

    /**
     * Backs current_recycler_view and holds at most two items after a successful load, while
     * completedAdapter backs history_recycler_view.
     */
    private var ongoingAdapter: ChallengesAdapter? = null
    private var completedAdapter: ChallengesAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_rewards_challenges, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = RewardsViewModel(ApiRepository(ApiService.create()), router, this)

        arguments?.let {
            pageType = it.getInt(IntentKeys.positionKey, 0)
        }

        requireView().findViewById<TextView>(R.id.view_history_btn).setOnClickListener { openPastChallenges(it) }
        requireView().findViewById<TextView>(R.id.view_current_btn).setOnClickListener { openOngoingChallenges(it) }

        ongoingAdapter = ChallengesAdapter()
        completedAdapter = ChallengesAdapter()
        requireView().findViewById<RecyclerView>(R.id.history_recycler_view).setAdapter(completedAdapter)
        requireView().findViewById<RecyclerView>(R.id.history_recycler_view).setLayoutManager(LinearLayoutManager(requireContext()))
        requireView().findViewById<RecyclerView>(R.id.current_recycler_view).setAdapter(ongoingAdapter)
        requireView().findViewById<RecyclerView>(R.id.current_recycler_view).setLayoutManager(LinearLayoutManager(requireContext()))

        // Both lists open a ChallengeFragment for the clicked item in the same way, and they do so
        // only when the host is MainActivity.
        completedAdapter?.setOnItemClick {
            val activity: MainActivity? = this.activity as? MainActivity
            if (activity != null) {
                activity.showFragment(
                    ChallengeFragment(it), true
                )
            }
        }
        ongoingAdapter?.setOnItemClick {
            val activity: MainActivity? = this.activity as? MainActivity
            if (activity != null) {
                activity.showFragment(
                    ChallengeFragment(it), true
                )
            }
        }

        // This runs before any data arrives, so a section whose adapter reports no items starts
        // hidden instead of showing an empty heading and button.
        updateEmptyState()

        // The spinner is turned on by hand because setRefreshing does not trigger the refresh
        // listener. loadChallenges turns it off again once a response arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setRefreshing(true)
        loadChallenges()

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            loadChallenges()
        }
    }

    /**
     * Hides a challenge section when its adapter has no items, and shows it otherwise.
     */
    private fun updateEmptyState() {
        // A null adapter compares unequal to 0, so its section takes the visible branch rather
        // than being hidden.
        if (completedAdapter?.itemCount == 0) {
            requireView().findViewById<TextView>(R.id.past_challenges_tv).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.view_history_btn).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.history_recycler_view).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.past_challenges_tv).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.view_history_btn).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.history_recycler_view).visibility = View.VISIBLE
        }
        // The two sections are toggled independently, so one can be visible while the other is
        // gone.
        if (ongoingAdapter?.itemCount == 0) {
            requireView().findViewById<TextView>(R.id.ongoing_challenges_tv).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.view_current_btn).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.current_recycler_view).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.ongoing_challenges_tv).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.view_current_btn).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.current_recycler_view).visibility = View.VISIBLE
        }
    }

    /**
     * Loads the challenges and shows the first two past and the first two ongoing ones.
     */
    fun loadChallenges() {
        // Each call observes the response from fetchChallenges with the view's lifecycle, so the
        // observer is removed when the view is destroyed.
        val challengeResponse = viewModel?.fetchChallenges(CommonRequest(sessionStore.getToken(true)))
        challengeResponse?.observe(viewLifecycleOwner) {
            // The spinner stops on every emission. On failure, both lists keep their previous
            // items.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setRefreshing(false)
            if (it.isSuccess) {
                // Past items come from the full list minus those flagged ongoing, while ongoing
                // items come from the separate ongoing list. take(2) returns fewer items when
                // fewer exist, so a single ended challenge fills only one row.
                completedAdapter?.setChallenges(it.all.filter { challenge -> !challenge.ongoing }.take(2))
                ongoingAdapter?.setChallenges(it.ongoing.take(2))
                updateEmptyState()
            }
        }
    }

    override fun showError(message: String) {
        // Errors reported through showError also end the refresh, so a failed swipe does not leave
        // the spinner running.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setRefreshing(false)
        super.showError(message)
    }

    /**
     * Method used to open the [ChallengesFragment] for the challenges that have already ended
     *
     * @see MainActivity.showFragment
     */
    private fun openPastChallenges(@Suppress("UNUSED_PARAMETER") view: View?) {
        val activity: MainActivity? = this.activity as? MainActivity
        if (activity != null) {
            activity.showFragment(
                ChallengesFragment(
                    false
                ), true
            )
        }
    }

    /**
     * Method used to open the [ChallengesFragment] for the ongoing challenges
     *
     * @see MainActivity.showFragment
     */
    private fun openOngoingChallenges(@Suppress("UNUSED_PARAMETER") view: View?) {
        val activity: MainActivity? = this.activity as? MainActivity
        if (activity != null) {
            activity.showFragment(
                ChallengesFragment(
                    true
                ), true
            )
        }
    }

    /** Mutators */

    fun setPageType(integer: Int?) {
        pageType = integer
    }

    /** end Mutators */

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun isOverlayToolbar(): Boolean {
        return false
    }

    override fun isBackEnabled(): Boolean {
        return true
    }
}
