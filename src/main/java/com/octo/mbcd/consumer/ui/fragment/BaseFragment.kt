/*
 * Supplies the shared lifecycle, error handling and back handling for the app's screens. On attach
 * it sets the status-bar appearance from isOverlayToolbar and takes the database wrapper from the
 * hosting BaseActivity. onViewCreated then builds the loading dialog and wires the toolbar's back
 * and close clicks, so a subclass must assign toolbar before calling super.onViewCreated for those
 * clicks to be attached. Errors arrive through onError: unauthorized ones go to the activity, and
 * the rest become a message for showError, which dismisses the loading dialog and forwards the
 * message to the activity. handleBackPressed answers the activity's back press, and subclasses
 * shape it through handlesBackPress, onBackPressed and isBackEnabled.
 */
package com.octo.mbcd.consumer.ui.fragment

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import app.ble.Logger
import app.datetime.ConfirmDialog
import app.datetime.ConsumerPreferences
import app.datetime.ErrorHelper
import app.datetime.IntentKeys
import app.roomdb.RoomDataBaseImplementation
import base.BaseActivity
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.core.MBCDApplication
import com.octo.mbcd.consumer.ui.activity.LoginActivity
import com.octo.mbcd.consumer.ui.view.ModalToolbar
import viewmodel.ErrorListener

abstract class BaseFragment : Fragment(), ErrorListener {

    /**
     * Null until onViewCreated builds it; onError dismisses it only through a null-safe call,
     * since errors can arrive before the view exists.
     */
    protected var progressDialog: ConfirmDialog? = null

    /**
     * When set through setRootLayout, the close button slides this view down by its own height;
     * when null, close only hides the nav bar.
     */
    @JvmField protected var rootLayout: View? = null
    /**
     * Taken from the hosting BaseActivity in onAttach, so it is null before attach; localStore,
     * preferences and getDataSource all return this same reference.
     */
    protected var router: RoomDataBaseImplementation? = null
    @JvmField var toolbar: ModalToolbar? = null

    companion object {
        val lightStatusTag = "light_status"
        val closeButtonTag = "close_btn"

        // Shows the close button of the opened screen's toolbar; GarageFragment reads it as
        // IntentKeys.canGoBackKey, so both names hold that key.
        val closeBtnKey = IntentKeys.canGoBackKey
        val argumentKey = closeBtnKey
        val liteModeKey = "lite_mode"
        /**
         * flagArgumentKey holds the same string as liteModeKey, so a value written under either
         * name is read under the other.
         */
        val flagArgumentKey = liteModeKey
        val KEY_IS_BACK_PRESS_EXECUTE = IntentKeys.isBackPressExecuteKey

        fun lightStatusKey(): String = lightStatusTag
    }

    // The toolbar under the names the screens assign it by.
    var modalToolbar: ModalToolbar?
        get() = toolbar
        set(value) { toolbar = value }

    var activityToolbar: ModalToolbar?
        get() = toolbar
        set(value) { toolbar = value }

    fun setToolbar(toolbar: ModalToolbar?) {
        this.toolbar = toolbar
    }

    // The activity's database wrapper under the names the screens use.
    val localStore: RoomDataBaseImplementation?
        get() = router

    val preferences: RoomDataBaseImplementation?
        get() = router

    fun getDataSource(): RoomDataBaseImplementation? = router

    val sessionStore: ConsumerPreferences
        @JvmName("requireSessionStore") get() = baseActivity.consumerPreferences

    fun removeFragment(fragmentTagName: String) = popFragmentByTag(fragmentTagName)

    /**
     * Asked by the activity on back: true lets it pop this screen. A fragment that handles back
     * itself answers through onBackPressed.
     */
    fun handleBackPressed(): Boolean = if (handlesBackPress()) onBackPressed() else isBackEnabled()

    /**
     * Return true to have handleBackPressed call onBackPressed instead of going straight to
     * isBackEnabled.
     */
    open fun handlesBackPress(): Boolean = false

    open fun onBackPressed(): Boolean = isBackEnabled()

    open fun isRootScreen(): Boolean = false

    /**
     * Screens that cache their views drop them here; the base keeps no cache.
     */
    open fun clearViewCache() {}

    abstract fun isOverlayToolbar(): Boolean

