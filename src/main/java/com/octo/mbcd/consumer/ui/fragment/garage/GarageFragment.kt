/*
 * Shows the signed-in account's vehicles in a list and lets the user open one or start a
 * diagnostic. onViewCreated sets up the toolbar, the VehiclesViewModel and the list adapter.
 * onResume then asks the view model for the vehicles. handleVehicleResponse puts the result into
 * the adapter and tells MainActivity which vehicle is selected.
 */
package com.octo.mbcd.consumer.ui.fragment.garage

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.Group
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.VehicleListAdapter
import app.attrs.ResourceIds
import app.datetime.ConfirmDialog
import app.datetime.IntentKeys
import app.ui.CalendarHelper
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.VehiclesRequest
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import com.octo.mbcd.consumer.model.Vehicle
import com.octo.mbcd.consumer.model.VehicleResponse
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.view.ModalToolbar
import viewmodel.VehiclesViewModel

class GarageFragment : BaseFragment() {
    private val tag = GarageFragment::class.java.simpleName
    override fun isOverlayToolbar(): Boolean = false
    private var vehicles: List<Vehicle> = mutableListOf<Vehicle>()
    /**
     * Created in onViewCreated, which runs before onResume, so it is already set when onResume
     * dereferences it.
     */
    var presenter: VehiclesViewModel? = null
        private set
    private var adapter: VehicleListAdapter? = null

    override fun isBackEnabled(): Boolean = true

    override fun onResume() {
        super.onResume()
        Log.d(tag, "onResume")
        // The load needs a login response on MainActivity; without one no request is made and no
        // progress dialog is shown.
        val mainActity = activity as? MainActivity
        if (mainActity?.loginResponse != null) {
            progressDialog?.show()
            // Each resume starts a fresh load and adds an observer tied to the view lifecycle, so
            // results stop arriving once the view is destroyed.
            presenter!!.loadVehicles(
                VehiclesRequest(
                    sessionStore.getAccountId(), sessionStore.decryptedEmail
                ), requireContext(), viewLifecycleOwner
            ).observe(
                viewLifecycleOwner
            ) { vehicleResponse: VehicleResponse -> handleVehicleResponse(vehicleResponse) }
        }

    }

    private fun handleVehicleResponse(vehicleResponse: VehicleResponse) {
        val selectedVehicleId = vehicleResponse.selectedVehicleId
        // When the server names a selected vehicle, MainActivity gets that vehicle's position in
        // the returned list plus the selection itself. indexOfFirst gives -1 if nothing matches;
        // for example, ids [a, b, c] with b selected gives 1.
        if (null != selectedVehicleId) {
            (activity as? MainActivity)?.setPendingIndex(
                vehicleResponse.vehicles.indexOfFirst { it.consumerVehicleId == selectedVehicleId.vehicleId }
            )
            (activity as? MainActivity)?.setSelectedVehicle(
                selectedVehicleId
            )
        }
        progressDialog?.dismiss()
        vehicles = mutableListOf<Vehicle>()
        adapter?.setVehicles(vehicleResponse.vehicles.toMutableList())

        // The placeholder group shows when the adapter ends up with no vehicles, and also when the
        // adapter itself is null.
        CalendarHelper.setVisible(
            requireView().findViewById<Group>(R.id.placeholder),
            adapter?.getVehicles().isNullOrEmpty()
        )

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.garage_fragment, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        this.setRootLayout(view.findViewById<CoordinatorLayout>(R.id.root_ll))
        this.setToolbar(view.findViewById<ModalToolbar>(R.id.modal_toolbar))
        super.onViewCreated(view, savedInstanceState)
        arguments?.apply {
            // The close button follows the canGoBack argument, which reads as false when the key
            // is absent; with no arguments at all the toolbar is left unchanged.
            toolbar?.hasCloseBtn = getBoolean(IntentKeys.canGoBackKey)
        }
        (activity as? MainActivity)?.setBottomNavigationVisible(true)

        Log.d(tag, "onViewCreated")
        (activity as? MainActivity)?.setVehicleViewVisible(false)
        presenter = VehiclesViewModel(
            ApiRepository(ApiService.Factory.create()), router, this
        )

        // setup recycleview
        adapter = VehicleListAdapter()
        view.findViewById<RecyclerView>(R.id.vehicles_rv).adapter = adapter
        view.findViewById<RecyclerView>(R.id.vehicles_rv).layoutManager =
            LinearLayoutManager(requireContext())
        this.adapter?.setOnVehicleClick { vehicle: Vehicle ->
            (activity as? MainActivity)?.openHomeCarFragment(
                vehicle
            )
        }

        view.findViewById<Button>(R.id.diagnostic_btn)
            .setOnClickListener { view1: View ->
                val activity = requireActivity() as MainActivity
                // A diagnostic already reading in the background blocks a new one: the dialog is
                // shown, and the early return skips openDiagnostic.
                if (EasyDiagConnectionService.isSdkReadyAndReading()) {
                    return@setOnClickListener ConfirmDialog.Builder(activity)
                        .setTitle(getString(R.string.cannot_execute_diagnostic))
                        .setMessage(getString(R.string.background_diagnostic_running))
                        .setNeutralButton(
                            getString(R.string.close),
                            object : ConfirmDialog.DialogListener {})
                        .build().show()
                }
                activity.openDiagnostic()
            }
    }
}
