/*
 * Drives the account screen: it inflates the layout, builds a fresh ProfileViewModel for each view
 * and reads an AccountViewModel scoped to the activity. After the first layout pass it loads the
 * stored profile for the session email once, keeps it to pass to the personal info screen and
 * fills the name and email rows. Rows open other screens through MainActivity, while logout and
 * account deletion go through confirm dialogs. A non-null value on the shared profileUpdated
 * reloads the profile and then resets it to null, and every view lookup goes through a cache that
 * is emptied when the view is destroyed.
 */
package com.octo.mbcd.consumer.ui.fragment.profile

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.model.ProfileResponse
import com.octo.mbcd.consumer.roomdatabase.entities.ProfileEntity
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.view.AccountView
import com.octo.mbcd.consumer.ui.view.ModalToolbar
import app.attrs.ResourceIds
import app.servicedialog.AccountViewModel
import app.datetime.ConfirmDialog
import app.datetime.TextFormatter
import app.datetime.currentEmail
import app.datetime.observeOnce
import viewmodel.ProfileViewModel

class AccountFragment : BaseFragment() {

    /**
     * Rebuilt in every onViewCreated from a new repository, the router and this fragment, and null
     * before that, which is why every use is a null-safe call.
     */
    var accountManager: ProfileViewModel? = null
        private set
    /**
     * Set from the loaded entity; it stays null until the first load delivers a non-null entity,
     * so an early tap on personal info passes a null "response".
     */
    private var profile: ProfileResponse? = null
    /**
     * Comes from the activity's ViewModelProvider, so it outlives this view and is the same
     * instance for any screen in the activity that requests AccountViewModel.
     */
    var viewModel: AccountViewModel? = null
        private set

    /**
     * Also dismisses the progress dialog, so an error does not leave it on screen.
     */
    override fun showError(message: String) {
        super.showError(message)
        progressDialog?.dismiss()
    }

    override fun isOverlayToolbar(): Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.account_fragment, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        // findCachedView works here because the fragment's view already exists; these casts throw
        // if a view is missing, except the toolbar cast, which accepts null.
        setRootLayout(findCachedView(R.id.root_ll) as LinearLayout)
        setToolbar(findCachedView(R.id.toolbar) as ModalToolbar?)
        super.onViewCreated(view, savedInstanceState)

        // Created directly rather than through a provider, so unlike viewModel it does not survive
        // view recreation.
        accountManager =
            ProfileViewModel(
                ApiRepository(
                    ApiService.Factory
                        .create(),
                ),
                router,
                this,
            )
        viewModel =
            ViewModelProvider(requireActivity()).get(
                AccountViewModel::class.java,
            )

        // Setup click listeners
        (findCachedView(R.id.personal_info) as AccountView).setOnClickListener { openPersonalInfo(it) }

        (findCachedView(R.id.contact_preferences) as AccountView).setOnClickListener {
            openContactPreferences(
                it,
            )
        }

        (findCachedView(R.id.password_management) as AccountView).setOnClickListener {
            openPasswordManagement(
                it,
            )
        }

        (findCachedView(R.id.contact_us) as TextView?)?.setOnClickListener { openContactUs(it) }

        (findCachedView(R.id.logout) as Button).setOnClickListener { showLogoutDialog(it) }

        (findCachedView(R.id.delete_account) as Button).setOnClickListener {
            showDeleteAccountDialog(
                it,
            )
        }

