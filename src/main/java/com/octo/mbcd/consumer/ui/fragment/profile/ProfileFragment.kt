/*
 * Builds the profile menu screen. It inflates the profile layout and wires each row either to open
 * another screen through MainActivity.showFragment or to show a fragment on parentFragmentManager.
 * Once the activity reports its vehicle list, it enables or greys out the rows that depend on
 * vehicles. A companion flag is set in onViewCreated and cleared in onDestroyView, so
 * isProfileOpen tells whether a profile view exists at the moment. The contact row is shown only
 * while the session store's log setting is on, and it opens the diagnostic log.
 */
package com.octo.mbcd.consumer.ui.fragment.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import app.attrs.ResourceIds
import app.fragment.DiagnosticLogFragment
import app.fragment.LegalNotesFragment
import app.ui.setVisible
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.fragment.garage.GarageFragment
import com.octo.mbcd.consumer.ui.fragment.settings.SettingFragment
import com.octo.mbcd.consumer.ui.view.AccountView
import com.octo.mbcd.consumer.ui.view.ModalToolbar

class ProfileFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.profile_fragment, container, false)
    }

    /**
     * The root layout and toolbar are passed to BaseFragment before super.onViewCreated is called,
     * so both are already set when the base class's setup runs.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setRootLayout(requireView().findViewById<LinearLayout>(R.id.root_layout))
        setToolbar(requireView().findViewById<ModalToolbar>(R.id.toolbar))
        super.onViewCreated(view, savedInstanceState)
        // The flag is set here and cleared in onDestroyView, so it follows the view's lifetime
        // rather than the fragment's lifetime.
        profileOpen = true

        // Set up version information
        val versionView = requireView().findViewById<AccountView>(R.id.version)
        versionView.setTextVersion("v1.5.3.61")

        // Set up contact button visibility based on log setting
        val isLogEnabled = sessionStore.isLogEnabled
        // The row is hidden when logging is off, but it still gets its click listener further
        // down, which opens the diagnostic log.
        val header = requireView().findViewById<AccountView>(R.id.contact)
        header.setVisible(isLogEnabled)

        // Set click listeners for all AccountView items
        requireView().findViewById<AccountView>(R.id.account)
            .setOnClickListener { openAccountFragment(it) }

        requireView().findViewById<AccountView>(R.id.dealers)
            .setOnClickListener { openDealerFragment(it) }

        requireView().findViewById<AccountView>(R.id.helpcenter)?.setOnClickListener { openHelpCenterFragment(it) }

        requireView().findViewById<AccountView>(R.id.settings)?.setOnClickListener { openSettingsFragment(it) }

        requireView().findViewById<AccountView>(R.id.info)?.setOnClickListener { showInfoDialog(it) }

        requireView().findViewById<AccountView>(R.id.garage)?.setOnClickListener { openGarageFragment(it) }

        requireView().findViewById<AccountView>(R.id.contact)?.setOnClickListener { showContactDialog(it) }

        // Load user data to check if they have vehicles
        val mainActivity = activity as? MainActivity
        // The callback runs when MainActivity has its vehicle list. A null or empty list disables
        // the dealers, vehicle and garage rows, and any non-empty list enables them. If the host
        // is not a MainActivity, these rows keep whatever state the layout gave them.
        mainActivity?.whenVehiclesLoaded { vehicles ->

            val canNavigate = !vehicles.isNullOrEmpty()
            requireView().findViewById<AccountView>(R.id.dealers).setRowEnabled(canNavigate)
            requireView().findViewById<AccountView>(R.id.vehicle_row).setRowEnabled(canNavigate)
            requireView().findViewById<AccountView>(R.id.garage).setRowEnabled(canNavigate)

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        profileOpen = false
    }

    /**
     * Whether a profile screen is showing; shared by all instances, so a new one can be asked.
     */
    fun isProfileOpen(): Boolean = profileOpen

    override fun isOverlayToolbar(): Boolean = false

    /**
     * Each navigation helper does nothing when the host activity is not a MainActivity, and every
     * one passes true as showFragment's second argument.
     */
    private fun openAccountFragment(v: View) {
        val mainActivity = activity as? MainActivity
        mainActivity?.showFragment(AccountFragment(), true)
    }

    /**
     * Opens DealerFragment with BaseFragment's argumentKey set to true in its arguments.
     * openGarageFragment does the same for GarageFragment.
     */
    private fun openDealerFragment(v: View) {
        val mainActivity = activity as? MainActivity
        mainActivity?.showFragment(
            DealerFragment().apply {
                arguments = bundleOf(
                    com.octo.mbcd.consumer.ui.fragment.BaseFragment.Companion.argumentKey to true
                )
            },
            true
        )
    }

    private fun openGarageFragment(v: View) {
        val mainActivity = activity as? MainActivity
        mainActivity?.showFragment(
            GarageFragment().apply {
                arguments = bundleOf(
                    com.octo.mbcd.consumer.ui.fragment.BaseFragment.Companion.argumentKey to true
                )
            },
            true
        )
    }

    private fun openHelpCenterFragment(v: View) {
        val mainActivity = activity as? MainActivity
        mainActivity?.showFragment(HelpCenterFragment(), true)
    }

    private fun openSettingsFragment(v: View) {
        val mainActivity = activity as? MainActivity
        mainActivity?.showFragment(SettingFragment(), true)
    }

    /**
     * Legal notes and the diagnostic log are shown on parentFragmentManager through their own
     * showFragment methods, not pushed through MainActivity.
     */
    private fun showInfoDialog(v: View) {
        val legalNotesFragment = LegalNotesFragment()
        legalNotesFragment.showFragment(parentFragmentManager)
    }

    private fun showContactDialog(v: View) {
        val diagnosticLogFragment = DiagnosticLogFragment()
        diagnosticLogFragment.showFragment(parentFragmentManager)
    }

    companion object {
        /**
         * Lives in the companion object, so all ProfileFragment instances share one value. It
         * starts false and goes back to false whenever any profile view is destroyed.
         */
        private var profileOpen = false
    }
}
