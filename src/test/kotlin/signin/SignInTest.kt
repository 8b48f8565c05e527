/*
 * Drives LoginActivity and the screens it opens under Robolectric. Each test seeds a
 * BackendStandIn account through account(), taps real views, and then reads the backend's
 * accounts, outbox or calls to check the outcome. Queued main-looper work runs only when the test
 * idles the looper, so each step that posts work is followed by idleUntil. idleUntil pumps the
 * looper until a view, dialog or started activity appears, or gives up after fifteen seconds.
 * Fragments are found by their simple class name as tag. A follow-up activity is checked through
 * the Intent that was started, or built from that Intent when the test goes on inside it.
 */
package signin

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import app.datetime.ConsumerPreferences
import app.datetime.IntentKeys
import app.datetime.TextFormatter
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.core.location_service.BootCompleteReceiver
import com.octo.mbcd.consumer.ui.activity.LoginActivity
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.activity.PermissionActivity
import com.octo.mbcd.consumer.ui.fragment.DealerCodeFragment
import com.octo.mbcd.consumer.ui.fragment.ForgotPasswordFragment
import com.octo.mbcd.consumer.ui.fragment.LoginFragment
import com.octo.mbcd.consumer.ui.fragment.SignUpFragment
import com.octo.mbcd.consumer.ui.fragment.SuccessFragment
import com.octo.mbcd.consumer.ui.fragment.profile.AccountFragment
import com.octo.mbcd.consumer.ui.fragment.profile.ChangePasswordLoginFragment
import com.octo.mbcd.consumer.ui.fragment.profile.InputPhoneNumberLoginFragment
import com.octo.mbcd.consumer.ui.fragment.profile.PasswordManagementFragment
import com.octo.mbcd.consumer.ui.fragment.profile.ProfileFragment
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowBuild
import stubs.keystore.AndroidKeyStoreStandIn
import java.time.Duration
import stubs.server.BackendStandIn
import testsupport.StandIns

