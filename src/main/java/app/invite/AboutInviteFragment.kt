/*
 * Shows an informational modal, inflated from a fixed layout, that closes when touched outside;
 * once its view exists, the toolbar found in that layout is handed to the base class.
 */
package app.invite

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.attrs.ResourceIds
import app.ui.fragments.BaseModalFragment
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.ui.view.ModalToolbar

class AboutInviteFragment : BaseModalFragment(
    closeOnTouchOutside = true
) {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.about_invite_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binding waits until onViewCreated because requireView throws before onCreateView has
        // returned a view.
        bindToolbar(requireView().findViewById<ModalToolbar>(R.id.toolbar))
    }
}
