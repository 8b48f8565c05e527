/*
 * Shows two groups of switches, one for date format and one for time format, that act like radio
 * buttons, and saves the chosen pair to the user's profile. On view creation the stored profile
 * entity is read once and its formats are mirrored onto the switches without saving. A user tap
 * goes from the group listener into selectDateFormat or selectTimeFormat with withUI true, which
 * updates the selection and calls saveFormats. A successful update then shows a confirmation
 * dialog, copies the options into sessionStore and posts to the activity-scoped AccountViewModel.
 */
package com.octo.mbcd.consumer.ui.fragment.settings

import app.servicedialog.AccountViewModel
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
import androidx.lifecycle.ViewModelProvider
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.model.ProfileResponse
import com.octo.mbcd.consumer.model.Settings
import com.octo.mbcd.consumer.roomdatabase.entities.ProfileEntity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.view.AccountView
import com.octo.mbcd.consumer.ui.view.ModalToolbar
import app.datetime.observeOnce
import viewmodel.ProfileViewModel

class DateTimeFragment : BaseFragment() {

    /**
     * Stays null until the profile entity loads, and while it is null saveFormats does nothing.
     */
    private var profileResponse: ProfileResponse? = null
    var viewModel: ProfileViewModel? = null
        private set
    private var accountViewModel: AccountViewModel? = null

    /**
     * Default of 1 holds only until a loaded profile overwrites it. saveFormats maps this value
     * through Settings.TimeFormat.fromInt and back before sending.
     */
    var selectedTimeFormat: Int? = 1
    var selectedDateFormat: Int? = 1

    private var dateSwitches: List<SwitchCompat?> = ArrayList()
    private var timeSwitches: List<SwitchCompat?> = ArrayList()
    /**
     * The cast to Int depends on the tags that setupSwitches puts on every switch.
     */
    val dateSwitchListener =
        CompoundButton.OnCheckedChangeListener { compoundButton, selected ->
            selectDateFormat((compoundButton.tag as Int), selected, true)
        }
    val timeSwitchListener =
        CompoundButton.OnCheckedChangeListener { compoundButton, selected ->
            selectTimeFormat((compoundButton.tag as Int), selected, true)
        }

    /**
     * The switches are looked up and tagged here, so the select methods change nothing until this
     * has run. On empty lists they find no match and also leave the selected fields as they were.
     */
    fun setupSwitches() {
        dateSwitches = listOf(
            requireView().findViewById<AccountView>(R.id.mdy).switch?.also { it.tag = Settings.DateFormat.MDY.date },
            requireView().findViewById<AccountView>(R.id.dmy).switch?.also { it.tag = Settings.DateFormat.DMY.date },
            requireView().findViewById<AccountView>(R.id.ydm).switch?.also { it.tag = Settings.DateFormat.YDM.date },
            requireView().findViewById<AccountView>(R.id.ymd).switch?.also { it.tag = Settings.DateFormat.YMD.date },
        )
        timeSwitches = listOf(
            requireView().findViewById<AccountView>(R.id.h24).switch?.also { it.tag = Settings.TimeFormat.H24.time },
            requireView().findViewById<AccountView>(R.id.h12).switch?.also { it.tag = Settings.TimeFormat.H12.time },
        )
        dateSwitches.forEach { it?.setOnCheckedChangeListener(dateSwitchListener) }
        timeSwitches.forEach { it?.setOnCheckedChangeListener(timeSwitchListener) }
    }

    /**
     * Keeps exactly one switch checked per group. For example, tapping DMY while MDY is checked
     * clears and enables all four, then checks and disables DMY and stores its value. Because the
     * checked switch is disabled it can't be tapped off, and a call with selected false only
     * re-attaches the listeners.
     */
    fun selectDateFormat(selectedDate: Int, selected: Boolean, withUI: Boolean = false) {
        // Listeners are detached while the group is updated so programmatic changes don't re-trigger them
        dateSwitches.forEach { it?.setOnCheckedChangeListener(null) }
        if (selected) {
            dateSwitches.forEach { it?.isChecked = false; it?.isEnabled = true }
            // The tag is compared with the boxed Int by equals. An unknown value matches nothing,
            // so every switch stays unchecked and selectedDateFormat keeps its old value.
            val switchToSelect = dateSwitches.firstOrNull { it?.tag == selectedDate }
            if (switchToSelect != null) {
                selectedDateFormat = selectedDate
                switchToSelect.isChecked = true
                switchToSelect.isEnabled = false
                // Only the listeners pass true, so the initial load from the profile never
                // triggers a save.
                if (withUI) {
                    saveFormats()
                }
            }
        }
        dateSwitches.forEach { it?.setOnCheckedChangeListener(dateSwitchListener) }
    }

