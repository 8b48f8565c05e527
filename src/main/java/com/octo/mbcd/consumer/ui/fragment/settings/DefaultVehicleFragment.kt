/*
 * Lists the user's vehicles and lets one be picked as the selected vehicle. When the view is
 * created, it copies the vehicles MainActivity has loaded into a local list, flags the one
 * matching the activity's selected vehicle, and binds that list to a VehicleSwitchAdapter. Tapping
 * a row starts a main-thread coroutine. It moves the selected flag, notifies the listener and the
 * activity, observes the stored selection for the session email, and may start detection. After a
 * short pause it posts loading to the shared view model and dismisses the progress dialog.
 */
package com.octo.mbcd.consumer.ui.fragment.settings

import app.servicedialog.AccountViewModel
import app.adapters.VehicleSwitchAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.model.Vehicle
import com.octo.mbcd.consumer.roomdatabase.entities.SelectedVehicleEntity
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.view.ModalToolbar
import app.datetime.ConsumerPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.ble.Logger
import viewmodel.VehiclesViewModel

class DefaultVehicleFragment : BaseFragment() {

    var vehicleSelector: VehiclesViewModel? = null

    var sharedViewModel: AccountViewModel? = null

    /**
     * The adapter is given this same list object, so selection flags changed here are what it
     * shows after refresh.
     */
    val vehicles = mutableListOf<Vehicle>()
    /**
     * Gets the tapped vehicle's name on every selection; does nothing until a caller replaces it.
     */
    var vehicleSelectedListener: (String) -> Unit = {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rootLayout = requireView().findViewById<ConstraintLayout>(R.id.root_ll)
        toolbar = requireView().findViewById<ModalToolbar>(R.id.tbr_default_vehicle)

        // Scoped to the activity, so other fragments of the same activity get this same
        // AccountViewModel instance.
        sharedViewModel = ViewModelProvider(requireActivity()).get(AccountViewModel::class.java)
        vehicleSelector = VehiclesViewModel(
                ApiRepository(ApiService.Factory.create()),
                router,
                this
        )

        // Called only after rootLayout, toolbar and both view models are assigned.
        super.onViewCreated(view, savedInstanceState)

        (activity as? MainActivity)?.whenVehiclesLoaded { list ->
            vehicles.clear()
            // A null list leaves vehicles empty after the clear.
            list?.let { it.toMutableList() }?.let { vehicles.addAll(it) }
        }

        val currentSelectedVehicle = (activity as? MainActivity)?.selectedVehicle
        // Matches consumerVehicleId to the activity's vehicleId. With no selected vehicle or no
        // match, every flag stays as it was.
        val vehicle = vehicles.firstOrNull { currentSelectedVehicle != null && it.consumerVehicleId == currentSelectedVehicle.vehicleId}
        vehicle?.selected = true

        // Passes 0 as the selected id when the activity has no selected vehicle.
        val vehicleAdapter = VehicleSwitchAdapter(requireContext(), vehicles, currentSelectedVehicle?.vehicleId ?: 0,)

        requireView().findViewById<RecyclerView>(R.id.rv_vehicles).adapter = vehicleAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_vehicles).layoutManager = LinearLayoutManager(requireContext())

        vehicleAdapter.onCheckedChange = { position ->
            progressDialog?.show()
            CoroutineScope(Dispatchers.Main).launch {

                // Clearing every flag first leaves exactly one vehicle selected, the one at the
                // tapped position.
                vehicles.forEach { vehicle -> vehicle.selected = false }
                vehicles[position].selected = true
                // Posting defers the refresh to a later pass of the main message queue, after this
                // coroutine suspends or finishes.
                requireView().findViewById<RecyclerView>(R.id.rv_vehicles).post {
                    vehicleAdapter.refresh()
                }
                vehicleSelectedListener.invoke(vehicles[position].vehicleName)
                (activity as? MainActivity)?.setSelectedVehicleIndex(position)
                // The switch goes to the tapped vehicle; it runs only when a vehicle was selected
                // when the view was created.
                currentSelectedVehicle?.let { (activity as? MainActivity)?.switchVehicle(
                    vehicles[position].consumerVehicleId,
                    vehicles[position].scannedSerialNumber
                ) }

                // Each tap adds another observer bound to the view lifecycle. Unlike the safe
                // calls above, these casts require the host to be MainActivity.
                vehicleSelector?.getSelectedVehicle(sessionStore.email)?.observe(
                    viewLifecycleOwner,
                    Observer<SelectedVehicleEntity?> { selectedVehicleEntity ->
                        (activity as MainActivity).setSelectedVehicle(selectedVehicleEntity)
                    }
                )

                (activity as MainActivity).setPendingIndex(position)

                // Detection starts only when the stored preference enables background operation.
                if (ConsumerPreferences(requireActivity()).isBackgroundEnabled) {
                    (activity as? MainActivity)?.checkPermissionsAndStartDetection()
                } else {
                    Logger.instance.log("Background not enabled")
                }

                // Suspends for 200 ms without blocking the main thread, so the dialog stays
                // visible briefly before loading is posted.
                delay(200)
                sharedViewModel?.loading?.postValue(true)
                progressDialog?.dismiss()

            }
        }

    }

    /**
     * Inflates without attaching. The container only supplies layout parameters.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.default_vehicle_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun isOverlayToolbar(): Boolean = false

}
