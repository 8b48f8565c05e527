/*
 * Runs the profile and settings screens of MainActivity under Robolectric against a BackendStandIn
 * account with a password, a phone number and two vehicles. signIn registers a token for the
 * account, writes what a finished sign-in leaves in ConsumerPreferences and in the Room profile
 * row, launches MainActivity with the login extra and opens ProfileFragment from the dashboard.
 * Tests move by tapping AccountView rows, find the newest fragment of a type with shown, confirm
 * dialogs by their text and then check the account object, the preferences or the Room rows. Saves
 * finish on later looper passes, so checks wait with idleUntil. A few tests build services, a
 * receiver or a second activity directly for the log-out, push and contact flows.
 */
package signin

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import app.datetime.ConsumerPreferences
import app.datetime.IntentKeys
import app.datetime.TextFormatter
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.core.MBCDApplication
import com.octo.mbcd.consumer.core.location_service.BootCompleteReceiver
import com.octo.mbcd.consumer.core.location_service.DetectionActivitiesService
import com.octo.mbcd.consumer.model.LoginResponse
import com.octo.mbcd.consumer.model.ProfileResponse
import com.octo.mbcd.consumer.model.Settings
import com.octo.mbcd.consumer.notification.MyFirebaseMessagingService
import com.octo.mbcd.consumer.roomdatabase.entities.LoginEntity
import com.octo.mbcd.consumer.roomdatabase.entities.ProfileEntity
import com.octo.mbcd.consumer.ui.activity.ContactUsActivity
import com.octo.mbcd.consumer.ui.activity.LoginActivity
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.profile.AccountFragment
import com.octo.mbcd.consumer.ui.fragment.profile.ChangePasswordFragment
import com.octo.mbcd.consumer.ui.fragment.profile.ContactPreferences
import com.octo.mbcd.consumer.ui.fragment.profile.ContactUsFragment
import com.octo.mbcd.consumer.ui.fragment.profile.CustomerSupportFragment
import com.octo.mbcd.consumer.ui.fragment.profile.DealerFragment
import com.octo.mbcd.consumer.ui.fragment.profile.HelpCenterFragment
import com.octo.mbcd.consumer.ui.fragment.profile.PasswordManagementFragment
import com.octo.mbcd.consumer.ui.fragment.profile.PersonalInfoFragment
import com.octo.mbcd.consumer.ui.fragment.profile.ProfileFragment
import com.octo.mbcd.consumer.ui.fragment.settings.DateTimeFragment
import com.octo.mbcd.consumer.ui.fragment.settings.DefaultVehicleFragment
import com.octo.mbcd.consumer.ui.fragment.settings.DistanceFragment
import com.octo.mbcd.consumer.ui.fragment.settings.LanguageFragment
import com.octo.mbcd.consumer.ui.fragment.settings.PrivacyFragment
import com.octo.mbcd.consumer.ui.fragment.settings.SettingFragment
import com.octo.mbcd.consumer.ui.view.AccountView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowBuild
import java.time.Duration
import stubs.server.BackendStandIn
import testsupport.StandIns
import stubs.server.int
import java.util.UUID