        // Load the profile once the view has been laid out
        view.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                // The listener removes itself after its first call, so the profile loads once per
                // view rather than on every layout pass.
                override fun onGlobalLayout() {
                    observeProfile()
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            },
        )

        val accountViewModel = viewModel

        // The view is the lifecycle owner here, so this observer goes with the view; a change made
        // while another screen has replaced this one is handled once the view is back.
        accountViewModel?.profileUpdated?.observe(viewLifecycleOwner) { result ->
            onDeleteResult(result)
        }
    }

    /**
     * observeOnce takes only the first emitted entity for the session email; later database
     * changes reach the screen only through another call here.
     */
    private fun observeProfile() {
        accountManager
            ?.loadProfileEntity(
                sessionStore.email,
            )?.observeOnce(
                viewLifecycleOwner,
            ) { entity: ProfileEntity? ->
                bindProfile(
                    entity,
                )
            }
    }

    private fun bindProfile(entity: ProfileEntity?) {
        // A missing entity leaves the rows and profile unchanged.
        if (entity == null) return
        // The email is stored in a form that TextFormatter.decrypt turns back into text; a null
        // email is decrypted as an empty string.
        setProfile(entity.toProfileResponse())
        setTitles(
            entity.firstName,
            entity.lastName,
            TextFormatter.decrypt(entity.email ?: ""),
        )
    }

    /**
     * In this and the other openers, if the host activity is not MainActivity the tap does
     * nothing.
     */
    private fun openPersonalInfo(view: View) {
        val fragment = PersonalInfoFragment()
        fragment.arguments = bundleOf("response" to profile)
        (activity as? MainActivity)?.showFragment(fragment, true)
    }

    private fun openContactPreferences(view: View) {
        (activity as? MainActivity)?.showFragment(ContactPreferences(), true)
    }

    private fun openPasswordManagement(view: View) {
        (activity as? MainActivity)?.showFragment(PasswordManagementFragment(), true)
    }

    private fun openContactUs(view: View) {
        (activity as? MainActivity)?.showFragment(ContactUsFragment(), true)
    }

    private fun showLogoutDialog(view: View) {
        ConfirmDialog
            .Builder(requireContext())
            .setTitle(getString(R.string.want_logout))
            .setPositiveButton(
                getString(R.string.logout),
                object : ConfirmDialog.PositiveListener {
                    override fun onClick(dialog: AlertDialog) {
                        super.onClick(dialog)
                        // Calls the base onClick first, then logs out through the hosting base
                        // activity.
                        baseActivity.logout()
                    }
                },
            ).setNegativeButton(
                getString(R.string.not_now),
                object : ConfirmDialog.NegativeListener {},
            ).build()
            .show()
    }

    private fun showDeleteAccountDialog(view: View) {
        ConfirmDialog
            .Builder(requireContext())
            .setTitle(getString(R.string.attention))
            .setMessage(getString(R.string.delete_account_message))
            .setPositiveButton(
                getString(R.string.yes_proceed),
                object : ConfirmDialog.PositiveListener {
                    override fun onClick(dialog: AlertDialog) {
                        super.onClick(dialog)
                        // The request carries the session's current email; the observer is tied to
                        // the view lifecycle, and a false result leaves the user signed in with no
                        // message from this code.
                        accountManager
                            ?.deleteAccount(
                                CommonRequest(
                                    sessionStore.currentEmail(),
                                ),
                            )?.observe(
                                viewLifecycleOwner,
                            ) { result: Boolean ->
                                if (result) {
                                    baseActivity.logout()
                                }
                            }
                    }
                },
            ).setNegativeButton(
                getString(R.string.not_now),
                object : ConfirmDialog.NegativeListener {},
            ).build()
            .show()
    }

    /**
     * Any non-null value, true or false, reloads the profile; writing null afterwards means the
     * observer's next delivery, including a redelivery to a recreated view, is skipped by the null
     * check.
     */
    private fun onDeleteResult(result: Boolean?) {
        result?.let {
            observeProfile()
            viewModel?.profileUpdated?.value = null
        }
    }

    fun setProfile(profile: ProfileResponse?) {
        this.profile = profile
    }

    private fun setTitles(
        firstName: String?,
        lastName: String?,
        email: String?,
    ) {
        (findCachedView(R.id.first_name) as AccountView).setTitleText(firstName)
        (findCachedView(R.id.last_name) as AccountView).setTitleText(lastName)
        (findCachedView(R.id.email) as AccountView).setTitleText(email)
    }

    /**
     * Maps view ids to views found in the current view hierarchy; keys are ids passed to
     * findCachedView.
     */
    private val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Returns the cached view, or searches the current view and caches a hit; misses are not
     * cached, so they are searched again, and before the view exists the result is null.
     */
    fun findCachedView(id: Int): View? =
        viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptied after the view is gone so a recreated view never gets views from the old
        // hierarchy.
        clearViewCache()
    }
}