    /**
     * Does nothing when no fragment carries the tag; commit() schedules the removal rather than
     * running it at once.
     */
    fun popFragmentByTag(fragmentTagName : String){
         requireActivity().supportFragmentManager.findFragmentByTag(fragmentTagName)?.let {
            requireActivity().supportFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    /**
     * The status bar is set before super.onAttach runs; the cast throws ClassCastException if the
     * host is not a BaseActivity.
     */
    override fun onAttach(context: Context) {
        setLightStatusBar(isOverlayToolbar());
        router = (activity as BaseActivity).roomDataBase
        super.onAttach(context)
    }

    protected fun showErrorDialog(message: String) {
        val builder = ConfirmDialog.Builder(requireActivity())
        builder.setTitle(getString(R.string.error))
            .setMessage(message)
            .setNegativeButton(getString(R.string.close), EmptyDialogListener())
            .build().show()
    }

    override fun onDestroyView() {
        progressDialog?.dismiss()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // setDecorFitsSystemWindows exists only from API 30, and false lets content draw behind
        // the system bars; onResume repeats this so the setting is applied again when the screen
        // comes back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity?.window?.setDecorFitsSystemWindows(false)
        }
    }

    override fun onError(error: Throwable) {
        // Returns silently when the fragment is detached, because building the message needs a
        // context.
        val context = context ?: return
        if (ErrorHelper.isUnauthorized(error)) {
            // Before onViewCreated has run there is no loading dialog to dismiss.
            progressDialog?.dismiss()
            (activity as? BaseActivity)?.onError(error)
            return
        }
        val message = ErrorHelper.getHttpErrorMessage(error, context)
        showError(message)
    }

    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity?.window?.setDecorFitsSystemWindows(false)
        }
    }

    @SuppressLint("ObjectAnimatorBinding")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val builder = ConfirmDialog.Builder(requireActivity())
            .setCancelable(true)
        // Built once per view and kept for subclasses to show; onDestroyView dismisses it.
        progressDialog = builder.setTitle(getString(R.string.loading))
            .setShowCloseButton(false)
            .setDuration(-1)
            .setMessage(getString(R.string.please_wailt))
            .build()

        // Back pops the activity's back stack synchronously; if toolbar is still null at this
        // point, neither listener is attached.
        toolbar?.setOnBackClick{
            (activity as? BaseActivity)?.supportFragmentManager?.popBackStackImmediate()
        }

        toolbar?.setOnCloseClick {
            if(rootLayout != null){
                // Slide the root layout down out of view
                val finalRoot: View? = rootLayout
                // With a single value, the animation runs from the current translationY to the
                // layout's height, so a 1200 px tall layout moves 1200 px down and leaves the
                // screen while the nav bar hides over the same 200 ms.
                val animator: ObjectAnimator = ObjectAnimator.ofFloat(
                    finalRoot,
                    "translationY",
                    rootLayout!!.height.toFloat()
                )
                animator.duration = 200L
                (activity as? BaseActivity)?.setNavBarVisible(false, 200L)
                animator.start()
            }else{
                (activity as? BaseActivity)?.setNavBarVisible(false)
            }
        }
    }


    /**
     * An empty message falls back to the session-expired string, and closing the dialog opens
     * LoginActivity.
     */
    fun showSessionExpiredDialog(context: Context, message: String) {
        val expiredMessage = getString(R.string.session_expired)
        val msg = if (TextUtils.isEmpty(message)) expiredMessage else message
        val builder = ConfirmDialog.Builder(context)
        builder.setTitle(getString(R.string.error))
            .setMessage(msg)
            .setNegativeButton(getString(R.string.close), LoginRedirectListener(context, this))
            .build().show()
    }

    /**
     * true requests the light status-bar appearance; the method does nothing while no activity
     * window is available.
     */
    fun setLightStatusBar(lightStatusBar: Boolean) {
        val window = activity?.window
        val decorView = window?.decorView
        if (window != null && decorView != null) {
            val wic = WindowInsetsControllerCompat(window, decorView)
            wic.isAppearanceLightStatusBars = lightStatusBar
        }
    }

    /**
     * Throws if the fragment is not attached or if the host is not a BaseActivity.
     */
    val baseActivity: BaseActivity
        get() = activity as BaseActivity

    open fun isBackEnabled(): Boolean {
        return true
    }

    /**
     * Logs every message, then stops if the fragment is detached; the invalid-token message closes
     * the loading dialog but is not shown to the user.
     */
    open fun showError(message: String){
        Logger.log("BASEFRAGMENT", "OnError: $message")
        if (activity == null) return
        progressDialog!!.dismiss()
        if (message == getString(R.string.invalid_token)) {
            return
        }
        (activity as? BaseActivity)?.showError(message)
    }

    fun refreshStatusBar(){
        setLightStatusBar(isOverlayToolbar())
    }

    fun setRootLayout(root_layout: View) {
        rootLayout = root_layout
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    protected val progressDialogOrNull: ConfirmDialog?
        get() = progressDialog

    val applicationInstance: MBCDApplication
        get() = baseActivity.applicationInstance

    /**
     * Reads the same preferences as sessionStore, whose JVM getter is renamed to
     * requireSessionStore so that it does not clash with this method.
     */
    fun getSessionStore(): ConsumerPreferences? {
        return baseActivity.consumerPreferences
    }

    /**
     * Closing the session dialog starts LoginActivity in a new task and clears the old one, so
     * back cannot return to screens from the expired session.
     */
    private class LoginRedirectListener(
        private val context: Context,
        private val fragment: BaseFragment
    ) : ConfirmDialog.DialogListener {
        override fun onDialogCancelled(dialog: AlertDialog) {
            super.onDialogCancelled(dialog)
            val intent = Intent(context, LoginActivity::class.java);
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK;
            fragment.startActivity(intent);
        }
    }

    /**
     * Adds no action of its own, so the close button only dismisses the dialog.
     */
    private class EmptyDialogListener : ConfirmDialog.DialogListener {
        override fun onDialogCancelled(dialog: AlertDialog) {
            super.onDialogCancelled(dialog)
        }
    }


}
