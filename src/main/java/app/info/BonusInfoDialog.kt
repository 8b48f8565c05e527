/*
 * Shows a modal built from the fragment_info_reward layout with a close_tv text view that
 * dismisses it. onCreateView inflates the layout without attaching it, and onViewCreated wires the
 * close click once the view exists.
 */
package app.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.attrs.ResourceIds
import app.ui.fragments.BaseModalFragment
import com.octo.mbcd.consumer.R

class BonusInfoDialog : BaseModalFragment(false) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireView() returns the view just created by onCreateView, so the lookup is valid
        // here.
        requireView().findViewById<TextView>(R.id.close_tv).setOnClickListener {
            dismiss()
        }
    }

    override fun onCreateView(layoutInflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return layoutInflater.inflate(R.layout.fragment_info_reward, container, false)
    }

    /**
     * Only delegates to the base class.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
