/*
 * Shows two contact entries and, when one is tapped, opens CustomerSupportFragment with that
 * entry's title text as the phone number. The layout is inflated in onCreateView. The root layout
 * and modal toolbar are looked up in onViewCreated before the base class runs. Each click listener
 * reads its own item's title at click time. The value travels in the arguments bundle under the
 * key "phone_number", the same key CustomerSupportFragment reads back.
 */
package com.octo.mbcd.consumer.ui.fragment.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.view.AccountView
import com.octo.mbcd.consumer.ui.view.ModalToolbar

class ContactUsFragment : BaseFragment() {

    // native lifecycle ==>>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.contact_us_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both fields are assigned before super.onViewCreated, so they are already set when the
        // base implementation runs.
        rootLayout = requireView().findViewById<LinearLayout>(R.id.root_ll)
        modalToolbar = requireView().findViewById<ModalToolbar>(R.id.toolbar)
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AccountView>(R.id.first_item).setOnClickListener {
            this.onFirstItemClick(it)
        }

        requireView().findViewById<AccountView>(R.id.second_item).setOnClickListener {
            this.onSecondItemClick(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun isOverlayToolbar(): Boolean {
        return false
    }

    // listeners ==>>

    private fun onFirstItemClick(view: View) {
        // The title is read at click time, so the current title is what gets passed on; a null
        // title becomes an empty string.
        val phoneNumber: String = requireView().findViewById<AccountView>(R.id.first_item).titleText ?: ""
        // If the host is not MainActivity, the as? cast gives null and the tap does nothing.
        val mainActivity: MainActivity? = activity as? MainActivity
        if (mainActivity != null) {
            val fragment: CustomerSupportFragment = CustomerSupportFragment()
            fragment.arguments = bundleOf("phone_number" to phoneNumber)
            mainActivity.showFragment(fragment, true)
        }
    }

    private fun onSecondItemClick(view: View) {
        val phoneNumber: String = requireView().findViewById<AccountView>(R.id.second_item).titleText ?: ""
        val mainActivity: MainActivity? = activity as? MainActivity
        if (mainActivity != null) {
            val fragment: CustomerSupportFragment = CustomerSupportFragment()
            fragment.arguments = bundleOf("phone_number" to phoneNumber)
            mainActivity.showFragment(fragment, true)
        }
    }

    companion object
}
