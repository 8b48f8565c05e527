/*
 * Keeps a single privacy switch in step with sessionStore. onViewCreated copies isPrivacyOption
 * into the switch, then attaches a listener that writes every later toggle back through
 * setPrivacyOption.
 */
package com.octo.mbcd.consumer.ui.fragment.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.view.AccountView
import com.octo.mbcd.consumer.ui.view.ModalToolbar

/**
 * Écran des réglages de l'application : gestion de l'option de confidentialité
 */
class PrivacyFragment : BaseFragment() {

    /**
     * Stores the new state on every change, on or off.
     */
    private fun onPrivacyToggled(button: CompoundButton, isChecked: Boolean) {
        sessionStore.setPrivacyOption(isChecked)
    }

    // region Lifecycle

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setRootLayout(requireView().findViewById<LinearLayout>(R.id.root_ll))
        setToolbar(requireView().findViewById<ModalToolbar>(R.id.toolbar_modal))
        super.onViewCreated(view, savedInstanceState)

        // The stored value is applied before the listener exists, so this initial assignment is
        // not written back to the store. A missing row or switch is skipped by the safe calls.
        requireView().findViewById<AccountView>(R.id.switchPrivacy)?.switch?.isChecked =
            sessionStore.isPrivacyOption


        requireView().findViewById<AccountView>(R.id.switchPrivacy)
            ?.let { pv ->
                pv.switch?.setOnCheckedChangeListener { button, isChecked ->
                    onPrivacyToggled(button, isChecked)
                }
            }

    }
    // endregion

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework attaches the view itself.
        return inflater.inflate(R.layout.privacy_fragment, container, false)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun isOverlayToolbar(): Boolean {
        return false
    }

}
