/*
 * Starts MainActivity signed in with a StandIns login response, for an account that already owns
 * one vehicle. It then drives the dashboard, garage, vehicle page, edit screen and add-vehicle
 * screen. Each test checks both the views and the BackendStandIn account they changed. signIn
 * seeds the account and its first vehicle, rethrows uncaught main-thread exceptions so they fail
 * the test, and waits until the dashboard pager shows that vehicle. Helpers such as homeCar,
 * garageRows and success open or find a screen and wait for its view before a test touches it.
 */
package vehicles

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.datetime.IntentKeys
import app.invite.EditVehicleFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.Vehicle
import com.octo.mbcd.consumer.model.VehicleServiceRecordsItem
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.activity.ScanVehicleVINActivity
import com.octo.mbcd.consumer.ui.fragment.SuccessFragment
import com.octo.mbcd.consumer.ui.fragment.dashboard.DashBoardFragment
import com.octo.mbcd.consumer.ui.fragment.garage.GarageFragment
import com.octo.mbcd.consumer.ui.fragment.garage.HomeCarFragment
import com.octo.mbcd.consumer.ui.fragment.vehicle_vin.InsertVehicleVINFragment
import com.octo.mbcd.consumer.ui.fragment.vehicle_vin.VehicleVINDoneFragment
import com.octo.mbcd.consumer.ui.view.CustomProgress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import stubs.server.BackendStandIn
import testsupport.StandIns
import java.io.File

/**
 * Dashboard, garage and vehicles after a sign-in against the backend stand-in: adding a vehicle by
 * a typed VIN, a VIN of the wrong length, editing a vehicle, updating a service record, deleting a
 * vehicle.
 */
@RunWith(RobolectricTestRunner::class)
class VehicleJobsTest {

    private lateinit var backend: BackendStandIn
    /**
     * The same object that is stored in backend.accounts, so tests read its vehicles and profile
     * directly to see what the app sent.
     */
    private lateinit var account: BackendStandIn.Account
    private lateinit var activity: MainActivity

    @Before
    fun signIn() {
        // Release tags on the device, so the root check passes before MainActivity starts.
        ShadowBuild.setTags("release-keys")
        backend = StandIns.backend
        account = BackendStandIn.Account(EMAIL, "Dana", "Driver")
        backend.accounts[EMAIL] = account
        // The one vehicle every test starts with. The duplicate-VIN test types the same
        // 17-character VIN again.
        backend.createVehicle(account, "WDD2050001A000001", JsonObject().apply { addProperty("NickName", "C 200") })
        val login = StandIns.signIn(EMAIL)
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(IntentKeys.loginResponseKey, login)
        // A crash on the main thread, also one inside a coroutine there, ends the app: it fails the test
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        // Built after the handler above is set, so a crash during creation or the first load also
        // fails the test.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The activity's vehicle list and the dashboard pager are filled separately. The test
        // waits for both, so every test starts with one vehicle shown.
        idleUntil { activity.vehicles != null && dashboard().vehiclePagerAdapter?.itemCount == 1 }
    }

    /**
     * Each round runs only work that is already due on the main looper, without moving its clock,
     * and sleeps 20 ms. It gives up silently after 20 000 ms, leaving the assertion that follows
     * to fail.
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
     * Cast without ?, so it throws ClassCastException when no dashboard is attached under its
     * class-name tag.
     */
    private fun dashboard() =
        activity.supportFragmentManager.findFragmentByTag(DashBoardFragment::class.java.simpleName) as DashBoardFragment

    /**
     * Shows a new GarageFragment and waits until its adapter count equals the number of vehicles
     * on the backend account. If the counts never match, the stale count is returned after the
     * timeout for the assertion to catch. If no adapter is ever set, 0 is returned.
     */
    private fun garageRows(): Int {
        val garage = GarageFragment()
        activity.showFragment(garage, true)
        idleUntil { garage.view != null }
        val rows = garage.requireView().findViewById<RecyclerView>(R.id.vehicles_rv)
        idleUntil { rows.adapter?.itemCount == account.vehicles.size }
        return rows.adapter?.itemCount ?: 0
    }

    /**
     * Null when no fragment is attached under the tag GarageFragment.
     */
    private fun garage() = activity.supportFragmentManager.findFragmentByTag("GarageFragment") as? GarageFragment

