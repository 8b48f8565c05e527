package com.octo.mbcd.consumer.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.google.android.material.textfield.TextInputEditText
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.ui.activity.LoginActivity

/**
 * First step of the registration: the dealer code the account is linked to. "Next" hands the
 * typed code to LoginActivity.openSignUp; "Skip" opens the sign-up without one, so SignUpFragment
 * keeps its default code.
 */
class DealerCodeFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_dealer_code, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btn_next).setOnClickListener {
            // A blank or whitespace-only code becomes null, which is the same as Skip.
            val code = view.findViewById<TextInputEditText>(R.id.et_dealer_code).text.toString().trim()
            (activity as? LoginActivity)?.openSignUp(code.ifBlank { null })
        }
        view.findViewById<Button>(R.id.btn_skip).setOnClickListener {
            (activity as? LoginActivity)?.openSignUp(null)
        }
        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            // Popping this step alone is not enough. The login content is hidden as well, so the
            // screen under it shows again.
            popFragmentByTag(DealerCodeFragment::class.java.simpleName)
            (activity as? LoginActivity)?.setContentVisible(false)
        }
    }

    override fun isOverlayToolbar(): Boolean = false
}
