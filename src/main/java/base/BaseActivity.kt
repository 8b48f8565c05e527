package base

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.ble.Logger
import app.datetime.ConfirmDialog
import app.datetime.ConsumerPreferences
import app.datetime.ErrorHelper
import app.roomdb.RoomDataBaseImplementation
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.core.MBCDApplication
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import com.octo.mbcd.consumer.core.location_service.DetectionActivitiesService
import com.octo.mbcd.consumer.ui.activity.LoginActivity
import viewmodel.ErrorListener

/**
 * Shared base for the app's activities: fragment transactions in a container (tagged and named
 * by the fragment's class), the loading dialog, error dialogs, logout, and access to the
 * application's preferences and database.
 */
abstract class BaseActivity : AppCompatActivity(), ErrorListener, View.OnClickListener {

    /**
     * The dialog hideProgress dismisses; showDialog replaces it and getProgressDialog builds it
     * once.
     */
    var loadingDialog: ConfirmDialog? = null

    /**
     * Throws ClassCastException unless the app's Application is an MBCDApplication.
     */
    val applicationInstance: MBCDApplication
        get() = application as MBCDApplication

    // The application creates one preferences object and one database wrapper for the process.
    val preferences: ConsumerPreferences
        get() = applicationInstance.settingsManager!!

    /**
     * Same object as preferences. The JVM name is needed because the default getter name would
     * clash with getConsumerPreferences() below.
     */
    val consumerPreferences: ConsumerPreferences
        @JvmName("consumerPreferences") get() = preferences

    /**
     * Throws NullPointerException while the application's dataStore is null.
     */
    val roomDatabase: RoomDataBaseImplementation
        get() = applicationInstance.dataStore!!

    val roomDataBase: RoomDataBaseImplementation
        get() = roomDatabase

    fun getConsumerPreferences(): ConsumerPreferences = preferences

    fun getAppDatabase(): RoomDataBaseImplementation = roomDatabase

