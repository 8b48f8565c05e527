/*
 * Lets the user choose kilometres or miles with two switches where only one is on, and saves the
 * choice to the server profile. setupSwitches tags each switch with its format value and attaches
 * one shared listener. The stored setting is then shown through applyProfile once the profile
 * entity loads. A user toggle goes through onSwitchChanged and selectDistanceFormat to
 * saveProfile, and onProfileUpdated then stores the setting locally and refreshes the dashboard.
 */
package com.octo.mbcd.consumer.ui.fragment.settings

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout

import androidx.appcompat.widget.SwitchCompat

import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.model.ProfileResponse
import com.octo.mbcd.consumer.model.Settings
import com.octo.mbcd.consumer.model.UpdateProfileResponse
import com.octo.mbcd.consumer.roomdatabase.entities.ProfileEntity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.fragment.dashboard.DashBoardFragment
import com.octo.mbcd.consumer.ui.view.AccountView
import com.octo.mbcd.consumer.ui.view.ModalToolbar

import app.attrs.ResourceIds

import app.datetime.observeOnce

import viewmodel.ProfileViewModel

class DistanceFragment : BaseFragment() {
    /**
     * Holds the km and miles switches in that order; an entry is null when its AccountView returns
     * no switch, hence the safe calls throughout.
     */
    private var switches: List<SwitchCompat?> = listOf()
    
    /**
     * One shared instance so that selectDistanceFormat can detach and then reattach exactly this
     * listener.
     */
    val checkedListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        onSwitchChanged(buttonView, isChecked)
    }
    
    private var profile: ProfileResponse? = null
    var viewModel: ProfileViewModel? = null
        private set
    /**
     * Format value currently selected; saveProfile and onProfileUpdated read it, and saveProfile
     * forces it non-null.
     */
    var distanceFormat: Int? = 0
    
    override fun isOverlayToolbar(): Boolean = false
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.distance_fragment, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val root = requireView().findViewById<LinearLayout>(R.id.root_ll)
        setRootLayout(root)
        setToolbar(requireView().findViewById<ModalToolbar>(R.id.toolbar))
        super.onViewCreated(view, savedInstanceState)
        
        viewModel = ProfileViewModel(
            ApiRepository(ApiService.Factory.create()),
            router,
            this
        )
        
        setupSwitches()
        // Runs once when the entity arrives, which can be after the placeholder profile below is
        // set; applyProfile then replaces that placeholder.
        viewModel?.loadProfileEntity(sessionStore.email)?.observeOnce(viewLifecycleOwner) { profileEntity ->
            applyProfile(profileEntity)
        }
        
        profile = ProfileResponse().apply {
            timeZone = null
            languageId = null
        }
    }
    
    private fun onSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // setupSwitches set the tag to the switch's format value; a switch without a tag would
        // fail this cast.
        val format = buttonView.tag as Int
        // isChecked is passed as animate, so a switch turning off changes nothing and saves
        // nothing; only a switch turning on leads to a save.
        selectDistanceFormat(format, isChecked, userTriggered = true)
    }
    
    fun setupSwitches() {
        val kmSwitch = requireView().findViewById<AccountView>(R.id.km_view).getSwitch()
        kmSwitch?.tag = Settings.DistanceFormat.KM.distance
        val milesSwitch = requireView().findViewById<AccountView>(R.id.miles_view).getSwitch()
        milesSwitch?.tag = Settings.DistanceFormat.Miles.distance
        switches = listOf(kmSwitch, milesSwitch)
        switches.forEach { it?.setOnCheckedChangeListener(checkedListener) }
    }
    
    private fun applyProfile(profileEntity: ProfileEntity?) {
        profile = ProfileResponse().apply {
            // The format is read from sessionStore; profileEntity is not used here.
            distanceFormat = sessionStore.getDistanceSetting()
            timeZone = null
            languageId = null
        }
        distanceFormat = profile?.distanceFormat
        selectDistanceFormat(distanceFormat!!, animate = true)
    }
    
    fun selectDistanceFormat(format: Int, animate: Boolean, userTriggered: Boolean = false) {
        // Listeners are detached so the programmatic changes below do not re-enter this method
        switches.forEach { it?.setOnCheckedChangeListener(null) }
        if (animate) {
            switches.forEach { 
                it?.isChecked = false
                it?.isEnabled = true
            }
            // Matches by tag, e.g. format Miles.distance finds the miles switch; if no tag
            // matches, every switch stays unchecked and distanceFormat keeps its old value.
            val switchView = switches.find { it?.tag == format }
            if (switchView != null) {
                distanceFormat = format
                switchView.setChecked(true)
                // Disabling the checked switch means the current choice can only change by turning
                // on the other switch.
                switchView.setEnabled(false)
                if (userTriggered) {
                    // Only user toggles save; the first display from applyProfile uses the default
                    // userTriggered of false.
                    saveProfile()
                }
            }
        }
        switches.forEach { it?.setOnCheckedChangeListener(checkedListener) }
    }
    
    fun saveProfile() {
        profile?.let { profileData ->
            profileData.email = sessionStore.decryptedEmail
            profileData.distanceFormat = Settings.DistanceFormat.fromInt(distanceFormat!!).distance
            profileData.token = sessionStore.getToken()
            progressDialog?.show()
            viewModel?.updateProfile(profileData, true, viewLifecycleOwner, sessionStore.email)?.observe(viewLifecycleOwner) {
                onProfileUpdated(it)
            }
        }
    }
    
    private fun onProfileUpdated(response: UpdateProfileResponse) {
        progressDialog?.hide()
        if (response.isSuccess) {
            showSuccessDialog()
            // The local setting is stored only after the server accepts it; on failure the
            // switches keep the new selection but nothing is stored.
            sessionStore.setDistanceSetting(distanceFormat)
            (parentFragmentManager.fragments.filterIsInstance<DashBoardFragment>().firstOrNull())?.refreshData()
        }
    }
    
    fun showSuccessDialog() {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.operation_done_dialog, null, false)
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }
}
