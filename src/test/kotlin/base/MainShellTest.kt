/*
 * Launches MainActivity with a login response from the shared backend and checks the shell it
 * shows: navigation, header, vehicle choice, profile, tabs, back and logout. signIn creates the
 * account and its one vehicle only once per process, signs in, and then builds the activity. It
 * then waits until the backend records a request newer than the launch. Each test works on the
 * same controller's activity and uses idleUntil to run the main looper until a view or fragment
 * state appears.
 */
package base

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.ui.activity.LoginActivity
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.dashboard.DashBoardFragment
import com.octo.mbcd.consumer.ui.fragment.profile.ProfileFragment
import com.octo.mbcd.consumer.ui.fragment.rewards.RewardsFragment
import app.datetime.IntentKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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

/**
 * The MainActivity shell after a sign-in against the backend stand-in: bottom navigation and
 * header, the dashboard's profile button, tab switching, back, logout.
 */
@RunWith(RobolectricTestRunner::class)
class MainShellTest {

    private lateinit var backend: BackendStandIn
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * The backend call count taken just before launch, so the tests can tell the shell's own
     * requests from earlier ones.
     */
    private var callsBefore = 0

    @Before
    fun signIn() {
        ShadowBuild.setTags("release-keys")
        backend = StandIns.backend
        // getOrPut creates the account and its single vehicle only when they are missing, so tests
        // that run later reuse them and the vehicle list stays at one.
        backend.accounts.getOrPut(EMAIL) {
            BackendStandIn.Account(EMAIL, "Dana", "Driver").also {
                backend.createVehicle(it, "WDD2050001A000001", JsonObject().apply { addProperty("VehicleName", "C 200") })
            }
        }
        // The login response returned here is passed to MainActivity as the loginResponseKey
        // extra.
        val login = StandIns.signIn(EMAIL)

        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(IntentKeys.loginResponseKey, login)
        callsBefore = backend.calls.size
        // A crash on the main thread, also one inside a coroutine there, ends the app: it fails the test
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        // setup takes the activity through create, start and resume before any test runs.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // the shell's first requests reach the stand-in with the signed-in token
        idleUntil { backend.calls.size > callsBefore }
    }

    /**
     * Runs the main looper and sleeps 20 ms until the condition holds or 30 s of wall time pass.
     * The last idle runs even on a timeout, and the caller's assertion then reports the failure.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun opensWithBottomNavigationAndHeader() {
        val activity = controller.get()
        assertTrue(backend.calls.size > callsBefore)
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bn_menu)
        // The bottom navigation must hold exactly four items, one of them the diagnostic tab.
        assertEquals(4, navigation.menu.size())
        assertNotNull(navigation.menu.findItem(R.id.diagnostic_menu))
        assertNotNull(activity.findViewById<View>(R.id.include_layout_header).findViewById<View>(R.id.iv_settings))
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(DashBoardFragment::class.java.simpleName))
    }

    @Test
    fun vehiclePickedAtFirstSignInIsStoredAndTheDashboardShows() {
        val activity = controller.get()
        // Waits for exactly one row, matching the single vehicle created in signIn.
        idleUntil { activity.findViewById<RecyclerView>(R.id.rv_vehicles)?.adapter?.itemCount == 1 }
        val rows = activity.findViewById<RecyclerView>(R.id.rv_vehicles)
        // The list is measured and laid out by hand so it creates its view holders; without this,
        // findViewHolderForAdapterPosition would find none.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.rl_item_view).performClick()
        activity.findViewById<View>(R.id.bt_next).performClick()
        val dashboard = { activity.supportFragmentManager.findFragmentByTag(DashBoardFragment::class.java.simpleName) }
        // The choice is complete when the next button is gone and the dashboard fragment is
        // visible.
        idleUntil { activity.findViewById<View>(R.id.bt_next) == null && dashboard()?.isVisible == true }
        assertNull(activity.findViewById<View>(R.id.bt_next))
        assertTrue(dashboard()!!.isVisible)
        // The id stored in the login response must equal the ConsumerVehicleId of the first
        // vehicle on the backend.
        assertEquals(backend.accounts[EMAIL]!!.vehicles[0].get("ConsumerVehicleId").asInt, activity.loginResponse?.selectedVehicleId)
    }

    @Test
    fun dashboardsProfileButtonOpensTheProfile() {
        val activity = controller.get()
        val dashboard = activity.supportFragmentManager.findFragmentByTag(DashBoardFragment::class.java.simpleName)!!
        // The profile button sits inside the dashboard fragment's toolbar.
        val profile = dashboard.requireView().findViewById<View>(R.id.home_toolbar).findViewById<View>(R.id.profile_btn)
        assertTrue(profile.isShown)
        profile.performClick()
        // The fragment in the activity's container must become a ProfileFragment.
        idleUntil { activity.supportFragmentManager.findFragmentById(activity.containerId) is ProfileFragment }
        assertTrue(activity.supportFragmentManager.findFragmentById(activity.containerId) is ProfileFragment)
    }

    @Test
    fun tabSwitchesItsFragmentAndBackReturnsHome() {
        val activity = controller.get()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bn_menu)
        navigation.selectedItemId = R.id.rewards_menu
        idleUntil { activity.supportFragmentManager.findFragmentByTag(RewardsFragment::class.java.simpleName) != null }
        // Switching to rewards must add exactly one back-stack entry.
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)

        // Back pops that entry, and the navigation must mark the home item again.
        activity.onBackPressed()
        idleUntil { activity.supportFragmentManager.backStackEntryCount == 0 }
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertEquals(R.id.home_menu, navigation.selectedItemId)
    }

    @Test
    fun logoutReturnsToLogin() {
        val activity = controller.get()
        activity.logout()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // The LoginActivity intent must carry FLAG_ACTIVITY_CLEAR_TASK, and the main activity must
        // be finishing.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(activity.isFinishing)
    }

    companion object {
        private const val EMAIL = "dana.driver@example.com"
    }
}
