/*
 * Shows three contact-preference switches for the signed-in user and saves the whole profile
 * whenever one of them is toggled. The profile is loaded once from the locally stored entity for
 * the session email and converted into a ProfileResponse. Each switch maps to one flag:
 * orderUpdateRow to SMS, promotionUpdateRow to email and callUpdateRow to calls. A successful save
 * shows a short confirmation dialog.
 */
package com.octo.mbcd.consumer.ui.fragment.profile

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.model.ProfileResponse
import com.octo.mbcd.consumer.roomdatabase.entities.ProfileEntity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.view.AccountView
import com.octo.mbcd.consumer.ui.view.ModalToolbar
import app.datetime.observeOnce
import viewmodel.ProfileViewModel

class ContactPreferences : BaseFragment() {
    var profileViewModel: ProfileViewModel? = null
    var profile: ProfileResponse? = null
    /**
     * One listener serves all three switches; any change re-sends every flag.
     */
    private val switchListener = CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
        saveContactPreferences()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Root layout and toolbar are handed to BaseFragment before its onViewCreated runs.
        setRootLayout(requireView().findViewById<LinearLayout>(R.id.root_ll))
        setToolbar(requireView().findViewById<ModalToolbar>(R.id.modalToolbar))
        super.onViewCreated(view, savedInstanceState)
        profileViewModel = ProfileViewModel(ApiRepository(ApiService.Factory.create()), router, this)
        profileViewModel?.loadProfileEntity(sessionStore.email)?.observeOnce(
            viewLifecycleOwner
        ) { profileEntity: ProfileEntity? ->
            profile = profileEntity?.toProfileResponse()
            // The switches are filled before the listeners are attached, so setting isChecked here
            // does not start a save.
            populateSwitches()

            requireView().findViewById<AccountView>(R.id.orderUpdateRow)?.switch?.setOnCheckedChangeListener(switchListener)
            requireView().findViewById<AccountView>(R.id.promotionUpdateRow)?.switch?.setOnCheckedChangeListener(switchListener)
            requireView().findViewById<AccountView>(R.id.callUpdateRow)?.switch?.setOnCheckedChangeListener(switchListener)
        }
    }

    fun populateSwitches() {
        if (profile != null) {
            val orderUpdateRow = requireView().findViewById<AccountView>(R.id.orderUpdateRow)
            // A null flag leaves the switch unchecked, because only true checks it.
            orderUpdateRow?.switch?.isChecked = profile?.allowContactSMS == true
            val promotionUpdateRow = requireView().findViewById<AccountView>(R.id.promotionUpdateRow)
            promotionUpdateRow?.switch?.isChecked = profile?.allowContactEmail == true
            val callUpdateRow = requireView().findViewById<AccountView>(R.id.callUpdateRow)
            callUpdateRow?.switch?.isChecked = profile?.allowContactCall == true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.contact_preferences_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun showSuccessDialog() {
        val dialogView =
            LayoutInflater.from(context).inflate(R.layout.operation_done_dialog, null, false)

        val builder: AlertDialog.Builder =
            AlertDialog.Builder(context)
                .setView(dialogView)
                .setCancelable(true)

        val dialog = builder.create()
        // A transparent window background lets the inflated layout draw its own shape. The dialog
        // closes on back or on a touch outside it.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

    }

    fun saveContactPreferences() {
        // Does nothing until the profile has loaded.
        profile?.let {
            it.allowContactSMS =
                requireView().findViewById<AccountView>(R.id.orderUpdateRow).switch?.isChecked
            it.allowContactEmail =
                requireView().findViewById<AccountView>(R.id.promotionUpdateRow).switch?.isChecked
            it.allowContactCall =
                requireView().findViewById<AccountView>(R.id.callUpdateRow).switch?.isChecked
            // The session token is attached to the profile being sent; the !! throws if no token
            // is stored.
            it.token = sessionStore.getToken()!!
            progressDialog?.show()
            // Each toggle starts a new request with its own observer. On failure the progress
            // dialog is dismissed and nothing else is shown.
            profileViewModel?.updateProfile(
                it,
                true,
                viewLifecycleOwner,
                sessionStore.email
            )?.observe(viewLifecycleOwner) { updateProfileResponse ->
                progressDialog?.dismiss()
                if (updateProfileResponse.isSuccess) {
                    showSuccessDialog()
                }
            }
        }
    }

    override fun isOverlayToolbar(): Boolean {
        return false
    }
}