    /** The vehicle's page from the garage's first row; the dashboard's garage button opens the garage unless it shows. */
    private fun homeCar(): HomeCarFragment {
        // Records the fragments present before the tap, so the page opened by this call can be
        // told apart from one opened earlier; editedVehicleComesBackOnReload opens two.
        val before = activity.supportFragmentManager.fragments.filterIsInstance<HomeCarFragment>()
        if (garage()?.isVisible != true) dashboard().requireView().findViewById<View>(R.id.garage_button).performClick()
        idleUntil { garage()?.view?.findViewById<RecyclerView>(R.id.vehicles_rv)?.adapter?.itemCount == 1 }
        val rows = garage()!!.requireView().findViewById<RecyclerView>(R.id.vehicles_rv)
        // Measured and laid out by hand at 1000 by 2000 pixels, so the first row's ViewHolder
        // exists. Without it, findViewHolderForAdapterPosition returns null and the !! fails.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.clMainContainer).performClick()
        // Waits for a new HomeCarFragment whose vehicleDetailResponse has arrived, so its fields
        // are filled before a test reads them.
        idleUntil { activity.supportFragmentManager.fragments.any { it is HomeCarFragment && it !in before && it.vehicleDetailResponse != null } }
        return activity.supportFragmentManager.fragments.filterIsInstance<HomeCarFragment>().first { it !in before }
    }

    /** The add-vehicle activity on its typed-VIN step. */
    private fun vinForm(): Pair<ScanVehicleVINActivity, InsertVehicleVINFragment> {
        // A fresh ScanVehicleVINActivity, built without extras, is switched to typed entry through
        // tvEnterVin. The pair gives the activity, for later fragment checks, and the form inside
        // fl_container.
        val scan = Robolectric.buildActivity(ScanVehicleVINActivity::class.java).setup().get()
        scan.findViewById<TextView>(R.id.tvEnterVin).performClick()
        idleUntil { scan.supportFragmentManager.findFragmentById(R.id.fl_container) is InsertVehicleVINFragment }
        return scan to scan.supportFragmentManager.findFragmentById(R.id.fl_container) as InsertVehicleVINFragment
    }

    @Test
    fun vehicleAddedByTypedVinShowsInGarageAndOnDashboard() {
        val (scan, form) = vinForm()
        val view = form.requireView()
        // Typed in lower case. The assertion below expects the account to hold the same 17
        // characters in upper case.
        view.findViewById<TextInputEditText>(R.id.et_vin).setText("wdd2050001a000002")
        assertTrue(view.findViewById<Button>(R.id.bt_next).isEnabled)
        // The same bt_next first accepts the VIN, then submits after the nick name is filled.
        view.findViewById<Button>(R.id.bt_next).performClick()
        view.findViewById<TextInputEditText>(R.id.et_nick_name).setText("Weekend car")
        view.findViewById<Button>(R.id.bt_next).performClick()
        idleUntil { scan.supportFragmentManager.findFragmentById(R.id.fl_container) is VehicleVINDoneFragment }

        assertEquals("WDD2050001A000002", account.vehicles.last().get("VIN").asString)
        // refreshData is called here, then the dashboard is expected to show both vehicles.
        dashboard().refreshData()
        idleUntil { dashboard().vehiclePagerAdapter?.itemCount == 2 }
        assertEquals(2, dashboard().vehiclePagerAdapter?.itemCount)
        // A fresh garage must list the same two vehicles.
        assertEquals(2, garageRows())
    }

    @Test
    fun garageReportsAVehicleListTheBackendRefuses() {
        // With the account removed, the backend refuses the vehicle list. The garage must show a
        // dialog with error_code_message formatted with 400.
        backend.accounts.remove(EMAIL)
        activity.showFragment(GarageFragment(), true)
        val message = activity.getString(R.string.error_code_message, "400")
        idleUntil { errorShown(message) }
        assertTrue(errorShown(message))
    }

    /**
     * True if any dialog shown during the test is still showing and its tv_message equals message.
     */
    private fun errorShown(message: String) = ShadowDialog.getShownDialogs().any {
        it.isShowing && it.findViewById<TextView>(R.id.tv_message)?.text?.toString() == message
    }

