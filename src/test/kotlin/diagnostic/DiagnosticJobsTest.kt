/*
 * Drives the dongle install and diagnostic screens end to end under Robolectric, against a
 * BackendStandIn shared through StandIns and a DongleStandIn installed for each test. setUp
 * registers an account and a fresh random token on the backend, stores the encrypted email and the
 * token in ConsumerPreferences, grants the Bluetooth, location and camera permissions, turns
 * location on and creates the connection service directly; tearDown stops the service and removes
 * the account. Robolectric only records started services, so deliver passes every queued service
 * intent to that one service. idleUntil repeats delivering, running the main looper and advancing
 * its clock until a screen or condition appears.
 */
package diagnostic

import android.Manifest
import testsupport.StandIns
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.ble.Logger
import app.datetime.ConsumerPreferences
import app.datetime.IntentKeys
import app.datetime.TextFormatter
import app.fragment.DiagnosticLogFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import com.octo.mbcd.consumer.model.LoginResponse
import com.octo.mbcd.consumer.ui.activity.InstallEasyDiagDeviceActivity
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.diagnostic.DiagnosticErrorFragment
import com.octo.mbcd.consumer.ui.fragment.diagnostic.DiagnosticFaultsFoundFragment
import com.octo.mbcd.consumer.ui.fragment.diagnostic.DiagnosticFragment
import com.octo.mbcd.consumer.ui.fragment.diagnostic.FirmwareUpdateFragment
import com.octo.mbcd.consumer.ui.fragment.easy_diag.DeviceInstallationFragment
import com.octo.mbcd.consumer.ui.fragment.easy_diag.EasyDiagAssociatedFragment
import com.octo.mbcd.consumer.ui.fragment.easy_diag.InstallationDoneFragment
import com.octo.mbcd.consumer.ui.fragment.easy_diag.PairingDeviceFragment
import com.octo.mbcd.consumer.ui.fragment.easy_diag.ScanEasyDiagFragment
import org.junit.After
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
import stubs.dongle.DongleStandIn
import stubs.server.BackendStandIn
import java.util.UUID

/**
 * Dongle install and diagnostic screens against the backend, gateway and dongle stand-ins:
 * pairing by a typed serial, a serial of the wrong length, OK on the no-device-found screen, a
 * firmware update on to the done screen, a scan with faults and Back from it, a scan after an
 * ignition-off error, a scan without faults, the log screen, and the error screen's log upload
 * and main button.
 */
@RunWith(RobolectricTestRunner::class)
class DiagnosticJobsTest {

    /**
     * All five are reassigned in setUp before each test, so no test sees another test's dongle or
     * service.
     */
    private lateinit var app: Application
    private lateinit var account: BackendStandIn.Account
    private lateinit var dongle: DongleStandIn
    private lateinit var service: EasyDiagConnectionService
    private lateinit var login: LoginResponse

