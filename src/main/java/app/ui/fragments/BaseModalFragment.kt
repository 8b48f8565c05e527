/*
 * Gives modal fragments shared plumbing: attaching picks up the database component from the host
 * BaseActivity, each created view gets a loading dialog, and errors reported through onError
 * become either a logout prompt or a closable error dialog. Every show path checks the tag first,
 * so a fragment is not added while one with the same tag is present. The loading dialog is
 * dismissed before any error dialog and again in onDestroy.
 */
package app.ui.fragments

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.datetime.BaseDialogFragment
import app.datetime.ConfirmDialog
import app.datetime.ConsumerPreferences
import app.datetime.ErrorHelper
import app.roomdb.RoomDataBaseImplementation
import base.BaseActivity
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.view.ModalToolbar
import viewmodel.ErrorListener

/**
 * Base for modal fragments: keeps one loading dialog per view, the host activity and the database
 * component, and turns errors into dialogs.
 */
// enableScanner and isShownInContainer both open the modal over the whole screen.
abstract  class BaseModalFragment(
    enableScanner: Boolean = false,
    cancelable: Boolean = true,
    closeOnTouchOutside: Boolean = false,
    isShownInContainer: Boolean = false
) : BaseDialogFragment(enableScanner || isShownInContainer, cancelable, closeOnTouchOutside), ErrorListener {
    /**
     * Built in onViewCreated and dismissed by showError, onError and onDestroy; this class never
     * shows it, so subclasses decide when it appears.
     */
    @JvmField protected var loadingDialog: ConfirmDialog? = null
    /**
     * Assigned in onAttach before super.onAttach runs, and null before attachment.
     */
    @JvmField protected var component: RoomDataBaseImplementation? = null
    private var host: FragmentActivity? = null;
    private var toolbar: ModalToolbar? = null;

    // Only shows the dialog if no fragment with the same tag is already added.
    override fun show(manager: FragmentManager, tag: String?) {
        // With a null tag, any fragment that has no tag counts as a match and the dialog is not
        // shown.
        if(manager.fragments.find { it.tag == tag} == null) {
            super.show(manager, tag)
        }
    }

    override fun onAttach(context: Context) {
        // The host activity must be a BaseActivity; otherwise the cast throws.
        component = this.activity.let { (it as BaseActivity).getComponent()};
        super.onAttach(context)
    }

    fun getBaseActivity() : BaseActivity {
        if(host == null) {
            // requireActivity throws while the fragment is not attached; once cached, the same
            // activity is returned without that check.
            host = requireActivity()
        }
        return host as BaseActivity
    }

    override fun onDestroy() {
        super.onDestroy()
        loadingDialog?.dismiss()
    }

    open fun showError(message: String) {
        if(host == null) {
            host = requireActivity()
        }
        // The loading dialog is closed even when the message is then dropped below.
        loadingDialog?.dismiss()
        // An invalid-token message produces no dialog here; onError gives unauthorized errors
        // their own dialog with a logout button.
        if(message == getString(R.string.invalid_token))
            return
        // Built on the cached activity, with ErrorDialogListener handling the close button.
        ConfirmDialog.Builder(host!!)
            .setTitle(host!!.getString(R.string.error))
            .setMessage(message)
            .setPositiveButton(host!!.getString(R.string.close), ErrorDialogListener(message, this))
            .build()
            .show()
    }


    fun bindToolbar(toolbar: ModalToolbar?) {
        this.toolbar = toolbar
        // Close also asks MainActivity to refresh its fragments after dismissing; back only
        // dismisses.
        toolbar?.onCloseClick = {
            dismiss()
            val fragment  = activity
            if(fragment is MainActivity) {
                fragment.refreshFragments()
            }
        }

        toolbar?.onBackClick = {
            dismiss()
        }

    }

    // Shows the dialog tagged with the class name, unless one with that tag is already added.
    fun show(manager: FragmentManager, bundle: Bundle? = null) {
        if(bundle != null)
            arguments = bundle
        // The simple class name is the tag, so while one instance of a subclass is in the manager,
        // a second instance of it is skipped.
        var tag = this.javaClass.simpleName
        if(manager.fragments.find { it.tag == tag} == null) {
            super.show(manager, tag)
        }
    }



    override fun onError(error: Throwable) {
        // Errors that arrive while the fragment has no context are dropped.
        context?.let {
            if(ErrorHelper.isUnauthorized(error)) {
                // Before onViewCreated has run, or if the view is never created, the loading
                // dialog is null and there is nothing to dismiss.
                loadingDialog?.dismiss()
                ConfirmDialog.Builder(it)
                    .setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.invalid_token))
                    .setPositiveButton(getString(R.string.ok), object: ConfirmDialog.DialogListener {
                        override fun onClick(dialog: AlertDialog) {
                            super.onClick(dialog)
                            // Logs out only after the user confirms with the OK button.
                            getBaseActivity().logout()
                        }
                    })
                    .build()
                    .show()
                // Stops here so an unauthorized error does not also produce the generic error
                // dialog.
                return;
            }
            val message = ErrorHelper.getHttpErrorMessage(error, it)
            showError(message)
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new loading dialog is built on each view creation, replacing any earlier reference.
        loadingDialog = ConfirmDialog.Builder(requireActivity())
            .setCancelable(true)
            .setTitle(getString( R.string.loading))
            .setCanceledOnTouchOutside(false)
            .setTimeout(-1)
            .setMessage(getString(R.string.please_wailt))
            .build()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    protected fun getLoadingDialog(): ConfirmDialog? {
        return loadingDialog
    }

    /**
     * Returns the same field as getLoadingDialog, but callable from outside subclasses.
     */
    fun loadingDialog(): ConfirmDialog? = loadingDialog

    // Throws while no view has been created.
    fun requireLoadingDialog(): ConfirmDialog = checkNotNull(loadingDialog)

    /**
     * showModal, showFragment and showDialog all tag the fragment with its class name.
     */
    fun showModal(manager: FragmentManager, bundle: Bundle? = null) = show(manager, bundle)

    fun showFragment(manager: FragmentManager, bundle: Bundle? = null) = show(manager, bundle)

    fun showDialog(manager: FragmentManager, bundle: Bundle? = null) = show(manager, bundle)

    fun dismissModal() = dismiss()

    fun navigateBack() = dismiss()

    protected fun getComponent(): RoomDataBaseImplementation? {
        return component
    }

    /**
     * The default is the activity at call time; a null or non-BaseActivity argument makes the cast
     * throw.
     */
    fun getSharedPreferences(activity: FragmentActivity? = getActivity()) : ConsumerPreferences {
        return (activity as BaseActivity).consumerPreferences
    }

    /**
     * Returns the same preferences object as getSharedPreferences.
     */
    fun getNavigator(activity: FragmentActivity? = getActivity()): ConsumerPreferences = getSharedPreferences(activity)
}
