/*
 * Runs the appointment screens inside a real MainActivity under Robolectric. signIn gives the
 * shared backend a fresh account with one vehicle, starts the activity with a login response, and
 * waits until it has loaded its vehicles. Tests add bookings either straight into account.bookings
 * or through the schedule form, show fragments with showFragment, and idle the main looper until
 * the backend's call log or the views show the result. idleUntil gives up quietly after 20 s, so a
 * wait that never ends shows up as a failing assert rather than a hang.
 */
package appointments

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import app.datetime.IntentKeys
import com.applandeo.materialcalendarview.CalendarView
import com.applandeo.materialcalendarview.utils.CalendarProperties
import com.google.gson.JsonObject
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.Booking
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.appointments.AppointmentDetailFragment
import com.octo.mbcd.consumer.ui.fragment.appointments.AppointmentsFragment
import com.octo.mbcd.consumer.ui.fragment.appointments.ScheduleAppointmentFragment
import com.octo.mbcd.consumer.ui.fragment.dashboard.DashBoardFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import stubs.server.BackendStandIn
import testsupport.StandIns
import java.time.Duration
import java.util.Calendar

/**
 * Service appointments after a sign-in against the backend stand-in: the list, booking on a free
 * day and time, rescheduling, cancelling, a day without times, and the form that will not save
 * without a time.
 */