    @Test
    fun vinTheAccountAlreadyHasIsRefused() {
        val (_, form) = vinForm()
        val view = form.requireView()
        // The VIN the account was seeded with, which the flow must refuse.
        view.findViewById<TextInputEditText>(R.id.et_vin).setText("WDD2050001A000001")
        view.findViewById<Button>(R.id.bt_next).performClick()
        view.findViewById<TextInputEditText>(R.id.et_nick_name).setText("Again")
        view.findViewById<Button>(R.id.bt_next).performClick()
        val message = form.getString(R.string.duplicate_vin_error)
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_message)?.text?.toString() == message }
        assertEquals(message, ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_message).text.toString())
        // The refusal must leave the account with only its seeded vehicle.
        assertEquals(1, account.vehicles.size)
    }

    @Test
    fun vinOfTheWrongLengthIsRefused() {
        val (_, form) = vinForm()
        val view = form.requireView()
        // Sixteen characters, one short of 17, so bt_next stays disabled and til_vin shows the
        // length error.
        view.findViewById<TextInputEditText>(R.id.et_vin).setText("WDD2050001A00000")
        assertFalse(view.findViewById<Button>(R.id.bt_next).isEnabled)
        assertEquals(form.getString(R.string.vin_must_be_17_characters), view.findViewById<TextInputLayout>(R.id.til_vin).error)
    }

    /** The success screen shown, with its button's text. */
    private fun success(): SuccessFragment {
        // Found by the literal tag SuccessFragment. The test waits for its view, then the cast
        // without ? fails if the fragment never appeared.
        idleUntil { (activity.supportFragmentManager.findFragmentByTag("SuccessFragment") as? SuccessFragment)?.view != null }
        return activity.supportFragmentManager.findFragmentByTag("SuccessFragment") as SuccessFragment
    }

    @Test
    fun editedVehicleComesBackOnReload() {
        val home = homeCar()
        // btn_vehicle_update on the vehicle page opens EditVehicleFragment, found below by its
        // literal tag.
        home.requireView().findViewById<Button>(R.id.btn_vehicle_update).performClick()
        idleUntil { (activity.supportFragmentManager.findFragmentByTag("EditVehicleFragment") as? EditVehicleFragment)?.view != null }
        val edit = activity.supportFragmentManager.findFragmentByTag("EditVehicleFragment") as EditVehicleFragment
        edit.requireView().findViewById<TextInputLayout>(R.id.plate_tl).editText!!.setText("OC 1234")
        // A photo from the gallery
        val photo = File(activity.cacheDir, "car.jpg")
        // Writes an 8 by 8 JPEG into the cache, so the picked Uri points at a real, decodable
        // file.
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        edit.requireView().findViewById<ImageView>(R.id.vehicle_iv).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The option in the photo dialog starts an activity for result, whose Intent is taken on
        // the next line.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOption2).performClick()
        // Answers that request with RESULT_OK and the file Uri. The request Intent is passed back,
        // so the result is matched to the call that started it.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Waits until the picked photo is shown before saving, so the upload has an image.
        idleUntil { edit.requireView().findViewById<ImageView>(R.id.vehicle_iv).drawable != null }
        edit.requireView().findViewById<Button>(R.id.continue_btn).performClick()
        // The success screen follows the update and the photo upload
        success().requireView().findViewById<Button>(R.id.bt_confirm).performClick()
        // Confirming the success screen must return to the garage. homeCar then reopens the
        // vehicle from there, so the plate and the photo come from a fresh load.
        idleUntil { garage()?.isVisible == true }

        val reloaded = homeCar().requireView()
        val plate = reloaded.findViewById<TextView>(R.id.plate_tv)
        val photoShown = reloaded.findViewById<ImageView>(R.id.car_iv)
        idleUntil { plate.text.toString() == "OC 1234" && photoShown.drawable != null }
        assertEquals("OC 1234", plate.text.toString())
        assertNotNull(photoShown.drawable)
    }

    @Test
    fun serviceDistancesShowInTheAccountsUnit() {
        // Sets DistanceFormat on the backend profile before the dashboard reloads. The first
        // service card must then read 15000 mi left.
        account.profile.addProperty("DistanceFormat", 2)
        dashboard().refreshData()
        fun left() = activity.findViewById<LinearLayout>(R.id.services_container)?.findViewById<CustomProgress>(R.id.progressCard)?.scoreText
        idleUntil { left() == "15000 mi left" }
        assertEquals("15000 mi left", left())
    }

    @Test
    fun serviceRecordUpdateComesBackOnReload() {
        val id = activity.vehicles!!.first().consumerVehicleId
        var reloaded: Vehicle? = null
        var succeeded = false
        // Called directly with one record for element type 1 at odometer 1200. The callback hands
        // back the reloaded vehicle and whether the update worked.
        dashboard().updateServiceRecords(listOf(VehicleServiceRecordsItem(1, "1200", "03-01-2026")), 0, id) { vehicle, ok ->
            reloaded = vehicle
            succeeded = ok
        }
        // The callback runs later, so the test waits until it has stored a vehicle.
        idleUntil { reloaded != null }
        assertTrue(succeeded)
        // The reloaded vehicle must carry the new reading for element type 1.
        assertEquals("1200", reloaded!!.records!!.first { it.serviceElementTypeId == 1 }.odometerReading)
    }

    @Test
    fun deletedVehicleIsGone() {
        val home = homeCar()
        home.requireView().findViewById<Button>(R.id.button_delete_vehicle).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The delete button must show a confirmation dialog before anything is removed.
        val confirm = ShadowDialog.getLatestDialog()
        assertNotNull(confirm)
        // The positive button of the confirmation starts the delete.
        confirm.findViewById<View>(R.id.tv_positive).performClick()
        // Waits until both the backend account and the activity's list are empty, since they
        // change separately.
        idleUntil { account.vehicles.isEmpty() && activity.vehicles.isNullOrEmpty() }

        // After a delete, the success screen's button must offer back_to_garage.
        assertEquals(activity.getString(R.string.back_to_garage), success().requireView().findViewById<Button>(R.id.bt_confirm).text.toString())
        assertTrue(account.vehicles.isEmpty())
        // A fresh garage built after the delete must show no rows.
        assertEquals(0, garageRows())
    }

    companion object {
        private const val EMAIL = "dana.driver@example.com"
    }
}
