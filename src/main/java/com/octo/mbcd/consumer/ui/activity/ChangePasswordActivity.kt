/*
 * Screen that shows ChangePasswordFragment in its fl_container layout and tells BaseActivity to
 * show a back button.
 */
package com.octo.mbcd.consumer.ui.activity

import android.os.Bundle
import base.BaseActivity
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.ui.fragment.profile.ChangePasswordFragment

class ChangePasswordActivity : BaseActivity() {

    private var containerId: Int = 0

    companion object {
        private const val EMAIL_KEY = "email"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        containerId = R.id.fl_container
        replaceFragment(R.id.fl_container, ChangePasswordFragment())
    }

    /**
     * Hook read by BaseActivity; true turns on the back button.
     */
    override fun showsBackButton(): Boolean {
        return true
    }

}
