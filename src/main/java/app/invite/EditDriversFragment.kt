/*
 * Presents a modal that lists drivers and offers an info modal, an invite dialog and a close
 * button. View setup fills the fragment's drivers list with two fixed names and passes it to a new
 * adapter. An email submitted in the invite dialog flows through its listener into
 * showInviteSuccess, which asks the hosting activity to show a success screen.
 */
package app.invite

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.DriverAdapter
import app.attrs.ResourceIds
import app.datetime.IntentKeys
import app.ui.fragments.BaseModalFragment
import app.ui.fragments.SendInviteDialog
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.DriverModel
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.SuccessFragment
import com.octo.mbcd.consumer.ui.view.ModalToolbar

class EditDriversFragment : BaseModalFragment(
    closeOnTouchOutside = true
) {
    /**
     * Created in onViewCreated rather than at construction, so each new view gets its own adapter.
     */
    private var driverAdapter: DriverAdapter? = null
    /**
     * Belongs to the fragment, not the view, so it outlives view recreation.
     */
    private val drivers: MutableList<DriverModel> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.edit_drivers_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindToolbar(requireView().findViewById<ModalToolbar>(R.id.toolbar))

        // getString needs the fragment attached, which holds while onViewCreated runs.
        driverAdapter = DriverAdapter(headerTitle = getString(R.string.my_drivers))

        requireView().findViewById<RecyclerView>(R.id.driversList).apply {
            adapter = driverAdapter
            // The context-only LinearLayoutManager constructor lays items out vertically.
            layoutManager = LinearLayoutManager(this@EditDriversFragment.context)
        }

        // The list is refilled on each view creation, so a recreated view does not show the
        // entries (and the header setDrivers inserts) twice.
        drivers.apply {
            clear()
            add(DriverModel(name = "Daniel Reed"))
            add(DriverModel(name = "Chris Walker"))
        }

        driverAdapter?.setDrivers(drivers)

        (requireView().findViewById(R.id.aboutInvite) as TextView).setOnClickListener {
            val fragment = AboutInviteFragment()
            // Owned by the parent fragment manager, so this modal is not its host.
            fragment.show(parentFragmentManager)
        }

        (requireView().findViewById(R.id.sendInviteButton) as Button).setOnClickListener {
            val dialog = SendInviteDialog()
            // The listener is set before show, so every submitted email reaches showInviteSuccess.
            dialog.setOnSubmitListener { email -> showInviteSuccess(email) }
            // Using childFragmentManager makes this fragment the dialog's host, so the dialog is
            // removed along with it.
            dialog.show(childFragmentManager)
        }

        (requireView().findViewById(R.id.closeButton) as Button).setOnClickListener {
            dismiss()
        }
    }

    /**
     * If the activity is not a MainActivity, the cast yields null and no success screen is shown.
     * The description is the email, a space, then the invite_sent_done_message text.
     */
    fun showInviteSuccess(email: String){
        // Inside apply, getString would resolve to the unattached SuccessFragment, hence
        // this@EditDriversFragment.
        val fragment = SuccessFragment().apply {
            // The button text uses the literal key "button_text", not an IntentKeys constant.
            arguments = bundleOf(
                Pair(IntentKeys.TITLE, this@EditDriversFragment.getString(R.string.invite_sent)),
                Pair(IntentKeys.DESCRIPTION, "$email ${this@EditDriversFragment.getString(R.string.invite_sent_done_message)}"),
                Pair("button_text", this@EditDriversFragment.getString(R.string.done))
            )
        }

        (activity as? MainActivity)?.showFragment(fragment, true)
    }

}