    /**
     * Same single-choice logic as selectDateFormat, applied to the two time switches and
     * selectedTimeFormat.
     */
    fun selectTimeFormat(selectedTime: Int, selected: Boolean, withUI: Boolean = false) {
        timeSwitches.forEach { it?.setOnCheckedChangeListener(null) }
        if (selected) {
            timeSwitches.forEach { it?.isChecked = false; it?.isEnabled = true }
            val switchToSelect = timeSwitches.firstOrNull { it?.tag == selectedTime }
            if (switchToSelect != null) {
                selectedTimeFormat = selectedTime
                switchToSelect.isChecked = true
                switchToSelect.isEnabled = false
                if (withUI) {
                    saveFormats()
                }
            }
        }
        timeSwitches.forEach { it?.setOnCheckedChangeListener(timeSwitchListener) }
    }

    fun showDoneDialog() {
        val dialogView =
            LayoutInflater.from(context).inflate(R.layout.operation_done_dialog, null, false)
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        // The transparent window background lets only the inflated layout's own drawing show.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    /**
     * Sends both formats together, whichever group changed. The cached profile is updated in place
     * and the session token is attached before the request.
     */
    fun saveFormats() {
        profileResponse?.let { profile ->
            profile.dateFormat = Settings.DateFormat.fromInt(selectedDateFormat!!).date
            profile.timeFormat = Settings.TimeFormat.fromInt(selectedTimeFormat!!).time
            profile.token = sessionStore.getToken()!!
            progressDialog?.show()
            val resource = viewModel?.updateProfile(
                profile,
                true,
                viewLifecycleOwner,
                sessionStore.email
            )
            // The progress dialog is dismissed on every result. The dialog, the session options
            // and the shared flag are only set when the result reports success.
            resource?.observe(viewLifecycleOwner) {
                progressDialog?.dismiss()
                if (it.isSuccess) {
                    showDoneDialog()
                    sessionStore.dateOption = selectedDateFormat
                    sessionStore.hourOption = selectedTimeFormat
                    accountViewModel?.profileUpdated?.postValue(true)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.date_time_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rootLayout = requireView().findViewById<LinearLayout>(R.id.root_ll)
        toolbar = requireView().findViewById<ModalToolbar>(R.id.toolbar)
        super.onViewCreated(view, savedInstanceState)

        // Built directly rather than through ViewModelProvider, so each new view gets a fresh
        // instance.
        viewModel = ProfileViewModel(
            ApiRepository(ApiService.create()),
            router,
            this
        )
        // Scoped to the activity, so other screens in the same activity receive the profileUpdated
        // post.
        accountViewModel = ViewModelProvider(requireActivity()).get(AccountViewModel::class.java)

        viewModel?.loadProfileEntity(sessionStore.email)?.observeOnce(
            viewLifecycleOwner
        ) { entity: ProfileEntity? ->
            profileResponse = entity?.toProfileResponse()
            // With no stored profile the defaults stay in place, no switch is checked, and
            // saveFormats stays inert.
            if (profileResponse == null) return@observeOnce
            selectedTimeFormat = profileResponse?.timeFormat
            selectedDateFormat = profileResponse?.dateFormat
            // withUI is left false, so restoring the stored formats reflects them on screen
            // without saving them again.
            selectTimeFormat(selectedTimeFormat!!, true)
            selectDateFormat(selectedDateFormat!!, true)
        }
        setupSwitches()
    }

    override fun isRootScreen(): Boolean {
        return false
    }

    override fun isOverlayToolbar(): Boolean = false
}
