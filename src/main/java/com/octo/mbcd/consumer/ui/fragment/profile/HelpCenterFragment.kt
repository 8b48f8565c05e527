/*
 * Shows a single help entry that opens ContactUsFragment through MainActivity.showFragment. The
 * root layout and toolbar are set before the base onViewCreated runs, so the base call sees them.
 */
package com.octo.mbcd.consumer.ui.fragment.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.view.AccountView
import com.octo.mbcd.consumer.ui.view.ModalToolbar

class HelpCenterFragment : BaseFragment() {

    // native lifecycle ==>>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.help_center_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rootLayout = requireView().findViewById<LinearLayout>(R.id.root_ll)
        modalToolbar = requireView().findViewById<ModalToolbar>(R.id.toolbar)
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AccountView>(R.id.help_center_item).setOnClickListener {
            this.onContactUsClick(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun isOverlayToolbar(): Boolean {
        return false
    }

    // listeners ==>>

    private fun onContactUsClick(view: View) {
        // A host other than MainActivity makes the cast null, so the tap is ignored; each tap
        // builds a new ContactUsFragment.
        val mainActivity: MainActivity? = activity as? MainActivity
        mainActivity?.showFragment(ContactUsFragment(), true)
    }
}