    @Before
    fun setUp() {
        // Build.TAGS is set before any activity or service is created, so code that reads it
        // during startup sees release-keys.
        ShadowBuild.setTags("release-keys")
        app = RuntimeEnvironment.getApplication()
        account = BackendStandIn.Account(EMAIL, "Dana", "Driver")
        // The backend lives beyond a single test, so the account is added here and removed in
        // tearDown.
        backend.accounts[EMAIL] = account
        // Each test gets a new random token, mapped to the email so the backend resolves it to
        // this account.
        val token = UUID.randomUUID().toString().also { backend.tokens[it] = EMAIL }
        login = LoginResponse().apply {
            this.token = token
            email = EMAIL
            // The preferences below receive this encrypted form of the email, not the plain one.
            encryptedEmail = TextFormatter.encrypt(EMAIL)
        }
        ConsumerPreferences(app).apply {
            setEmail(login.encryptedEmail)
            saveToken(token, true)
        }
        // Granted up front so the screens' permission checks pass without any prompt.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CAMERA
        )
        // Location services and the GPS provider report as enabled to any check of them made by
        // the screens.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).apply {
            setLocationEnabled(true)
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        }
        dongle = DongleStandIn().install(app)
        // Created once through Robolectric instead of being started by an intent; deliver later
        // feeds it each intent the screens start.
        service = Robolectric.buildService(EasyDiagConnectionService::class.java).create().get()
    }

    @After
    fun tearDown() {
        EasyDiagConnectionService.stopEasyDiagService(app)
        // Hands the service any intents still queued, including any queued by the stop request,
        // before the account is removed.
        deliver()
        backend.accounts.remove(EMAIL)
    }

    @Test
    fun typedSerialPairsTheDongleAndReachesTheAssociatedScreen() {
        // The app goes to the background and comes back while the pairing screen shows.
        val install = pairByTypedSerial(toBackground = true)
        val associated = install.shown() as EasyDiagAssociatedFragment
        // The associated screen's serial text must contain the dongle's serial.
        assertTrue(associated.requireView().findViewById<TextView>(R.id.tv_serial_number).text.contains(dongle.serial))
        assertTrue(EasyDiagConnectionService.isDeviceConnected())
    }

    @Test
    fun serialOfTheWrongLengthIsRefused() {
        val install = Robolectric.buildActivity(InstallEasyDiagDeviceActivity::class.java).setup().get()
        // The scan screen is the activity's first step, and its manual-entry link opens a dialog
        // sheet.
        idleUntil { install.shown() is ScanEasyDiagFragment }
        install.shown()!!.requireView().findViewById<TextView>(R.id.tvEnterManually).performClick()
        idle()
        val sheet = ShadowDialog.getLatestDialog()
        // Seven characters keep submit disabled and eight enable it, so the length check falls
        // between 7 and 8.
        sheet.findViewById<TextInputEditText>(R.id.et_serial_number).setText("1234567")
        assertFalse(sheet.findViewById<Button>(R.id.bt_submit).isEnabled)
        sheet.findViewById<TextInputEditText>(R.id.et_serial_number).setText("12345678")
        assertTrue(sheet.findViewById<Button>(R.id.bt_submit).isEnabled)
    }

    @Test
    fun okOnTheNoDeviceFoundScreenReopensTheManualEntry() {
        // Opened as the garage opens it, with the back arrow: the sheet closed, the arrow leaves.
        val garage = timeOutAndTapOk(pairByTypedSerial("87654321", canGoBack = true))
        // Closes the sheet that OK reopened so that the back arrow underneath can be tapped.
        ShadowDialog.getLatestDialog().dismiss()
        garage.findViewById<ImageView>(R.id.iv_back).performClick()
        assertTrue(garage.isFinishing)
        // Opened at the first sign-in: Back stays on the scan screen, and a typed serial pairs.
        val install = timeOutAndTapOk(pairByTypedSerial("87654321"))
        ShadowDialog.getLatestDialog().dismiss()
        // Without canGoBack, Back on the scan screen must leave the activity running.
        install.onBackPressed()
        assertFalse(install.isFinishing)
        install.shown()!!.requireView().findViewById<TextView>(R.id.tvEnterManually).performClick()
        // The click above opened a fresh sheet, so passing the activity reuses it; the default
        // serial now matches the dongle, so pairing must reach the associated screen.
        pairByTypedSerial(activity = install)
    }

    /** No dongle of the typed serial answers: the 30 s scan ends on the error screen, whose OK
     * brings back the scan screen as the first step with one manual entry sheet open. */
    private fun timeOutAndTapOk(install: InstallEasyDiagDeviceActivity): InstallEasyDiagDeviceActivity {
        // Moves the main looper clock 31 s ahead, past the 30 s scan window, so the scan times out
        // without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        idleUntil { install.shown() is DiagnosticErrorFragment }
        // Dialogs shown before OK are counted so that only newer ones are checked: with 2 earlier
        // dialogs and 3 after the tap, drop(2) leaves one, and it must be showing.
        val shown = ShadowDialog.getShownDialogs().size
        install.shown()!!.requireView().findViewById<Button>(R.id.btPrimary).performClick()
        idleUntil { install.shown() is ScanEasyDiagFragment }
        assertTrue(install.shown() is ScanEasyDiagFragment)
        // An empty back stack means the scan screen came back as the first step, not pushed on top
        // of the error screen.
        assertEquals(0, install.supportFragmentManager.backStackEntryCount)
        assertEquals(1, ShadowDialog.getShownDialogs().drop(shown).count { it.isShowing })
        return install
    }

    @Test
    fun oldFirmwareIsUpdatedAndTheInstallGoesOnToTheDoneScreen() {
        // Firmware is set to 3.7; after the update the dongle must report 3.8, one minor version
        // up.
        dongle.firmwareMajor = 3
        dongle.firmwareMinor = 7
        val install = pairByTypedSerial()
        // The associated screen asks whether to install the newer firmware.
        idleUntil(60_000) { dialogButton()?.text?.toString() == install.getString(R.string.install) }
        dialogButton()!!.performClick()
        idleUntil { install.shown() is FirmwareUpdateFragment }
        idleUntil(120_000) { dialogText() == install.getString(R.string.firmware_updated) }
        assertEquals(install.getString(R.string.firmware_updated), dialogText())
        assertEquals(3 to 8, dongle.firmwareMajor to dongle.firmwareMinor)
        // OK returns to pairing, which connects to the rebooted dongle again.
        dialogButton()!!.performClick()
        // Waits for the connection as well as the screen, because the screen alone does not show
        // that the link to the rebooted dongle is back.
        idleUntil(60_000) { install.shown() is EasyDiagAssociatedFragment && EasyDiagConnectionService.isDeviceConnected() }
        (install.shown() as EasyDiagAssociatedFragment).requireView().findViewById<Button>(R.id.bt_user_manual).performClick()
        idleUntil { install.shown() is InstallationDoneFragment }
        assertTrue(install.shown() is InstallationDoneFragment)
    }

    @Test
    fun scanWithFaultsEndsOnTheFaultsScreenAndBackReturnsToTheTab() {
        val faults = runScan()
        // The faults screen is given fromDiagnosticKey true when faults were found; the healthy
        // case checks for false.
        assertTrue(faults.requireArguments().getBoolean(IntentKeys.fromDiagnosticKey))
        val rows = faults.requireView().findViewById<RecyclerView>(R.id.rv_fault_items)
        // Rows are read only after the adapter has items, and only the laid-out children up to
        // childCount are inspected.
        idleUntil { (rows.adapter?.itemCount ?: 0) > 0 }
        val codes = (0 until rows.childCount).map {
            rows.getChildAt(it).findViewById<TextView>(R.id.tv_dtc_details).text.toString()
        }
        // The list of codes goes into the failure message, so a miss shows what was actually read.
        assertTrue(codes.toString(), codes.any { it.contains("P0123") })

        // Back returns to the diagnostic tab without scanning again.
        val main = faults.requireActivity() as MainActivity
        // Counts the commands the dongle has received so far; Back must send none, so the count
        // must stay the same.
        val commands = dongle.received.size
        // The back arrow sits inside the ti_health_status header, which is why the lookup is
        // nested.
        faults.requireView().findViewById<View>(R.id.ti_health_status).findViewById<ImageView>(R.id.iv_back).performClick()
        idleUntil { main.shown() is DiagnosticFragment }
        assertTrue(main.shown() is DiagnosticFragment)
        assertEquals(commands, dongle.received.size)
        // A scan with the dongle still connected links it by its NC1701 serial too.
        assertTrue(EasyDiagConnectionService.isDeviceConnected())
        // A second scan on the same MainActivity, with the dongle still connected from the first
        // scan.
        runScan(main)
        // The gateway keys dongles first by account email and then by serial; the value for this
        // serial must be E12345678.
        assertEquals("E12345678", backend.gateway.dongles[EMAIL]?.get(dongle.serial))
    }

    @Test
    fun scanAfterAnIgnitionOffErrorCompletes() {
        // With the ignition off, the scan must end on the error screen carrying the message key
        // ReadVINRequest.IgnitionOff.
        dongle.ignitionOn = false
        val main = diagnosticTab()
        val error = main.scan() as DiagnosticErrorFragment
        assertEquals("ReadVINRequest.IgnitionOff", error.requireArguments().getString(IntentKeys.diagnosticErrorMessageKey))
        // The ignition is turned back on before the retry so that the next scan can read the
        // vehicle.
        dongle.ignitionOn = true
        error.requireView().findViewById<Button>(R.id.btPrimary).performClick()
        idle()
        // The 30 s keep-alive ends meanwhile and drops the link; the next scan starts once the
        // app has reported the disconnect, which it does from its own thread.
        var disconnected = false
        // Registered before the clock moves so the disconnect broadcast cannot be missed; the flag
        // is set on the main looper that idleUntil runs.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { disconnected = true }
        }, IntentFilter("EASY_DIAG_DEVICE_DISCONNECTED"), Context.RECEIVER_NOT_EXPORTED)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        idleUntil { disconnected }
        // After the broadcast the service must report no device, and the following scan must still
        // end on the faults screen.
        assertFalse(EasyDiagConnectionService.isDeviceConnected())
        runScan(main)
    }

    @Test
    fun scanWithoutFaultsEndsOnTheHealthyScreen() {
        // Emptying all three fault lists leaves nothing to report; runScan still expects
        // DiagnosticFaultsFoundFragment, which then shows the about-faults card and hides the
        // list.
        dongle.presentDtcs.clear()
        dongle.pendingDtcs.clear()
        dongle.historicDtcs.clear()
        val healthy = runScan()
        assertFalse(healthy.requireArguments().getBoolean(IntentKeys.fromDiagnosticKey))
        assertEquals(View.VISIBLE, healthy.requireView().findViewById<View>(R.id.cv_about_faults).visibility)
        assertEquals(View.GONE, healthy.requireView().findViewById<View>(R.id.rv_fault_items).visibility)
    }

    @Test
    fun logScreenShowsAndSubmitsTheLog() {
        val main = mainActivity()
        // Written before the log screen opens so that its list has a line to show.
        Logger.info("TEST", "diagnostic log line")
        val log = DiagnosticLogFragment()
        log.showModal(main.supportFragmentManager)
        idleUntil { log.view != null }
        val list = log.requireView().findViewById<RecyclerView>(R.id.log_list)
        idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
        assertTrue(Logger.getLogs().contains("diagnostic log line"))
        log.dismiss()
        idle()

        // Initializes the service with the session token and email; deliver hands it any intent
        // this queues before the error screen is shown.
        EasyDiagConnectionService.initialize(main, login.token, EMAIL)
        deliver()
        val error = DiagnosticErrorFragment().apply {
            arguments = Bundle().apply { putString(IntentKeys.diagnosticErrorMessageKey, "DeviceStatus.GenericError") }
        }
        main.showFragment(main.containerId, error, true)
        idleUntil { error.view != null }
        val upload = error.requireView().findViewById<Button>(R.id.btUploadLog)
        upload.performClick()
        // Allows up to 30 s of wall-clock time for the upload button to turn disabled after the
        // tap.
        idleUntil(30_000) { !upload.isEnabled }
        assertFalse(upload.isEnabled)

        // the error screen's main button reads and leaves the screen
        val primary = error.requireView().findViewById<Button>(R.id.btPrimary)
        // The primary button must be visible with a non-blank label before it is tapped.
        assertTrue(primary.isShown && primary.text.isNotBlank())
        primary.performClick()
        idleUntil { main.shown() !is DiagnosticErrorFragment }
        assertFalse(main.shown() is DiagnosticErrorFragment)
    }

    /**
     * The install activity from the typed serial to the associated screen; a serial no dongle has
     * stops once pairing has started. Given an activity, the manual entry sheet is already open;
     * canGoBack opens a new one with the back arrow, as the garage does; toBackground stops and
     * resumes a new one once the pairing screen shows.
     */
    private fun pairByTypedSerial(
        serial: String = dongle.serial,
        activity: InstallEasyDiagDeviceActivity? = null,
        canGoBack: Boolean = false,
        toBackground: Boolean = false
    ): InstallEasyDiagDeviceActivity {
        val intent = Intent(app, InstallEasyDiagDeviceActivity::class.java).putExtra(IntentKeys.canGoBackKey, canGoBack)
        // A controller exists only when this call builds the activity, so toBackground needs
        // activity left null, or controller!! throws.
        val controller = if (activity == null) Robolectric.buildActivity(InstallEasyDiagDeviceActivity::class.java, intent).setup() else null
        val install = activity ?: controller!!.get().also {
            // For a new activity, waits for the scan screen and then opens the manual entry sheet
            // that the lines below fill in.
            idleUntil { it.shown() is ScanEasyDiagFragment }
            it.shown()!!.requireView().findViewById<TextView>(R.id.tvEnterManually).performClick()
            idle()
        }
        // The latest dialog is the manual entry sheet, whether it was opened above or by the
        // caller.
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<TextInputEditText>(R.id.et_serial_number).setText(serial)
        sheet.findViewById<Button>(R.id.bt_submit).performClick()
        idleUntil { install.shown() is DeviceInstallationFragment }
        install.shown()!!.requireView().findViewById<Button>(R.id.bt_pair_device).performClick()
        if (toBackground) {
            idleUntil { install.shown() is PairingDeviceFragment }
            // Runs the activity through pause, stop, start and resume while pairing is under way.
            controller!!.pause().stop().start().resume()
        }
        // A serial the dongle does not have returns right after pairing starts, leaving the
        // timeout to the caller.
        if (serial != dongle.serial) return install
        idleUntil(60_000) { install.shown() is EasyDiagAssociatedFragment }
        assertTrue(install.shown() is EasyDiagAssociatedFragment)
        return install
    }

    /** Signs in with one vehicle carrying the dongle's serial and opens the diagnostic tab. */
    private fun diagnosticTab(): MainActivity {
        // The vehicle takes the dongle's VIN, and the returned object gets ScannedSerialNumber set
        // to the dongle's serial.
        backend.createVehicle(account, dongle.vin!!, JsonObject().apply { addProperty("NickName", "C 200") })
            .addProperty("ScannedSerialNumber", dongle.serial)
        val main = mainActivity()
        // Index 0 is selected only after the vehicle list has loaded, since before that it has no
        // entry at that index.
        idleUntil { main.vehicles?.isNotEmpty() == true }
        main.setSelectedVehicleIndex(0)
        main.openDiagnostic()
        return main
    }

    /** Starts a scan from the diagnostic tab; returns the screen it ends on. */
    private fun MainActivity.scan(): Fragment? {
        idleUntil { shown() is DiagnosticFragment }
        val diagnostic = shown() as DiagnosticFragment
        val name = diagnostic.requireView().findViewById<TextView>(R.id.tv_vehicle_name)
        // The start button is tapped only after the vehicle name shows, meaning the tab has loaded
        // the vehicle.
        idleUntil { name.text.isNotEmpty() }
        diagnostic.requireView().findViewById<ImageView>(R.id.iv_start_diagnostic).performClick()
        // Waits up to 120 s for either result screen; on timeout it returns whatever is shown, and
        // the caller's assertion reports it.
        idleUntil(120_000) { shown() is DiagnosticFaultsFoundFragment || shown() is DiagnosticErrorFragment }
        return shown()
    }

    private fun runScan(main: MainActivity = diagnosticTab()): DiagnosticFaultsFoundFragment {
        val shown = main.scan()
        // The failure message names the screen reached and any error message it was given.
        assertTrue("ended on ${shown?.javaClass?.simpleName}: " +
            shown?.arguments?.getString(IntentKeys.diagnosticErrorMessageKey), shown is DiagnosticFaultsFoundFragment)
        return shown as DiagnosticFaultsFoundFragment
    }

    private fun mainActivity(): MainActivity {
        // The login response travels as an extra, so MainActivity starts with this test's token
        // and email.
        val intent = Intent(app, MainActivity::class.java).putExtra(IntentKeys.loginResponseKey, login)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * MainActivity hosts its screens in containerId, while every other activity here uses
     * fl_container.
     */
    private fun FragmentActivity.shown(): Fragment? =
        supportFragmentManager.findFragmentById(
            if (this is MainActivity) containerId else R.id.fl_container
        )

    /**
     * Returns null unless the latest dialog is still showing, so a dismissed dialog's button is
     * never returned.
     */
    private fun dialogButton(): TextView? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById(R.id.tv_positive)

    private fun dialogText(): String? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            ?.findViewById<TextView>(R.id.tv_message)?.text?.toString()

    /** Hands the intents the screens started to the service, as the system would. */
    private fun deliver() {
        // Drains the queue: each started-service intent is passed once to the one service, with
        // flags 0 and start id 1, until none remain.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            service.onStartCommand(intent, 0, 1)
        }
    }

    private fun idle() {
        // Service intents go first, so any work they post is on the looper before it runs.
        deliver()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun idleUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // The deadline is in real time, not looper time, so a long timeout waits that long on the
        // wall clock.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            idle()
            // Each pass advances the looper clock by 50 ms to release delayed posts, then sleeps
            // 20 ms so background threads can post back.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(20)
        }
        // Runs one last idle after the loop; a timeout does not fail here, so callers make their
        // assertions afterwards.
        idle()
    }

    companion object {
        private const val EMAIL = "dana.diagnostic@example.com"

        /**
         * Read from StandIns on every access; all tests share that one backend, which tearDown
         * cleans up.
         */
        private val backend: BackendStandIn get() = StandIns.backend
    }
}