/**
 * The account jobs of LoginActivity against the backend and identity stand-ins: onboarding,
 * password sign-in up to the terms and MainActivity, wrong password, empty e-mail, forced password
 * change, account activation, the phone step, registration and the forgotten password.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    /**
     * Fetched from StandIns in setUp. Tests add, overwrite or remove entries in its accounts and
     * outbox maps, and remove the entry they will assert on before acting, so a leftover entry
     * cannot satisfy an assertion.
     */
    private lateinit var backend: BackendStandIn
    /**
     * A getter, read anew on each use, so it returns the application of the test that is running.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // A device with release keys: the root check passes, as on a user's phone.
        ShadowBuild.setTags("release-keys")
        backend = StandIns.backend
        // Runs before the encrypted e-mail is stored below and before any activity of a test is
        // built.
        AndroidKeyStoreStandIn.install()
        // The device remembers the e-mail of its last session, as after a sign-out.
        ConsumerPreferences(context).setEmail(TextFormatter.encrypt(EMAIL))
    }

    /**
     * Creates the account under EMAIL with PASSWORD and stores it in backend.accounts, replacing
     * any earlier entry under that key. The defaults give an activated account with a phone number
     * and no forced change. Each test flips one default, e.g. phone = "" for the phone step or
     * activated = false for the activation alert.
     */
    private fun account(phone: String = PHONE, mustChange: Boolean = false, activated: Boolean = true) =
        BackendStandIn.Account(EMAIL, "Dana", "Driver").also {
            it.password = PASSWORD
            it.mustChangePassword = mustChange
            it.activated = activated
            it.phone = phone
            backend.accounts[EMAIL] = it
        }

    /**
     * Each round advances the main looper's clock by 20 ms and sleeps 10 ms of real time, so
     * delayed posts and background work can both finish. After 15 000 ms of wall time it stops
     * silently, so a condition that never holds shows up as the assertion or the !! after the
     * call. The last idle runs what the final round posted.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setup() takes the activity through create, start and resume. The idle then drains its first
     * posted work before the test reads any view.
     */
    private fun start(): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Only finds fragments added with T's simple class name as tag. No match or a fragment of
     * another type gives null.
     */
    private inline fun <reified T : Fragment> FragmentActivity.fragment(): T? =
        supportFragmentManager.findFragmentByTag(T::class.java.simpleName) as? T

    /**
     * Taps the onboarding screen's loginButton and waits for LoginFragment's view. If the form
     * never opens, the !! fails with a NullPointerException.
     */
    private fun openLoginForm(activity: LoginActivity): View {
        activity.findViewById<Button>(R.id.loginButton).performClick()
        idleUntil { activity.fragment<LoginFragment>()?.view != null }
        return activity.fragment<LoginFragment>()!!.requireView()
    }

    /**
     * The activity and the form both have a view with id loginButton, so the submit button is
     * looked up inside the form view. The helper does not wait for the result: each caller waits
     * for its own outcome (a started activity, a dialog or an error text).
     */
    private fun signIn(activity: LoginActivity, email: String, password: String): View {
        val form = openLoginForm(activity)
        form.findViewById<EditText>(R.id.emailEditText).setText(email)
        form.findViewById<EditText>(R.id.passwordEditText).setText(password)
        form.findViewById<Button>(R.id.loginButton).performClick()
        return form
    }

    /** A tap on the row [id] of the screen [T]: AccountView hands its click listener to its inner box. */
    private inline fun <reified T : Fragment> FragmentActivity.tapRow(id: Int) {
        idleUntil { fragment<T>()?.view != null }
        fragment<T>()!!.requireView().findViewById<View>(id).findViewById<View>(R.id.account_cl).performClick()
        // Drains the looper so the next screen's transaction is done before a following tapRow
        // looks for its fragment.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The prompt's success, delivered through the prompt's own callback: Robolectric scans no finger. */
    private fun fingerAccepted(activity: FragmentActivity) {
        // The androidx prompt keeps this view model in the activity's ViewModelStore, so this
        // reaches the prompt that the screen under test just showed.
        val prompt = ViewModelProvider(activity)[BiometricViewModel::class.java]
        // Calls a non-public, no-argument getter of the view model by reflection. If the library
        // has no method of that name, this throws NoSuchMethodException.
        fun call(name: String) = BiometricViewModel::class.java.getDeclaredMethod(name).apply { isAccessible = true }.invoke(prompt)
        // The AuthenticationResult constructor is not public, so it is built by reflection. It
        // gets the prompt's own CryptoObject, which may be null when the screen asked for none,
        // and the biometric result type.
        val result = BiometricPrompt.AuthenticationResult::class.java
            .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.java).apply { isAccessible = true }
            .newInstance(call("getCryptoObject"), BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        (call("getClientCallback") as BiometricPrompt.AuthenticationCallback).onAuthenticationSucceeded(result)
        // Runs the work the screen posts from onAuthenticationSucceeded before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The showing dialog whose message is [message]. */
    private fun dialogWith(message: String): Dialog? {
        // Returns null if no matching dialog shows within the idleUntil limit. Callers apply !! or
        // assertNotNull to the result.
        idleUntil { shownDialog(message) != null }
        return shownDialog(message)
    }

    /**
     * Among all dialogs shown during the test, takes the most recent one that is still showing and
     * whose tv_message matches. Dialogs without a tv_message view are skipped.
     */
    private fun shownDialog(message: String): Dialog? = ShadowDialog.getShownDialogs().lastOrNull {
        it.isShowing && it.findViewById<TextView>(R.id.tv_message)?.text?.toString() == message
    }

    /**
     * Waits with peek, then takes the Intent off the shadow's queue, so a second call returns the
     * next started activity. Returns null after the timeout.
     */
    private fun nextActivity(activity: android.app.Activity): Intent? {
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun onboardingShowsThreePagesAndTheChoice() {
        val activity = start()
        // The onboarding pager must have exactly three pages. The content layout is visible and
        // the coordinatorLayout hidden on a fresh start.
        assertEquals(3, activity.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rlContent).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.coordinatorLayout).visibility)
    }

    @Test
    fun registeredAccountSignsInAcceptsTheTermsAndReachesMain() {
        account()
        val activity = start()
        signIn(activity, EMAIL, PASSWORD)

        // The sign-in must start PermissionActivity, not MainActivity, because the terms come
        // first.
        val terms = nextActivity(activity)!!
        assertEquals(PermissionActivity::class.java.name, terms.component?.className)

        // Built from the Intent that the sign-in started, so PermissionActivity gets the extras
        // the login flow put in it.
        val permission = Robolectric.buildActivity(PermissionActivity::class.java, terms).setup().get()
        // Waits for the terms text so the screen has its content before the box is ticked and
        // accepted.
        idleUntil { permission.findViewById<TextView>(R.id.tv_terms).text.isNotEmpty() }
        permission.findViewById<CheckBox>(R.id.cb_accept_terms).isChecked = true
        permission.findViewById<Button>(R.id.bt_accept).performClick()

        val main = nextActivity(permission)!!
        assertEquals(MainActivity::class.java.name, main.component?.className)
        // Accepting must record at least one entry in the account's terms on the backend.
        assertTrue(backend.accounts[EMAIL]!!.terms.size() > 0)
    }

    @Test
    fun fingerprintTurnedOnInPasswordManagementSignsInAfterLogOut() {
        account()
        // StandIns.signIn yields the login response that MainActivity reads from its Intent, so
        // the test starts signed in without going through LoginActivity.
        val login = StandIns.signIn(EMAIL)
        // Stored encrypted, like the e-mail in setUp, before fingerprint sign-in is turned on.
        ConsumerPreferences(context).setPassword(TextFormatter.encrypt(PASSWORD))
        val intent = Intent(context, MainActivity::class.java).putExtra(IntentKeys.loginResponseKey, login)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The fingerprint row is reached through the dashboard's profile button, then Account,
        // then Password management, each screen opened by tapRow.
        main.supportFragmentManager.findFragmentByTag("DashBoardFragment")!!.requireView().findViewById<View>(R.id.profile_btn).performClick()
        main.tapRow<ProfileFragment>(R.id.account)
        main.tapRow<AccountFragment>(R.id.password_management)
        main.tapRow<PasswordManagementFragment>(R.id.fingerprint_row)
        // Completes the prompt that the fingerprint row opened, which turns fingerprint sign-in
        // on.
        fingerAccepted(main)

        main.logout()
        // Takes every Intent the logout started and keeps the last one; generateSequence stops at
        // the first null. That last Intent builds the new LoginActivity.
        val out = generateSequence { shadowOf(main).nextStartedActivity }.last()
        val activity = Robolectric.buildActivity(LoginActivity::class.java, out).setup().get()
        val form = openLoginForm(activity)
        val fingerprint = form.findViewById<View>(R.id.fingerprintContainer)
        // The fingerprint container may appear after the form, so the test waits for it before
        // checking the remembered account.
        idleUntil { fingerprint.visibility == View.VISIBLE }
        assertEquals(EMAIL, activity.fragment<LoginFragment>()!!.biometricAccount?.email)
        assertEquals(View.VISIBLE, fingerprint.visibility)
        form.findViewById<View>(R.id.ivFingerprintButton).performClick()
        // A second accepted prompt, this time on LoginActivity, must sign in without a password
        // and lead to PermissionActivity.
        fingerAccepted(activity)
        assertEquals(PermissionActivity::class.java.name, nextActivity(activity)?.component?.className)
        // Empties the queue of started services, so the check below sees only the service started
        // by the receiver.
        generateSequence { shadowOf(context).nextStartedService }.toList()
        // The broadcast is delivered straight to the receiver. After this sign-in it must start a
        // service with the action ACTION_START.
        BootCompleteReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals("ACTION_START", shadowOf(context).nextStartedService?.action)
    }

    @Test
    fun wrongPasswordShowsTheError() {
        account()
        val activity = start()
        val form = signIn(activity, EMAIL, "Wrong-123")
        val error = form.findViewById<TextView>(R.id.tvErrorMessage)
        // The error arrives after the backend answers, so the test waits for non-empty text.
        idleUntil { error.text.isNotEmpty() }
        assertEquals(activity.getString(R.string.invalid_pass_or_email), error.text.toString())
        // After a refused sign-in the button is enabled again, so the user can retry.
        assertTrue(form.findViewById<Button>(R.id.loginButton).isEnabled)
    }

    @Test
    fun emptyEmailIsRefusedByTheForm() {
        account()
        val activity = start()
        val form = openLoginForm(activity)
        // Counts the backend calls made so far, so that only calls after this point are checked.
        val calls = backend.calls.size
        form.findViewById<EditText>(R.id.emailEditText).setText("")
        form.findViewById<EditText>(R.id.passwordEditText).setText(PASSWORD)
        assertFalse(form.findViewById<Button>(R.id.loginButton).isEnabled)
        // The click is made anyway, so the test also covers a direct click on the refused form.
        form.findViewById<Button>(R.id.loginButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // No call made after the count may contain identity in its path.
        assertTrue(backend.calls.drop(calls).none { it.contains("identity") })
    }

    @Test
    fun temporaryPasswordIsChangedAtSignIn() {
        account(mustChange = true)
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        signIn(controller.get(), EMAIL, PASSWORD)
        // Confirms the temporary-password dialog with its positive button, which opens the
        // change-password screen.
        dialogWith(controller.get().getString(R.string.temporary_password_alert))!!.findViewById<View>(R.id.tv_positive).performClick()
        idleUntil { controller.get().fragment<ChangePasswordLoginFragment>()?.view != null }

        // The screen is rebuilt, as after a rotation, and the password is changed from there
        val activity = controller.recreate().get()
        idleUntil { activity.fragment<ChangePasswordLoginFragment>()?.view != null }
        val form = activity.fragment<ChangePasswordLoginFragment>()!!.requireView()
        form.findViewById<EditText>(R.id.et_password).setText(NEW_PASSWORD)
        form.findViewById<EditText>(R.id.et_re_password).setText(NEW_PASSWORD)
        // NEW_PASSWORD typed twice must pass the form's checks, or the submit button stays
        // disabled.
        assertTrue(form.findViewById<Button>(R.id.submitButton).isEnabled)
        form.findViewById<Button>(R.id.submitButton).performClick()

        val next = nextActivity(activity)!!
        assertEquals(PermissionActivity::class.java.name, next.component?.className)
        // The backend must now hold the new password, and the flow goes on to the terms.
        assertEquals(NEW_PASSWORD, backend.accounts[EMAIL]!!.password)
    }

    @Test
    fun accountNotActivatedIsReported() {
        account(activated = false)
        val activity = start()
        signIn(activity, EMAIL, PASSWORD)
        assertNotNull(dialogWith(activity.getString(R.string.account_not_activated_alert)))
    }

    @Test
    fun phoneNumberIsAskedAtFirstSignIn() {
        account(phone = "")
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        signIn(controller.get(), EMAIL, PASSWORD)
        // An account without a phone number must be sent to the phone screen after the sign-in.
        idleUntil { controller.get().fragment<InputPhoneNumberLoginFragment>()?.view != null }

        // The screen is rebuilt, as after a rotation, and the number is sent from there
        val activity = controller.recreate().get()
        idleUntil { activity.fragment<InputPhoneNumberLoginFragment>()?.view != null }
        val form = activity.fragment<InputPhoneNumberLoginFragment>()!!.requireView()
        form.findViewById<EditText>(R.id.et_phone_number).setText("5550100")
        form.findViewById<Button>(R.id.continue_button).performClick()

        val next = nextActivity(activity)!!
        assertEquals(PermissionActivity::class.java.name, next.component?.className)
        val phone = backend.accounts[EMAIL]!!.phone
        // The stored number must start with + and end with the typed digits, so a prefix is added;
        // the test does not fix which one. The message argument shows the actual value on failure.
        assertTrue(phone, phone.startsWith("+") && phone.endsWith("5550100"))
    }

    @Test
    fun phoneNumberFormWithoutATokenLeavesNoLoaderOpen() {
        val activity = start()
        // Opens the phone screen with an empty token, without any sign-in before it.
        activity.openPhoneNumberInput(EMAIL, "")
        idleUntil { activity.fragment<InputPhoneNumberLoginFragment>()?.view != null }
        val form = activity.fragment<InputPhoneNumberLoginFragment>()!!.requireView()
        form.findViewById<EditText>(R.id.et_phone_number).setText("5550100")
        form.findViewById<Button>(R.id.continue_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After the submit is handled, no dialog may still be showing, so any loader opened for
        // the submit must have been closed.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun registrationCreatesTheAccount() {
        // Removes NEW_EMAIL first, so an account left from an earlier test cannot make the
        // assertions pass.
        backend.accounts.remove(NEW_EMAIL)
        val activity = start()
        activity.findViewById<Button>(R.id.signUpButton).performClick()
        idleUntil { activity.fragment<DealerCodeFragment>()?.view != null }
        // Skips the dealer code step, which leads to the sign-up form.
        activity.fragment<DealerCodeFragment>()!!.requireView().findViewById<Button>(R.id.btn_skip).performClick()

        idleUntil { activity.fragment<SignUpFragment>()?.view != null }
        val form = activity.fragment<SignUpFragment>()!!.requireView()
        form.findViewById<EditText>(R.id.et_first_name).setText("Robin")
        form.findViewById<EditText>(R.id.et_last_name).setText("Roe")
        // The same btn_next first moves from the name step to the e-mail step, then submits. All
        // these fields live in the one SignUpFragment view.
        form.findViewById<Button>(R.id.btn_next).performClick()
        form.findViewById<EditText>(R.id.et_email).setText(NEW_EMAIL)
        form.findViewById<Button>(R.id.btn_next).performClick()

        idleUntil { activity.fragment<SuccessFragment>()?.view != null }
        val success = activity.fragment<SuccessFragment>()!!.requireView()
        assertEquals(activity.getString(R.string.check_inbox), success.findViewById<TextView>(R.id.tv_process_title).text.toString())
        assertEquals("Robin", backend.accounts[NEW_EMAIL]!!.firstName)
        // An outbox entry under the new address shows that the backend sent a mail to it.
        assertNotNull(backend.outbox[NEW_EMAIL])
    }

    @Test
    fun forgottenPasswordSendsTheResetMail() {
        account()
        // Cleared, so the outbox check below passes only on a mail sent during this test.
        backend.outbox.remove(EMAIL)
        val activity = start()
        val login = openLoginForm(activity)
        // The form's helpTextView opens the forgotten-password screen.
        login.findViewById<TextView>(R.id.helpTextView).performClick()

        idleUntil { activity.fragment<ForgotPasswordFragment>()?.view != null }
        val form = activity.fragment<ForgotPasswordFragment>()!!.requireView()
        form.findViewById<EditText>(R.id.et_email).setText(EMAIL)
        form.findViewById<Button>(R.id.btn_send).performClick()

        idleUntil { activity.fragment<SuccessFragment>()?.view != null }
        val success = activity.fragment<SuccessFragment>()!!.requireView()
        // The success description must end with the address the reset mail went to.
        assertTrue(success.findViewById<TextView>(R.id.tv_process_description).text.toString().endsWith(EMAIL))
        assertNotNull(backend.outbox[EMAIL])
    }

    /**
     * Shared test values. NEW_PASSWORD must satisfy the change form, and PHONE is the number
     * account() gives by default.
     */
    companion object {
        private const val EMAIL = "dana.driver@example.com"
        private const val NEW_EMAIL = "robin.roe@example.com"
        private const val PASSWORD = "Secret-123"
        private const val NEW_PASSWORD = "NewPass1!"
        private const val PHONE = "+15550100"
    }
}
