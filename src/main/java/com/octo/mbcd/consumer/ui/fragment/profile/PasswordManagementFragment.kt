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

/**
 * Password management screen of the account: its row opens the change-password screen.
 */
class PasswordManagementFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.password_management_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setRootLayout(view.findViewById<LinearLayout>(R.id.root_ll))
        setToolbar(view.findViewById<ModalToolbar>(R.id.toolbar))
        super.onViewCreated(view, savedInstanceState)

        val row = view.findViewById<AccountView>(R.id.change_password_row)
        row.titleText = getString(R.string.change_password)
        row.setOnClickListener {
            (activity as? MainActivity)?.showFragment(ChangePasswordFragment(), true)
        }
    }

    override fun isOverlayToolbar(): Boolean = false
}
