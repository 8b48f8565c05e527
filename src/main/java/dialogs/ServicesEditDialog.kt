/*
 * Fills a modal list from the fragment's "services" argument and the saved distance setting, then
 * wires the adapter's two clicks. A row click chains three callbacks: ServiceUpdateDialog hands
 * its records to onUpdate, and onUpdate's answer refreshes the rows and is passed back to the
 * update dialog. The schedule click leaves this dialog for the appointment form.
 */
package dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ServiceDetailAdapter
import app.datetime.distanceUnit
import app.servicedialog.ServiceUpdateDialog
import app.ui.fragments.BaseModalFragment
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.GetVehicleServicesResponseItem
import com.octo.mbcd.consumer.model.VehicleServiceRecordsItem
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.appointments.ScheduleAppointmentFragment
import com.octo.mbcd.consumer.ui.view.ModalToolbar

/**
 * Lists a vehicle's services with their records (argument "services", the pairs built by
 * VehicleCardFragment.pairServices). Tapping a service opens ServiceUpdateDialog; its records go to
 * onUpdate, which answers with the re-paired list after the update and reload, and whether the
 * update succeeded.
 */
class ServicesEditDialog(
    private val onUpdate: (List<VehicleServiceRecordsItem>, (List<Pair<GetVehicleServicesResponseItem, VehicleServiceRecordsItem>>?, Boolean) -> Unit) -> Unit
) : BaseModalFragment() {

    private val serviceAdapter = ServiceDetailAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.services_edit_dialog, container, false)

    /**
     * The argument is read back as a generic List of Pairs. The as? cast gives null for a missing
     * argument or one of another class, which leaves the adapter empty; the element types are not
     * checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindToolbar(view.findViewById<ModalToolbar>(R.id.modal_toolbar))

        (arguments?.getSerializable("services") as? List<Pair<GetVehicleServicesResponseItem, VehicleServiceRecordsItem>>)
            ?.let { serviceAdapter.setItems(it) }
        // Rows show distances in the unit picked by the user's distance setting, read once when
        // the view is created.
        serviceAdapter.setUnit(distanceUnit(getSharedPreferences().getDistanceSetting()))

        serviceAdapter.setOnItemClick { service, record ->
            ServiceUpdateDialog(requireContext(), service, record, parentFragmentManager) { records, onResult ->
                onUpdate(records) { services, succeed ->
                    services?.let {
                        // A null list keeps the rows already shown; a new list replaces them, and
                        // notifyDataSetChanged makes the RecyclerView rebind every row.
                        serviceAdapter.setItems(it)
                        serviceAdapter.notifyDataSetChanged()
                    }
                    // The update dialog is told the outcome even when no list came back, so a
                    // failed update still ends its wait.
                    onResult(succeed)
                }
            }.showDialog()
        }
        serviceAdapter.setOnScheduleClick {
            // The dialog is dismissed before the schedule screen is shown, so it does not stay on
            // top of the new fragment; outside MainActivity only the dismiss happens.
            dismiss()
            (activity as? MainActivity)?.showFragment(ScheduleAppointmentFragment(), true)
        }

        view.findViewById<RecyclerView>(R.id.services_rv).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = serviceAdapter
        }
    }
}