/**
 * The profile and settings jobs, from MainActivity's header settings button after a sign-in
 * against the backend stand-in: each change reaches the stand-in and comes back on the next load.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileSettingsTest {

    private lateinit var backend: BackendStandIn
    private lateinit var account: BackendStandIn.Account
    private lateinit var activity: MainActivity
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Computed once per test on first use; it is the key for the Room profile, vehicle and login
     * rows and the email kept in preferences.
     */
    private val encryptedEmail by lazy { TextFormatter.encrypt(EMAIL) }

    @Before
    fun signIn() {
        ShadowBuild.setTags("release-keys")
        backend = StandIns.backend
        account = BackendStandIn.Account(EMAIL, "Dana", "Driver").also {
            it.password = PASSWORD
            // With this flag off, the sign-in leads to the dashboard and its profile button, which
            // signIn then opens.
            it.mustChangePassword = false
            it.phone = "+15550100"
            backend.accounts[EMAIL] = it
        }
        backend.createVehicle(account, "WDD2050001A000001", JsonObject().apply { addProperty("VehicleName", "C 200") })
        // Two vehicles, because defaultVehicleSwitchIsStored destructures the first two ids from
        // the activity's list.
        backend.createVehicle(account, "WDD2050001A000002", JsonObject().apply { addProperty("VehicleName", "E 300") })
        // A random token mapped to EMAIL in the backend's token table; the same token goes into
        // the login response and the preferences.
        val token = UUID.randomUUID().toString().also { backend.tokens[it] = EMAIL }

        // What LoginActivity stores and hands over once the sign-in has succeeded
        val login = LoginResponse().apply {
            this.token = token
            email = EMAIL
            this.encryptedEmail = this@ProfileSettingsTest.encryptedEmail
            encryptedPassword = TextFormatter.encrypt(PASSWORD)
        }
        val preferences = ConsumerPreferences(context)
        preferences.setEmail(encryptedEmail)
        // Saved with true and read back with getToken(true) in the log-out test.
        preferences.saveToken(token, true)
        preferences.setUserId(account.userId)
        // Kilometres are stored first, so DistanceFragment opens with its km switch on.
        preferences.setDistanceSetting(Settings.DistanceFormat.KM.distance)
        val profile = ProfileResponse().apply {
            firstName = "Dana"; lastName = "Driver"; phone = "+15550100"; this.token = EMAIL
            distanceFormat = Settings.DistanceFormat.KM.distance; dateFormat = 1; timeFormat = 1
        }
        // The Room profile row under the encrypted email is what AccountFragment binds, and
        // openAccount waits for its first name.
        runBlocking { (context as MBCDApplication).dataStore!!.insertProfileData(profile, encryptedEmail) }

        val intent = Intent(context, MainActivity::class.java).putExtra(IntentKeys.loginResponseKey, login)
        // A crash on the main thread, also one inside a coroutine there, ends the app: it fails the test
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        // Waits for the dashboard inside openProfile before clicking its button.
        openProfile()
        shown<ProfileFragment>()
    }

    /** The dashboard's profile button, as the user opens the profile. */
    private fun openProfile() {
        idleUntil { activity.supportFragmentManager.findFragmentByTag("DashBoardFragment")?.view != null }
        activity.supportFragmentManager.findFragmentByTag("DashBoardFragment")!!.requireView().findViewById<View>(R.id.profile_btn).performClick()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Same polling as a plain idle, with a 15 s deadline; on timeout it returns and the caller's
     * check fails.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        idle()
    }

    private inline fun <reified T : Fragment> shown(): View {
        // Waits for the newest instance, since the back stack can hold several of one type, as
        // after a second openProfile.
        idleUntil { activity.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull()?.view != null }
        // The returned view belongs to the last added fragment of that type.
        return activity.supportFragmentManager.fragments.filterIsInstance<T>().last().requireView()
    }

    private fun View.row(id: Int): AccountView = findViewById(id)

    /** A tap on the row: AccountView hands its click listener to its inner box. */
    private fun AccountView.tap() {
        // A click on the AccountView itself would miss its listener; the idle runs the resulting
        // fragment transaction.
        findViewById<View>(R.id.account_cl).performClick()
        idle()
    }

    private fun clickDialogPositive(message: String) {
        // The dialog appears after a looper pass, so the match on its text is polled before the
        // positive button is clicked.
        idleUntil { shownDialog(message) != null }
        shownDialog(message)!!.findViewById<View>(R.id.tv_positive).performClick()
        idle()
    }

    /**
     * since skips dialogs shown before that count; lastOrNull picks the newest one still showing
     * whose title or message equals the text.
     */
    private fun shownDialog(message: String, since: Int = 0): Dialog? = ShadowDialog.getShownDialogs().drop(since).lastOrNull {
        it.isShowing && listOf(R.id.tv_title_dialog, R.id.tv_message)
            .any { id -> it.findViewById<TextView>(id)?.text?.toString() == message }
    }

    /**
     * Waits for the first non-null value; null is returned only after the idleUntil deadline.
     */
    private fun <T> LiveData<T>.current(): T? {
        var value: T? = null
        // Qualified name, as Observer is not imported in this file.
        val observer = androidx.lifecycle.Observer<T> { value = it }
        observeForever(observer)
        idleUntil { value != null }
        removeObserver(observer)
        return value
    }

    private val dataStore get() = (context as MBCDApplication).dataStore!!

    private fun storedProfile(): ProfileEntity? = dataStore.getProfileData(encryptedEmail).current()

    private fun storedVehicleId(): Int? =
        (context as MBCDApplication).dataStore!!.getSelectedVehicle(encryptedEmail).current()?.vehicleId

    private fun openAccount(): View {
        shown<ProfileFragment>().row(R.id.account).tap()
        val screen = shown<AccountFragment>()
        // the stored profile is bound once the screen is laid out
        idleUntil { screen.row(R.id.first_name).titleText == "Dana" }
        return screen
    }

    private fun openSettings(): View {
        shown<ProfileFragment>().row(R.id.settings).tap()
        return shown<SettingFragment>()
    }

    @Test
    fun logOutEndsTheSession() {
        // The rest of what a sign-in stores: refresh token, password, background flag and the Room login row.
        ConsumerPreferences(context).apply { setRefreshToken("refresh-1"); setPassword(TextFormatter.encrypt(PASSWORD)); setBackgroundEnabled(true) }
        // The token signIn saved, reused so the Room login row matches it.
        val token = ConsumerPreferences(context).getToken(true)
        runBlocking { dataStore.insertLoginData(LoginResponse().apply { this.token = token; email = EMAIL; encryptedEmail = this@ProfileSettingsTest.encryptedEmail }) }
        // Created before the log-out so its onStartCommand can be fed the intent the log-out
        // starts.
        val detection = Robolectric.buildService(DetectionActivitiesService::class.java).create().get()
        openAccount().findViewById<Button>(R.id.logout).performClick()
        clickDialogPositive(activity.getString(R.string.want_logout))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        val preferences = ConsumerPreferences(context)
        // Token and user id become empty strings.
        assertEquals("", preferences.getToken(true))
        assertEquals("", preferences.getUserId())
        // Passes only if both the refresh token and the password are null.
        assertNull(preferences.refreshToken ?: preferences.password)
        // The email stays and still decrypts to EMAIL.
        assertEquals(EMAIL, preferences.getDecryptedEmail())
        // Drains every queued service start; the sequence ends at the first null.
        val started = generateSequence { shadowOf(context).nextStartedService }.toList()
        assertTrue(started.any { it.action == "ACTION_STOP_SERVICE" })
        // single also fails if the log-out started ACTIVITY_LOG_OUT more than once; handling it
        // makes the service stop itself.
        detection.onStartCommand(started.single { it.action == "ACTIVITY_LOG_OUT" }, 0, 1)
        assertTrue(shadowOf(detection).isStoppedBySelf)
        BootCompleteReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        // After the log-out a boot broadcast starts no service.
        assertNull(shadowOf(context).nextStartedService)

        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("fcm-after-logout")
        val push = Intent(context, MainActivity::class.java).putExtra(IntentKeys.showNotificationKey, true)
        // The count of dialogs so far, so only one shown by the new activity is matched.
        val before = ShadowDialog.getShownDialogs().size
        val main = Robolectric.buildActivity(MainActivity::class.java, push).setup().get()
        idleUntil { shownDialog(main.getString(R.string.invalid_token), before) != null }
        assertNotNull(shownDialog(main.getString(R.string.invalid_token), before))
        // Starts non-null, so the wait cannot pass before the LiveData has emitted null for the
        // login row.
        var row: LoginEntity? = LoginEntity()
        dataStore.loginData.observeForever { row = it }
        idleUntil { row == null }
        assertNull(row)
        // The account's FCM token is empty, so the token given after the log-out did not reach it.
        assertEquals("", account.fcmToken)
    }

    @Test
    fun deleteAccountRemovesItFromTheBackend() {
        openAccount().findViewById<Button>(R.id.delete_account).performClick()
        clickDialogPositive(activity.getString(R.string.delete_account_message))
        // The next activity is started only after the backend call returns, so its start is
        // awaited before checking the account map.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertNull(backend.accounts[EMAIL])
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun newNameAndPhoneNumberAreSavedAndComeBack() {
        openAccount().row(R.id.personal_info).tap()
        val form = shown<PersonalInfoFragment>()
        form.findViewById<EditText>(R.id.first_name_et).setText("Dina")
        // Saved as typed, without the "+" prefix the account started with.
        form.findViewById<EditText>(R.id.phone_number_et).setText("5550199")
        assertTrue(form.findViewById<Button>(R.id.save_btn).isEnabled)
        form.findViewById<Button>(R.id.save_btn).performClick()
        // Both sides are awaited: the backend account and the Room profile row.
        idleUntil { account.phone == "5550199" && storedProfile()?.phone == "5550199" }
        assertEquals("5550199", account.phone)
        assertEquals("Dina", account.firstName)
        assertEquals("5550199", storedProfile()?.phone)
        // "Saved", over the form
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The form stays on screen after the save.
        assertTrue(form.isShown)
    }

    @Test
    fun personalInfoFormKeepsTheProfileWhenItsStateIsParceled() {
        openAccount().row(R.id.personal_info).tap()
        shown<PersonalInfoFragment>()
        val form = activity.supportFragmentManager.fragments.filterIsInstance<PersonalInfoFragment>().last()
        // What the system does with a screen's arguments when the app goes to the background
        val parcel = Parcel.obtain()
        // Writes the arguments to a Parcel and reads them back from position 0.
        form.requireArguments().writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The class loader lets the Bundle find ProfileResponse when it unparcels the "response"
        // entry.
        val restored = Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = ProfileResponse::class.java.classLoader }
            .getParcelable<ProfileResponse>("response")!!
        parcel.recycle()
        // Compares the two profiles as JSON of toRequestClear.
        assertEquals(Gson().toJson(form.profileResponse!!.toRequestClear()), Gson().toJson(restored.toRequestClear()))
    }

    @Test
    fun emptyNameIsRefusedByThePersonalInfoForm() {
        openAccount().row(R.id.personal_info).tap()
        val form = shown<PersonalInfoFragment>()
        form.findViewById<EditText>(R.id.first_name_et).setText("")
        // An empty first name disables the save button at once, without a looper pass.
        assertFalse(form.findViewById<Button>(R.id.save_btn).isEnabled)
        // Typing in another field leaves it refused while the name is empty.
        form.findViewById<EditText>(R.id.surname_et).setText("Drivers")
        assertFalse(form.findViewById<Button>(R.id.save_btn).isEnabled)
    }

    @Test
    fun contactPreferenceReachesTheBackend() {
        openAccount().row(R.id.contact_preferences).tap()
        val screen = shown<ContactPreferences>()
        val settle = System.currentTimeMillis() + 500
        // Idles for half a second so the screen's load is bound before the switch is flipped.
        idleUntil { System.currentTimeMillis() > settle }
        screen.row(R.id.orderUpdateRow).getSwitch()!!.isChecked = true
        // The switch change reaches the backend asynchronously; AllowContactSMS appears there only
        // after the request.
        idleUntil { account.profile.has("AllowContactSMS") }
        assertTrue(account.profile.get("AllowContactSMS").asBoolean)
    }

    @Test
    fun passwordManagementChangesThePassword() {
        openAccount().row(R.id.password_management).tap()
        shown<PasswordManagementFragment>().row(R.id.change_password_row).tap()
        val form = shown<ChangePasswordFragment>()
        form.findViewById<EditText>(R.id.current_password_et).setText(PASSWORD)
        form.findViewById<EditText>(R.id.new_password_et).setText(NEW_PASSWORD)
        form.findViewById<EditText>(R.id.re_new_password_et).setText(NEW_PASSWORD)
        form.findViewById<Button>(R.id.change_password_btn).performClick()
        // The form holds the current password and the new one typed twice; the check is on the
        // backend account's password.
        idleUntil { account.password == NEW_PASSWORD }
        assertEquals(NEW_PASSWORD, account.password)
    }

    @Test
    fun languageIsSavedAndComesBack() {
        openSettings().row(R.id.language).tap()
        val list = shown<LanguageFragment>().findViewById<RecyclerView>(R.id.language_list)
        // The list must hold a second item before it is laid out and clicked.
        idleUntil { (list.adapter?.itemCount ?: 0) > 1 }
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.rl_item_view).performClick()
        // The int helper from stubs.server reads LanguageId; the check waits for 24, which the
        // preferences must then also hold.
        idleUntil { account.profile.int("LanguageId") == 24 }
        assertEquals(24, account.profile.get("LanguageId").asInt)
        assertEquals(24, ConsumerPreferences(context).getLanguage())
    }

    @Test
    fun distanceUnitIsSavedAndComesBack() {
        openSettings().row(R.id.distanceUnit).tap()
        val screen = shown<DistanceFragment>()
        // Starts from the kilometres stored in signIn, so the km switch is awaited as on.
        idleUntil { screen.row(R.id.km_view).getSwitch()!!.isChecked }
        screen.row(R.id.miles_view).getSwitch()!!.isChecked = true
        val miles = Settings.DistanceFormat.Miles.distance
        // The preference is awaited, then the backend profile is checked for the same miles value.
        idleUntil { ConsumerPreferences(context).getDistanceSetting() == miles }
        assertEquals(miles, account.profile.get("DistanceFormat").asInt)
        assertEquals(miles, ConsumerPreferences(context).getDistanceSetting())
    }

    @Test
    fun dateFormatReachesTheBackendAfterAccountWasOpened() {
        openAccount()
        // Opening and leaving the account screen comes first; the date change must still reach the
        // backend afterwards.
        activity.onBackPressed()
        openSettings().row(R.id.dateTime).tap()
        val screen = shown<DateTimeFragment>()
        // dmy is awaited as the starting choice before ymd is switched on.
        idleUntil { screen.row(R.id.dmy).getSwitch()!!.isChecked }
        screen.row(R.id.ymd).getSwitch()!!.isChecked = true
        val ymd = Settings.DateFormat.YMD.date
        idleUntil { account.profile.has("DateFormat") && account.profile.get("DateFormat").asInt == ymd }
        assertEquals(ymd, account.profile.get("DateFormat").asInt)
    }

    @Test
    fun defaultVehicleSwitchIsStored() {
        // Takes the first two vehicle ids; fewer than two would throw.
        val (first, second) = activity.vehicles!!.map { it.consumerVehicleId }
        // The first vehicle is selected and stored first, so the switch below is a real change.
        activity.selectVehicle(first, null)
        idleUntil { storedVehicleId() == first }
        openSettings().row(R.id.vehicles).tap()
        val list = shown<DefaultVehicleFragment>().findViewById<RecyclerView>(R.id.rv_vehicles)
        idleUntil { list.adapter?.itemCount == 2 }
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // Switching on the second row must update both the Room row and the activity's selected
        // vehicle.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<AccountView>(R.id.vehicle_account_view).getSwitch()!!.isChecked = true
        idleUntil { storedVehicleId() == second }
        assertEquals(second, storedVehicleId())
        assertEquals(second, activity.selectedVehicle?.vehicleId)
    }

    @Test
    fun privacySwitchIsKept() {
        openSettings().row(R.id.privacy).tap()
        shown<PrivacyFragment>().row(R.id.switchPrivacy).getSwitch()!!.isChecked = true
        // Read right after the switch without waiting, so the preference is written within the
        // switch change.
        assertTrue(ConsumerPreferences(context).isPrivacyOption())
    }

    @Test
    fun aFlaggedAccountSeesTheDiagnosticLogRow() {
        // An account without the diagnostics flag gets the contact row hidden.
        assertEquals(View.GONE, shown<ProfileFragment>().row(R.id.contact).visibility)
        account.diagnosticsDebug = true
        // The next start validates the token again and takes the account's flag
        activity = Robolectric.buildActivity(MainActivity::class.java, activity.intent).setup().get()
        // Waits for the log flag the new start takes from the account.
        idleUntil { ConsumerPreferences(context).isLogEnabled() }
        openProfile()
        assertEquals(View.VISIBLE, shown<ProfileFragment>().row(R.id.contact).visibility)
    }

    @Test
    fun dealerContactIsShown() {
        shown<ProfileFragment>().row(R.id.dealers).tap()
        val screen = shown<DealerFragment>()
        // The contact name arrives after the screen opens, so it is polled.
        idleUntil { screen.row(R.id.contact_name_view).titleText == "Octo Motors" }
        assertEquals("Octo Motors", screen.row(R.id.contact_name_view).titleText)
    }

    @Test
    fun customerSupportHandsTheNumberToTheDialer() {
        // CALL_PHONE is granted first; the call button still leads to a dial intent.
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE)
        shown<ProfileFragment>().row(R.id.helpcenter).tap()
        shown<HelpCenterFragment>().row(R.id.help_center_item).tap()
        shown<ContactUsFragment>().row(R.id.first_item).tap()
        val support = shown<CustomerSupportFragment>()
        val number = activity.getString(R.string.contact_phone_1)
        assertEquals(number, support.findViewById<TextView>(R.id.phone_number_text).text.toString())
        support.findViewById<View>(R.id.call_button).performClick()
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dialer receives the displayed number as a tel: URI.
        assertEquals("tel:$number", dial.data.toString())
    }

    @Test
    fun contactFormShowsTheThankYouPanel() {
        // Built on its own; submitting hides the form and shows the thank-you title.
        val form = Robolectric.buildActivity(ContactUsActivity::class.java).setup().get()
        form.findViewById<Button>(R.id.bt_submit).performClick()
        assertEquals(View.GONE, form.findViewById<View>(R.id.rl_contact_form).visibility)
        assertEquals(form.getString(R.string.thank_you), form.findViewById<TextView>(R.id.tv_process_title).text.toString())
    }

    @Test
    fun legalNotesLicenceIsAPdf() {
        // Reads only the first five bytes of the raw resource, which must be the PDF file
        // signature.
        val header = context.resources.openRawResource(R.raw.license).use { it.readNBytes(5) }
        assertEquals("%PDF-", String(header))
    }

    companion object {
        private const val EMAIL = "dana.driver@example.com"
        private const val PASSWORD = "Secret-123"
        private const val NEW_PASSWORD = "NewPass1!"
    }
}
