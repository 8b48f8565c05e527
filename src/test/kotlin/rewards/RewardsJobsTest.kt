/*
 * Drives the rewards screens of MainActivity under Robolectric after a sign-in for an account
 * seeded in BackendStandIn with 340 points, three transactions and one vehicle. signIn builds that
 * account, launches MainActivity with the login extra and waits for its vehicle list. Each test
 * then pushes a fragment with activity.showFragment and polls with idleUntil until the view it
 * inspects is bound. openOverviewCard is shared by the overview and history tests and returns the
 * points card from the overview child fragment. Assertions read both the screens and the account
 * object, so a state change is checked on both sides.
 */
package rewards

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.datetime.IntentKeys
import com.google.gson.JsonObject
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.RewardChallenge
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.rewards.ChallengeFragment
import com.octo.mbcd.consumer.ui.fragment.rewards.ChallengesFragment
import com.octo.mbcd.consumer.ui.fragment.rewards.HistoryFragment
import com.octo.mbcd.consumer.ui.fragment.rewards.HistoryPageFragment
import com.octo.mbcd.consumer.ui.fragment.rewards.RewardsFragment
import com.octo.mbcd.consumer.ui.fragment.rewards.RewardsOverviewFragment
import com.octo.mbcd.consumer.ui.view.RewardsCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import stubs.server.BackendStandIn
import testsupport.StandIns
import java.time.Duration

/**
 * Rewards after a sign-in against the backend stand-in: the overview shows the account's points,
 * starting a challenge changes its state at the backend and on screen, the two history tabs, from
 * the overview's history button, show the earned and the spent transactions.
 */
@RunWith(RobolectricTestRunner::class)
class RewardsJobsTest {

    /**
     * Read on each access, so it always returns Robolectric's application for the running test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStandIn
    private lateinit var account: BackendStandIn.Account
    /**
     * Kept beside the activity so a test can recreate the activity through it.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun signIn() {
        // Sets Build.TAGS as the app sees it under Robolectric, before MainActivity is built.
        ShadowBuild.setTags("release-keys")
        backend = StandIns.backend
        account = BackendStandIn.Account(EMAIL, "Dana", "Driver")
        // The value overviewShowsTheAccountsPoints waits for on the card.
        account.points = 340
        // The three rows give +100, -50 and +50 at rising times; the history test expects the
        // earned tab to list 50 then 100 (newest first) and the spent tab only -50.
        account.history.add(transaction("Service booked", 100, "2026-03-02T10:00:00"))
        account.history.add(transaction("Car wash", -50, "2026-03-03T11:00:00"))
        account.history.add(transaction("First scan", 50, "2026-03-04T12:00:00"))
        // Keyed by EMAIL, the same key later passed to StandIns.signIn.
        backend.accounts[EMAIL] = account
        // Without a vehicle the wait at the end of signIn would be the only thing checking that
        // the vehicle list arrived.
        backend.createVehicle(account, "WDD2050001A000001", JsonObject().apply { addProperty("VehicleName", "C 200") })
        val login = StandIns.signIn(EMAIL)
        val intent = Intent(context, MainActivity::class.java).putExtra(IntentKeys.loginResponseKey, login)
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        // No test starts before MainActivity has loaded its vehicles, which happens on later
        // looper passes.
        idleUntil { activity.vehicles != null }
    }


    /**
     * Every transaction carries RewardType 1; only description, sign of the points and time
     * differ.
     */
    private fun transaction(description: String, points: Int, time: String) = JsonObject().apply {
        addProperty("Description", description)
        addProperty("Points", points)
        addProperty("RewardType", 1)
        addProperty("TimeOfTransaction", time)
    }

    /**
     * Polls instead of failing: on the 20 s deadline it simply returns, and the caller's assertion
     * or !! reports the timeout.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            // Each pass moves the main looper clock 20 ms and runs what is due, then sleeps 20 ms
            // of real time so background work can post its results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        // One last idle runs tasks queued by the pass that met the condition.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The default argument lets a test that needs the RewardsFragment itself pass in its own
     * instance.
     */
    private fun openOverviewCard(rewards: RewardsFragment = RewardsFragment()): RewardsCardView {
        activity.showFragment(rewards, true)
        // The overview is a child fragment, so the wait checks rewards' childFragmentManager, not
        // the activity's.
        idleUntil { rewards.isAdded && rewards.childFragmentManager.fragments.any { it is RewardsOverviewFragment && it.view != null } }
        // first throws NoSuchElementException if the wait timed out without an overview.
        val overview = rewards.childFragmentManager.fragments.first { it is RewardsOverviewFragment }
        return overview.requireView().findViewById(R.id.rewards_card_view)
    }

