/*
 * Loads the dealer contact for the signed-in user and fills the contact rows, address and working
 * hours. onViewCreated wires the toolbar and applies the optional close-button flag. It then
 * builds a ProfileViewModel and calls loadDealerContact, which shows the progress dialog, asks the
 * view model for a LiveData and observes it with the view's lifecycle. The dialog is dismissed
 * either in onDealerContactLoaded or in the showError override, so whichever of these runs closes
 * it.
 */
package com.octo.mbcd.consumer.ui.fragment.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.LiveData
import app.datetime.ConsumerPreferences
import app.datetime.ConfirmDialog as ProgressDialog
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.model.GetDealerContactResponse
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.view.AccountView
import com.octo.mbcd.consumer.ui.view.ModalToolbar
import viewmodel.ProfileViewModel

class DealerFragment : BaseFragment() {

    // params ==>>

    private var viewModel: ProfileViewModel? = null


    // native lifecycle ==>>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dealer_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rootLayout = requireView().findViewById<CoordinatorLayout>(R.id.root_ll)
        modalToolbar = requireView().findViewById<ModalToolbar>(R.id.dealer_toolbar)
        super.onViewCreated(view, savedInstanceState)

        val arguments: Bundle? = arguments
        if (arguments != null) {
            // getBoolean returns false when the key is absent, so a missing key passes false to
            // setHasCloseBtn.
            val closeBtnValue: Boolean = arguments.getBoolean(BaseFragment.closeBtnKey)
            modalToolbar?.setHasCloseBtn(closeBtnValue)
        }

        // The view model gets the router and this fragment, and is rebuilt each time the view is
        // created, so every new view starts a fresh load.
        viewModel = ProfileViewModel(ApiRepository(ApiService.Factory.create()), router, this)
        this.loadDealerContact()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun isOverlayToolbar(): Boolean {
        return false
    }

    override fun isBackEnabled(): Boolean {
        return true
    }


    // helpers ==>>

    private fun loadDealerContact() {
        val progressDialog: ProgressDialog? = progressDialog
        progressDialog?.show()
        // The request carries only the user id that ConsumerPreferences reads from sessionStore.
        val commonRequest: CommonRequest = CommonRequest(ConsumerPreferences.getUserIdOf(sessionStore))
        val dealerContactLiveData: LiveData<GetDealerContactResponse>? = viewModel?.getDealerContact(commonRequest)
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so the
        // callback's requireView calls are not reached after that.
        dealerContactLiveData?.observe(viewLifecycleOwner, this::onDealerContactLoaded)
    }

    private fun onDealerContactLoaded(getDealerContactResponse: GetDealerContactResponse) {
        val progressDialog: ProgressDialog? = progressDialog
        progressDialog?.dismiss()

        // A null or false isSuccess leaves every row unchanged, though the dialog has already been
        // dismissed above.
        val isSuccess: Boolean? = getDealerContactResponse.isSuccess
        if (isSuccess == true) {
            // Each of the four rows shows "--" when its value is blank; the address text below has
            // no such placeholder.
            requireView().findViewById<AccountView>(R.id.contact_name_view).titleText = getDealerContactResponse.contactName.toString().ifBlank { "--" }
            requireView().findViewById<AccountView>(R.id.contact_email_view).titleText = getDealerContactResponse.contactEmail.toString().ifBlank { "--" }
            requireView().findViewById<AccountView>(R.id.contact_phone_view).titleText = getDealerContactResponse.contactPhone.toString().ifBlank { "--" }
            requireView().findViewById<AccountView>(R.id.contact_website_view).titleText = getDealerContactResponse.contactWebsite.toString().ifBlank { "--" }
            requireView().findViewById<TextView>(R.id.contact_address_view).text = getDealerContactResponse.contactAddress.toString()
            // The short day labels are listed from Monday through Sunday and handed to
            // getWorkingHour in that order.
            val daysArray: ArrayList<String> = arrayListOf(getString(R.string.monday_short), getString(R.string.tuesday_short), getString(R.string.wednesday_short), getString(R.string.thursday_short), getString(R.string.friday_short), getString(R.string.saturday_short), getString(R.string.sunday_short))
            requireView().findViewById<TextView>(R.id.working_hour_view).text = getDealerContactResponse.getWorkingHour(daysArray)
        }
    }

    override fun showError(message: String) {
        super.showError(message)
        val progressDialog: ProgressDialog? = progressDialog
        progressDialog?.dismiss()
    }
}
