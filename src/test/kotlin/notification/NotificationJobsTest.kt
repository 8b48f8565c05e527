package notification

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.datetime.IntentKeys
import app.fragment.NotificationDetailFragment
import app.fragment.NotificationFragment
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.LoginResponse
import com.octo.mbcd.consumer.notification.MyFirebaseMessagingService
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.dashboard.DashBoardFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import stubs.server.BackendStandIn
import testsupport.StandIns

/**
 * Messages and push: the list from the dashboard's bell, opening one marks it read, a push with a
 * notification payload posts a notification that opens the list, a new push token reaches the backend.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStandIn
    private lateinit var account: BackendStandIn.Account
    private lateinit var login: LoginResponse

    @Before
    fun signIn() {
        ShadowBuild.setTags("release-keys")
        backend = StandIns.backend
        account = BackendStandIn.Account(EMAIL, "Dana", "Driver")
        // The backend object lives for the whole run, so each test replaces the account stored
        // under EMAIL with a fresh one holding fresh messages.
        backend.accounts[EMAIL] = account
        backend.createVehicle(account, "WDD2050001A000001", JsonObject().apply { addProperty("VehicleName", "C 200") })
        // Order matters: index 0 is the unread message that the first test later watches for
        // IsRead.
        account.messages.add(message(backend.nextId(), "Your service is due.", read = false))
        account.messages.add(message(backend.nextId(), "Welcome to the app.", read = true))
        login = StandIns.signIn(EMAIL)
    }


    /**
     * Builds one message in the backend's JSON shape; ids come from backend.nextId, so the two
     * seeded messages never share an id.
     */
    private fun message(id: Int, text: String, read: Boolean) = JsonObject().apply {
        addProperty("ConsumerMessageId", id)
        addProperty("ConsumerMessageTypeId", 1)
        addProperty("ConsumerVehicleId", 0)
        addProperty("CreationDate", "2026-01-05T09:00:00")
        addProperty("ExpiryDate", "2027-01-05T09:00:00")
        addProperty("IsRead", read)
        addProperty("Message", text)
        addProperty("VehicleName", "")
    }

    /**
     * Polls for up to 20 seconds, draining the main looper and sleeping 20 ms between checks so
     * backend threads can answer. It never fails on a timeout, so the assert that follows reports
     * it. The last idle runs work posted after the condition first held.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Adds the login response to the given intent itself, so a caller's intent gains the extra
     * too.
     */
    private fun startMain(intent: Intent = Intent(context, MainActivity::class.java)): MainActivity {
        intent.putExtra(IntentKeys.loginResponseKey, login)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idleUntil { activity.vehicles != null }
        return activity
    }

    /**
     * Measures at exactly 1080 by 1920 and lays the list out, so its adapter's rows exist as
     * children and getChildAt can reach them.
     */
    private fun laidOut(list: RecyclerView): RecyclerView {
        list.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        list.layout(0, 0, 1080, 1920)
        return list
    }

    @Test
    fun listShowsTheAccountsMessagesAndOpeningOneMarksItRead() {
        val activity = startMain()
        val dashboard = activity.supportFragmentManager.findFragmentByTag(DashBoardFragment::class.java.simpleName)!!
        val bell = dashboard.requireView().findViewById<View>(R.id.home_toolbar).findViewById<View>(R.id.notification_btn)
        assertTrue(bell.isShown)
        // The bell's art differs from the white toolbar it sits on.
        assertNotEquals(Color.WHITE, ((bell as ImageView).drawable as GradientDrawable).color?.defaultColor)
        bell.performClick()
        fun fragment() = activity.supportFragmentManager.fragments.firstOrNull { it is NotificationFragment }
        // Waits for both the GetMessages call and the fragment's view, since the list is only
        // looked up once that view exists.
        idleUntil { backend.calls.any { it.endsWith("Messages/GetMessages") } && fragment()?.view != null }
        val fragment = fragment()!!
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.messages)
        idleUntil { (list.adapter?.itemCount ?: 0) == 2 }
        assertEquals(2, list.adapter!!.itemCount)

        // The first row is expected to be the message seeded first, the unread one, so its IsRead
        // flag on the account's JSON is what changes.
        laidOut(list).getChildAt(0).performClick()
        val unread = account.messages[0].asJsonObject
        idleUntil { unread.get("IsRead").asBoolean }
        assertTrue(backend.calls.any { it.endsWith("Messages/MarkAsRead") })
        assertTrue(unread.get("IsRead").asBoolean)
        assertTrue(activity.supportFragmentManager.fragments.any { it is NotificationDetailFragment })
    }

    @Test
    fun pushWithNotificationPayloadPostsANotificationThatOpensTheList() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // The "gcm.n.e" flag with the gcm.notification keys gives the message a notification
        // payload carrying this title and body.
        val data = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.notification.title", "Service reminder")
            putString("gcm.notification.body", "Your service is due.")
        }
        service.onMessageReceived(RemoteMessage(data))

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(manager).allNotifications
        assertEquals(1, posted.size)
        // The posted notification's PendingIntent keeps the intent it will fire, which must name
        // MainActivity and ask it to show the notifications.
        val intent = shadowOf(posted[0].contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra(IntentKeys.showNotificationKey, false))

        // Copied into a new Intent because startMain adds the login extra before launching.
        val activity = startMain(Intent(intent))
        idleUntil { activity.supportFragmentManager.fragments.any { it is NotificationFragment } }
        assertNotNull(activity.supportFragmentManager.fragments.firstOrNull { it is NotificationFragment })
    }

    @Test
    fun newPushTokenReachesTheBackendWhenSignedIn() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // The service gets the account from the sign-in done in signIn, so the token should reach
        // that same account.
        service.onNewToken("fcm-token-1")
        idleUntil { account.fcmToken == "fcm-token-1" }
        assertEquals("fcm-token-1", account.fcmToken)
    }

    companion object {
        /**
         * Key of the seeded account in the shared backend and the e-mail used to sign in.
         */
        private const val EMAIL = "messages.reader@example.com"
    }
}