    @Test
    fun overviewShowsTheAccountsPoints() {
        val rewards = RewardsFragment()
        val card = openOverviewCard(rewards)
        // Points arrive after the card is shown, so the wait is on the value itself.
        idleUntil { card.points == 340 }
        assertEquals(340, card.points)
        // The rewards pager holds exactly two pages.
        assertEquals(2, rewards.requireView().findViewById<ViewPager2>(R.id.vp_rewards).adapter!!.itemCount)
    }

    @Test
    fun startingAChallengeChangesItsStateAtTheBackendAndOnScreen() {
        // The model carries the id as the string "1"; the backend check below looks for the
        // integer 1.
        val challenge = RewardChallenge(challengeId = "1", title = "First scan", points = "50")
        val fragment = ChallengeFragment(challenge)
        activity.showFragment(fragment, true)
        idleUntil { fragment.view != null }
        val claim = fragment.requireView().findViewById<Button>(R.id.claim_button)
        assertEquals(View.VISIBLE, claim.visibility)

        // The click reaches the backend first; the button hides only after that round trip, hence
        // the wait.
        claim.performClick()
        idleUntil { claim.visibility == View.GONE }
        assertTrue(1 in account.ongoingChallenges)
        assertEquals(View.GONE, claim.visibility)
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<TextView>(R.id.ongoing_label).visibility)
    }

    @Test
    fun challengeScreensComeBackAfterARotation() {
        // ChallengesFragment is built with true; after the restore its header must read the
        // ongoing-challenges title.
        activity.showFragment(ChallengesFragment(true), true)
        activity.showFragment(ChallengeFragment(RewardChallenge(challengeId = "1", title = "First scan", points = "50")), true)
        idleUntil { activity.supportFragmentManager.fragments.any { it is ChallengeFragment && it.view != null } }

        // Both screens are rebuilt from the saved state; the activity then shows its dashboard
        activity = controller.recreate().get()
        // The recreated activity is a new instance, so the wait polls the reassigned field.
        idleUntil { activity.supportFragmentManager.findFragmentByTag("DashBoardFragment")?.view != null }
        // Popping one back stack entry brings the restored challenge list forward.
        activity.supportFragmentManager.popBackStack()
        idleUntil { activity.supportFragmentManager.fragments.any { it is ChallengesFragment && it.view != null } }
        // single also fails if the restore left two ChallengesFragment instances.
        val list = activity.supportFragmentManager.fragments.filterIsInstance<ChallengesFragment>().single().requireView()
        assertEquals(activity.getString(R.string.ongoing_challenges),
            list.findViewById<View>(R.id.challenges_header).findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun challengeListShowsTheCovers() {
        val challenges = ChallengesFragment()
        activity.showFragment(challenges, true)
        // The list counts two challenges once the backend answer is bound.
        idleUntil { challenges.view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.itemCount == 2 }
        val list = challenges.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Gives the RecyclerView a size so it creates view holders; without a layout
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val cover = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.cover_iv)
        // The cover image loads after binding, so the drawable is awaited.
        idleUntil { cover.drawable != null }
        assertNotNull(cover.drawable)
    }

    @Test
    fun theTwoHistoryTabsShowTheEarnedAndTheSpentTransactions() {
        val historyButton = openOverviewCard().findViewById<Button>(R.id.history_btn)
        // isShown is true only if the button and every ancestor are visible.
        assertTrue(historyButton.isShown)
        historyButton.performClick()
        idleUntil { activity.supportFragmentManager.fragments.any { it is HistoryFragment && it.view != null } }
        val history = activity.supportFragmentManager.fragments.first { it is HistoryFragment }
        val pager = history.requireView().findViewById<ViewPager2>(R.id.view_pager)
        // Finds a page by its positionKey argument; the default -1 makes a page without that
        // argument never match.
        fun page(position: Int) = history.childFragmentManager.fragments.filterIsInstance<HistoryPageFragment>()
            .firstOrNull { it.arguments?.getInt(IntentKeys.positionKey, -1) == position }

        idleUntil { page(0)?.rewards?.isNotEmpty() == true }
        // Moving to the second item makes the pager create the spent page, whose rewards are then
        // awaited.
        pager.currentItem = 1
        idleUntil { page(1)?.rewards?.isNotEmpty() == true }

        // Positive points go to page 0 newest first (50 before 100), negative ones to page 1.
        assertEquals(listOf(50, 100), page(0)!!.rewards!!.map { it.points })
        assertEquals(listOf(-50), page(1)!!.rewards!!.map { it.points })
    }

    companion object {
        private const val EMAIL = "rewards.member@example.com"
    }
}