@RunWith(RobolectricTestRunner::class)
class AppointmentJobsTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStandIn
    private lateinit var account: BackendStandIn.Account
    private lateinit var vehicle: JsonObject
    private lateinit var activity: MainActivity

    @Before
    fun signIn() {
        ShadowBuild.setTags("release-keys")
        backend = StandIns.backend
        account = BackendStandIn.Account(EMAIL, "Dana", "Driver")
        // A new Account replaces any earlier one under EMAIL, so each test starts with no
        // bookings.
        backend.accounts[EMAIL] = account
        // Bookings reuse this vehicle's ConsumerVehicleId, so they belong to the signed-in
        // account's car.
        vehicle = backend.createVehicle(account, "WDD2050001A000001", JsonObject().apply { addProperty("VehicleName", "C 200") })
        val login = StandIns.signIn(EMAIL)
        val intent = Intent(context, MainActivity::class.java).putExtra(IntentKeys.loginResponseKey, login)
        // A crash on the main thread, also one inside a coroutine there, ends the app: it fails the test
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The form lists vehicles and the tests pick among them, so nothing starts until the
        // activity has them.
        idleUntil { activity.vehicles != null }
    }


    private fun idleUntil(condition: () -> Boolean) {
        // Each round advances the looper's clock by 20 ms, so delayed posts run, and sleeps 20 ms
        // of real time for network threads. The final idle() runs whatever is still queued, even
        // after a timeout.
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The next [weekday] (Calendar.MONDAY ...) after today. */
    private fun next(weekday: Int): Calendar = Calendar.getInstance().apply {
        // The do-while moves forward at least one day, so today is never returned: on a Monday,
        // next(MONDAY) gives the Monday a week later.
        do add(Calendar.DAY_OF_MONTH, 1) while (get(Calendar.DAY_OF_WEEK) != weekday)
    }

    private fun booking(day: Calendar, hour: Int): JsonObject = JsonObject().apply {
        addProperty("ConsumerBookingId", backend.nextId())
        // Calendar months count from 0, hence the +1. Hour 9 becomes "T09:00:00" on that day, the
        // form the later asserts compare against.
        addProperty("Appointment", "%04d-%02d-%02dT%02d:00:00".format(
            day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), hour))
        addProperty("BookingType", "Repair")
        addProperty("BookingLocation", "Octo Motors Springfield")
        addProperty("BookingLocationId", 1)
        addProperty("Branch", "Springfield")
        addProperty("BookingStatus", 1)
        addProperty("ConsumerVehicleId", vehicle.get("ConsumerVehicleId").asInt)
        addProperty("Comments", "")
    }

    /**
     * Builds the Booking model the detail and reschedule screens take as their "appointment"
     * argument, with EMAIL as its last field.
     */
    private fun toBooking(json: JsonObject) = Booking(
        json.get("ConsumerBookingId").asInt, json.get("Appointment").asString, json.get("BookingType").asString,
        json.get("BookingLocation").asString, json.get("BookingStatus").asInt, json.get("ConsumerVehicleId").asInt,
        json.get("Comments").asString, EMAIL
    )

    private fun listed(): Int {
        val list = AppointmentsFragment()
        activity.showFragment(list, true)
        // Any GetBookings call in the log satisfies this, including one made earlier; the row wait
        // that follows covers the data itself.
        idleUntil { list.view != null && backend.calls.any { it.endsWith("Bookings/GetBookings") } }
        val rows = list.requireView().findViewById<RecyclerView>(R.id.rv_apppoints)
        // Waits until the adapter shows as many rows as the backend holds. The count is returned
        // even after a timeout, so the caller's assert reports the mismatch.
        idleUntil { (rows.adapter?.itemCount ?: 0) == account.bookings.size }
        return rows.adapter!!.itemCount
    }

    /** "Done" on the success screen: the rows of the appointments list it opens. */
    private fun done(): Int {
        val manager = activity.supportFragmentManager
        idleUntil { manager.findFragmentByTag("SuccessFragment")?.view != null }
        // The success screen's confirm button is what opens the appointments list.
        manager.findFragmentByTag("SuccessFragment")!!.requireView().findViewById<Button>(R.id.bt_confirm).performClick()
        // The lambda looks the list fragment up again on each call, because it only exists after
        // the click; the !! below fails if it never appeared.
        val rows = { manager.findFragmentByTag("AppointmentsFragment")?.view?.findViewById<RecyclerView>(R.id.rv_apppoints)?.adapter?.itemCount }
        idleUntil { rows() == account.bookings.size }
        return rows()!!
    }

    private fun AppointmentsFragment.rows() = requireView().findViewById<RecyclerView>(R.id.rv_apppoints).adapter!!.itemCount

    /** Opens the form (for [existing] when given), waits for its four lists and picks type, location and vehicle for [day]. */
    private fun form(day: Calendar, existing: Booking? = null): ScheduleAppointmentFragment {
        val fragment = ScheduleAppointmentFragment()
        // With a booking argument the form reschedules that booking rather than creating a new
        // one.
        existing?.let { fragment.arguments = bundleOf("appointment" to it) }
        activity.showFragment(fragment, true)
        idleUntil {
            // Each list must hold more than one entry, because the picks below use position 1 and
            // the Repair entry.
            fragment.view != null && (fragment.bookingTypes?.size ?: 0) > 1 &&
                (fragment.bookingLocations?.size ?: 0) > 1 && (fragment.vehicles?.size ?: 0) > 1
        }
        // Sets the chosen date on the fragment directly rather than tapping the calendar; the
        // month again gets +1.
        fragment.selectedDay = day.get(Calendar.DAY_OF_MONTH)
        fragment.selectedMonth = day.get(Calendar.MONTH) + 1
        fragment.selectedYear = day.get(Calendar.YEAR)
        // The count is taken before the picks, so the wait below needs a new GetBookingTimes
        // request caused by them.
        val timesAsked = backend.calls.count { it.endsWith("Bookings/GetBookingTimes") }
        select(fragment, R.id.spinner_vehicle, 1)
        select(fragment, R.id.spinner_location, 1)
        // Repair: a type that needs no service elements
        select(fragment, R.id.spinner_type, fragment.bookingTypes!!.indexOfFirst { it.description == "Repair" })
        idleUntil { backend.calls.count { it.endsWith("Bookings/GetBookingTimes") } > timesAsked }
        // The times have arrived once the slot spinner replaces its progress bar
        idleUntil { fragment.requireView().findViewById<View>(R.id.progress_slot).visibility != View.VISIBLE }
        return fragment
    }

    private fun select(fragment: ScheduleAppointmentFragment, id: Int, position: Int) {
        val spinner = fragment.requireView().findViewById<AppCompatSpinner>(id)
        spinner.setSelection(position)
        // The fragment's listener is called directly with the same position, so the form reacts at
        // once; the idle then runs what the selection posted.
        fragment.onItemSelected(spinner, null, position, position.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun submit(fragment: ScheduleAppointmentFragment) = fragment.requireView().findViewById<Button>(R.id.submit_btn)

    @Test
    fun listShowsTheAccountsBookings() {
        account.bookings.add(booking(next(Calendar.MONDAY), 9))
        account.bookings.add(booking(next(Calendar.TUESDAY), 10))
        assertEquals(2, listed())
    }

    @Test
    fun bookingAFreeDayAndTimeShowsInTheList() {
        val fragment = form(next(Calendar.MONDAY))
        // Position 1 exists only once a real time follows the first entry.
        idleUntil { (fragment.bookingTimes?.size ?: 0) > 1 }
        assertFalse("no time picked yet", submit(fragment).isEnabled)
        // The calendar offers no day of this month before today (the days it greys out, read from its properties)
        val today = Calendar.getInstance()
        val calendar = fragment.requireView().findViewById<CalendarView>(R.id.calendar_view)
        val properties = CalendarView::class.java.getDeclaredField("calendarProperties").apply { isAccessible = true }.get(calendar)
        val disabled = (properties as CalendarProperties).disabledDays
            .filter { it.get(Calendar.MONTH) == today.get(Calendar.MONTH) }.map { it.get(Calendar.DAY_OF_MONTH) }
        // Every earlier day of this month must be disabled. On the first of the month the range is
        // empty and this passes trivially.
        assertTrue(disabled.toString(), disabled.containsAll((1 until today.get(Calendar.DAY_OF_MONTH)).toList()))

        select(fragment, R.id.spinner_time, 1)
        assertTrue(submit(fragment).isEnabled)
        submit(fragment).performClick()
        // The booking counts as saved once the backend holds it; done() then checks that the list
        // opened from the success screen shows it.
        idleUntil { account.bookings.size == 1 }
        assertEquals(1, account.bookings.size)
        assertEquals(1, done())

        val dashboard = DashBoardFragment()
        activity.showFragment(dashboard, true)
        // The dashboard lists the new appointment as one child view.
        idleUntil { dashboard.view?.findViewById<LinearLayout>(R.id.appointments_list)?.childCount == 1 }
        assertEquals(1, dashboard.requireView().findViewById<LinearLayout>(R.id.appointments_list).childCount)
    }

    @Test
    fun aDayWithoutTimesOffersNoneAndTheFormWillNotSave() {
        val fragment = form(next(Calendar.SUNDAY))
        shadowOf(Looper.getMainLooper()).idle()
        // For a Sunday the backend offers no times, so submit stays disabled.
        assertEquals(1, fragment.bookingTimes!!.size) // only the hint
        assertFalse(submit(fragment).isEnabled)
    }

    @Test
    fun reschedulingMovesTheBooking() {
        val monday = next(Calendar.MONDAY)
        val json = booking(monday, 9).also { account.bookings.add(it) }
        val tuesday = next(Calendar.TUESDAY)
        val fragment = form(tuesday, toBooking(json))
        idleUntil { (fragment.bookingTimes?.size ?: 0) > 1 }
        // The form was opened for the Monday 9:00 booking, but Tuesday is picked, with 11:00 from
        // the offered times.
        select(fragment, R.id.spinner_time, fragment.bookingTimes!!.indexOfFirst { it.time == "11:00" })
        submit(fragment).performClick()
        // Waits for both the RescheduleBooking call and the stored appointment changing, so the
        // asserts read the updated record.
        idleUntil { backend.calls.any { it.endsWith("Bookings/RescheduleBooking") } && account.bookings.firstOrNull()?.get("Appointment")?.asString != json.get("Appointment").asString }
        // A reschedule moves the booking: there is still one, now on Tuesday at 11:00.
        assertEquals(1, account.bookings.size)
        assertEquals(
            "%04d-%02d-%02dT11:00:00".format(tuesday.get(Calendar.YEAR), tuesday.get(Calendar.MONTH) + 1, tuesday.get(Calendar.DAY_OF_MONTH)),
            account.bookings[0].get("Appointment").asString
        )
        assertEquals(1, done())
    }

    @Test
    fun cancellingRemovesTheBookingAndRefreshesTheList() {
        account.bookings.add(booking(next(Calendar.MONDAY), 9))
        val list = AppointmentsFragment()
        activity.showFragment(list, true)
        idleUntil { list.view != null && list.rows() == 1 }

        val detail = AppointmentDetailFragment().apply { arguments = bundleOf("appointment" to toBooking(account.bookings[0])) }
        activity.showFragment(detail, true)
        // The cancel button is clicked only after the detail screen has asked for the dealer's
        // contact details.
        idleUntil { detail.view != null && backend.calls.any { it.endsWith("Account/GetDealerContactDetails") } }
        detail.requireView().findViewById<Button>(R.id.btnDetailCancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Cancelling asks for confirmation in a dialog; its positive button sends the
        // cancellation.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_positive).performClick()
        idleUntil { account.bookings.isEmpty() }
        assertTrue(account.bookings.isEmpty())
        // A freshly shown list must now be empty.
        assertEquals(0, listed())
    }

    companion object {
        private const val EMAIL = "service.booker@example.com"
    }
}