    /**
     * Never null: roomDatabase throws rather than return null.
     */
    fun getComponent(): RoomDataBaseImplementation? = roomDatabase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the subclass's own onCreate body, so overrides of isBottomNavigationEnabled
        // must not rely on state set there.
        setNavBarVisible(isBottomNavigationEnabled())
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after the subclass has set its content view; other activities set it themselves.
        if (showsBackButton()) findViewById<View>(R.id.iv_back)?.visibility = View.VISIBLE
    }

    /**
     * True shows the header's back button.
     */
    open fun showsBackButton(): Boolean = false

    /**
     * Whether the system navigation bar is shown while this activity is in front.
     */
    open fun isBottomNavEnabled(): Boolean = true

    /**
     * This is the one onCreate reads; overriding either works.
     */
    open fun isBottomNavigationEnabled(): Boolean = isBottomNavEnabled()

    /**
     * Shows or hides the system navigation bar, after delayMillis when it is above 0.
     */
    fun setNavBarVisible(visible: Boolean, delayMillis: Long = 0L) {
        val apply = Runnable {
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            if (visible) controller.show(WindowInsetsCompat.Type.navigationBars())
            else {
                // A swipe shows the hidden bar for a while; it then hides again by itself.
                controller.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                controller.hide(WindowInsetsCompat.Type.navigationBars())
            }
        }
        // A delayed run goes to the main thread; 0 or less runs at once on the caller's thread.
        if (delayMillis > 0) Handler(Looper.getMainLooper()).postDelayed(apply, delayMillis)
        else apply.run()
    }

    /**
     * Called by the application each time this activity is resumed.
     */
    fun handleResume() {
        onRefreshDashboard()
    }

    /**
     * Hook for activities that show the dashboard; the others have nothing to refresh.
     */
    open fun onRefreshDashboard() {}

    /**
     * The header's back button goes back.
     */
    override fun onClick(view: View?) {
        // Other clicks are ignored here; overrides should call super to keep the back button
        // working.
        if (view?.id == R.id.iv_back) goBack()
    }

    fun trackScreen(screenName: String) {
        Logger.log("Screen: $screenName")
    }

    /**
     * Fragments
     */
    fun addFragment(
        containerId: Int,
        fragment: Fragment,
        isLoginScenario: Boolean = false,
        doesNotHaveBackStack: Boolean = false
    ) {
        // The class's simple name is the tag, so removeFragment and popBackStackTo(name) find it
        // by that name; two fragments of one class share a tag.
        val tag = fragment.javaClass.simpleName
        val transaction = supportFragmentManager.beginTransaction().add(containerId, fragment, tag)
        // true keeps the transaction on the back stack; it is named by the fragment's class
        // unless doesNotHaveBackStack is set.
        if (isLoginScenario) transaction.addToBackStack(if (doesNotHaveBackStack) null else tag)
        // commit throws IllegalStateException once the activity's state has been saved.
        transaction.commit()
    }

    fun replaceFragment(containerId: Int, fragment: Fragment, isLoginScenario: Boolean = false) {
        val tag = fragment.javaClass.simpleName
        val transaction = supportFragmentManager.beginTransaction().replace(containerId, fragment, tag)
        // Only with isLoginScenario can back undo this replace.
        if (isLoginScenario) transaction.addToBackStack(tag)
        transaction.commit()
    }

    fun showFragment(containerId: Int, fragment: Fragment, addToBackStack: Boolean = false) {
        // addToBackStack is passed on as isLoginScenario.
        replaceFragment(containerId, fragment, addToBackStack)
    }

    fun removeFragment(tag: String) {
        // Nothing happens when no fragment has this tag.
        supportFragmentManager.findFragmentByTag(tag)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    /**
     * Defaults to keeping the replace on the back stack, unlike replaceFragment.
     */
    fun replaceFragmentWithBackStack(containerId: Int, fragment: Fragment, addToBackStack: Boolean = true) {
        replaceFragment(containerId, fragment, addToBackStack)
    }

    /**
     * Pops every back stack entry above index, leaving the entry at index in place.
     */
    fun popBackStackTo(index: Int) {
        // An index out of range does nothing. E.g. with 4 entries, index 1 pops entries 3 and 2
        // and keeps entry 1.
        if (index >= 0 && index < supportFragmentManager.backStackEntryCount) {
            supportFragmentManager.popBackStack(supportFragmentManager.getBackStackEntryAt(index).id, 0)
        }
    }

    /**
     * Pops back to the entry named name, leaving it in place.
     */
    fun popBackStackTo(name: String) {
        // Nothing is popped when no entry has this name. Like every pop here it is queued, not
        // done before this returns.
        supportFragmentManager.popBackStack(name, 0)
    }

    fun clearBackStack() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            // Popping inclusively from the first entry empties the stack; the pop is queued.
            supportFragmentManager.popBackStack(
                supportFragmentManager.getBackStackEntryAt(0).id,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }
    }

    fun goBack() {
        // Goes through onBackPressed so subclass overrides still decide.
        onBackPressed()
    }

    /**
     * Loading dialog
     */
    fun showDialog(dialog: ConfirmDialog) {
        // The new dialog becomes the one hideProgress dismisses; any earlier one is not dismissed
        // here.
        loadingDialog = dialog
        dialog.show()
    }

    fun getProgressDialog(): ConfirmDialog? {
        // Built once and then reused until showDialog replaces it; this does not show it.
        if (loadingDialog == null) {
            loadingDialog = ConfirmDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.loading))
                .setMessage(getString(R.string.please_wailt))
                .build()
        }
        return loadingDialog
    }

    fun hideProgress() {
        loadingDialog?.dismiss()
    }

    /**
     * Errors
     */
    open fun showError(message: String) {
        // Ends any loading dialog before the error appears.
        hideProgress()
        ConfirmDialog.Builder(this)
            .setTitle(getString(R.string.error))
            .setMessage(message)
            .setNegativeButton(getString(R.string.close), object : ConfirmDialog.NegativeListener {})
            .build().show()
    }

    /**
     * An unauthorized error ends the session once the user closes the dialog.
     */
    override fun onError(throwable: Throwable) {
        if (ErrorHelper.isUnauthorized(throwable)) {
            hideProgress()
            // Not cancelable, so OK, which logs out, is the only way to close it.
            ConfirmDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.session_expired))
                .setPositiveButton(getString(R.string.ok), object : ConfirmDialog.PositiveListener {
                    override fun onClick(dialog: android.app.AlertDialog) {
                        logout()
                    }
                })
                .build().show()
            // No second, generic error dialog follows for this case.
            return
        }
        // Any other error shows the message ErrorHelper derives from it.
        showError(ErrorHelper.getHttpErrorMessage(throwable, this))
    }

    /**
     * Clears the stored session (the sign-in in the preferences and the Room login row; the e-mail
     * stays for the login form), turns background reading off until the next sign-in sets it, stops
     * activity detection and the diagnostic connection service, and opens login in a fresh task.
     */
    fun logout() {
        preferences.clearPreferences()
        preferences.clearSignIn()
        preferences.setBackgroundEnabled(false)
        roomDatabase.deleteLoginData()
        DetectionActivitiesService.logOut(this)
        EasyDiagConnectionService.stopEasyDiagService(this)
        val intent = Intent(this, LoginActivity::class.java)
        // CLEAR_TASK with NEW_TASK removes every activity of the task, so back cannot return into
        // the signed-out screens.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }
}
