/*
 * Shows one vehicle's detail screen and handles updating and deleting it. onViewCreated reads the
 * vehicle from the fragment arguments, builds the view models and requests the vehicle detail.
 * When the detail arrives, bindVehicleDetail fills the screen and keeps the response for the
 * update dialog and the delete flow. A confirmed, successful delete drops the vehicle from
 * MainActivity's list, disconnects the diagnostic device if it matches this VIN, and shows a
 * success screen that leads back to the garage.
 */
package com.octo.mbcd.consumer.ui.fragment.garage

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import app.servicedialog.AccountViewModel
import app.attrs.ResourceIds
import app.ble.Logger
import app.datetime.ConfirmDialog
import app.datetime.DateUtils
import app.datetime.IntentKeys
import app.invite.EditDriversFragment
import app.invite.EditVehicleFragment
import app.ui.CalendarHelper
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.DeleteVehicleDetailRequest
import com.octo.mbcd.consumer.api.requestobject.VehicleDetailRequest
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import com.octo.mbcd.consumer.model.DeleteVehicleDetailResponse
import com.octo.mbcd.consumer.model.Vehicle
import com.octo.mbcd.consumer.model.VehicleDetailResponse
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.fragment.SuccessFragment
import viewmodel.VehicleDetailViewModel
import viewmodel.VehiclesViewModel

/***
 * This fragment is responsible for displaying the home car information
 */
class HomeCarFragment : BaseFragment() {
    /**
     * Set only by bindVehicleDetail and null until the detail has loaded. The update dialog
     * receives it as it is, and the delete flow reads its VIN for logging and for the device
     * check.
     */
    var vehicleDetailResponse: VehicleDetailResponse? = null
        private set
    var vehicleDetailViewModel: VehicleDetailViewModel? = null

    override fun isOverlayToolbar(): Boolean = false
    var viewModel: AccountViewModel? = null
    /**
     * Comes from the "vehicle" argument. Its consumerVehicleId keys the detail request, the delete
     * request and the removal from MainActivity's list.
     */
    var vehicle: Vehicle? = null
    var presenter: VehiclesViewModel? = null

    /**
     * Return true to handle back press action
     * Return false to pass to Activity
     */
    override fun isBackEnabled(): Boolean {
        (activity as? MainActivity)?.setBottomNavigationVisible(true)
        return true
    }

    private fun onVehicleDetailLoaded(vehicleDetailResponse: VehicleDetailResponse?) {
        // Null emissions from the detail load are ignored, so the screen keeps whatever it showed
        // before.
        if (vehicleDetailResponse != null) {
            bindVehicleDetail(vehicleDetailResponse)
        }
    }

    /**
     * bind information to view
     */
    fun bindVehicleDetail(vehicleDetailResponse: VehicleDetailResponse) {
        this.vehicleDetailResponse = vehicleDetailResponse
        CalendarHelper.loadImage(requireView().findViewById<ImageView>(R.id.car_iv), vehicleDetailResponse.image)
        requireView().findViewById<TextView>(R.id.plate_tv)?.text = vehicleDetailResponse.plateNumber
        // The name falls back from nickname to model to VIN, taking the first one that is not
        // blank; for example, nickname "  " with model "Sedan" shows "Sedan".
        if(!vehicleDetailResponse.nickName.isBlank()) {
            requireView().findViewById<TextView>(R.id.name_tv)?.text = vehicleDetailResponse.nickName
        } else if(!vehicleDetailResponse.model.isBlank()) {
            requireView().findViewById<TextView>(R.id.name_tv)?.text = vehicleDetailResponse.model
        } else {
            requireView().findViewById<TextView>(R.id.name_tv)?.text = vehicleDetailResponse.vin
        }
        // Blank odometer and battery texts show "--" instead of an empty field.
        requireView().findViewById<TextView>(R.id.odometer_tv)?.text =
            if (vehicleDetailResponse.odometerForDisplay.isBlank() ) "--" else vehicleDetailResponse.odometerForDisplay
        requireView().findViewById<TextView>(R.id.battery_tv)?.text =
            if (!vehicleDetailResponse.batteryForDisplay.isBlank()) vehicleDetailResponse.batteryForDisplay else "--"
        val lastDate = vehicleDetailResponse.dateLastHealthReviewed
        requireView().findViewById<TextView>(R.id.vehicle_health_text).text =
            if ((DateUtils.parseDate(lastDate)?.time ?: 0L) > 0L) DateUtils.formatDateLocalized(lastDate, context) else getString(
                R.string.never
            )
        // The device group is visible only while no serial number has been scanned for this
        // vehicle.
        CalendarHelper.setVisible(
            requireView().findViewById<Group>(R.id.device_grp),
            vehicleDetailResponse.scannedSerialNumber.isEmpty())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.home_car_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? MainActivity)?.setBottomNavigationVisible(false)
        // Everything in this block runs only when the fragment has arguments, including creating
        // both view models and loading the detail.
        arguments?.apply {
            vehicle = getParcelable<Vehicle>("vehicle")
            view.findViewById<View>(R.id.home_car_header).findViewById<TextView>(R.id.toolbar_title)
                .setText("")
            view.findViewById<View>(R.id.home_car_header).findViewById<TextView>(R.id.toolbar_title)
                .setText(
                    vehicle?.vehicleName
                )
            vehicleDetailViewModel =
                VehicleDetailViewModel(
                    ApiRepository(ApiService.Factory.create()),
                    router,
                    this@HomeCarFragment,
                    this@HomeCarFragment.getViewLifecycleOwner()
                )

            presenter = VehiclesViewModel(
                ApiRepository(ApiService.Factory.create()), router, this@HomeCarFragment
            )
            // Taken from the activity's ViewModelProvider, so the instance is shared with other
            // fragments of the same activity; showDeleteSuccess uses it to signal the deletion.
            viewModel = ViewModelProvider(requireActivity()).get(
                AccountViewModel::class.java
            )
            // get vehicle detail
            vehicleDetailViewModel?.let {
                // The detail is requested with the account id and the vehicle's consumerVehicleId,
                // and it is observed on the view lifecycle.
                it.getVehicleDetail(
                    VehicleDetailRequest(
                        sessionStore.getAccountId(),
                        vehicle?.consumerVehicleId
                    ),
                    sessionStore.email
                )?.observe(
                    viewLifecycleOwner
                ) { vehicleDetailResponse: VehicleDetailResponse? ->
                    onVehicleDetailLoaded(vehicleDetailResponse)
                }
            }
        }

        view.findViewById<View>(R.id.home_car_header).findViewById<ImageView>(R.id.toolbar_btn_left)
            .setOnClickListener { view1: View ->
                onBackClick(view1)
            }
        view.findViewById<Button>(R.id.btn_vehicle_update)?.apply {
            setOnClickListener { view1: View -> showVehicleDetailDialog(view1) }
        }
        view.findViewById<Button>(R.id.button_delete_vehicle)
            .setOnClickListener { view1: View -> showDeleteConfirmation(view1) }
        view.findViewById<TextView>(R.id.text_info)
            .setOnClickListener { view1: View -> onInfoClick(view1) }
    }

    /**
     * Shows the update dialog
     */
    private fun showVehicleDetailDialog(view: View) {
        // The dialog gets whatever response bindVehicleDetail stored last, under the key
        // VEHICLE_DETAIL.
        val args = bundleOf("VEHICLE_DETAIL" to vehicleDetailResponse)
        val fragment = EditVehicleFragment()
        fragment.show(parentFragmentManager, args)
    }

    private fun showDeleteConfirmation(view: View) {
        val dialog = ConfirmDialog.Builder(requireContext())
            .setTitle(getString(R.string.delete_vehicle_dialog_title))
            .setMessage(getString(R.string.delete_vehicle_dialog_message))
            .setPositiveButton(
                getString(R.string.delete),
                object : ConfirmDialog.PositiveListener {
                    override fun onClick(dialog: AlertDialog) {
                        super.onClick(dialog)
                        // The progress dialog shown here is dismissed in onVehicleDeleted,
                        // whatever the outcome.
                        progressDialog!!.show()
                        vehicleDetailViewModel?.apply {
                            this.deleteVehicleDetail(
                                DeleteVehicleDetailRequest(
                                    sessionStore.getAccountId(),
                                    vehicle?.consumerVehicleId
                                ), sessionStore.email
                            )
                                ?.observe(
                                    viewLifecycleOwner
                                ) { vehicleDetailResponse: DeleteVehicleDetailResponse ->
                                    onVehicleDeleted(
                                        this@HomeCarFragment,
                                        vehicleDetailResponse
                                    )
                                }
                        }

                    }
                })
            .setNegativeButton(getString(R.string.cancel), object : ConfirmDialog.NegativeListener {})
        dialog.build().show()
    }

    /**
     * On failure only the progress dialog closes; the screen stays and nothing is removed.
     */
    private fun onVehicleDeleted(fragment: HomeCarFragment, response: DeleteVehicleDetailResponse) {
        fragment.progressDialog!!.dismiss()
        if (response.isSuccess) {
            (fragment.activity as? MainActivity)?.apply {
                // Removes every entry with this vehicle's consumerVehicleId from MainActivity's
                // vehicle list.
                this.vehicles?.let {
                    it.removeAll { vehicle: Vehicle ->
                        vehicle.consumerVehicleId == fragment.vehicle?.consumerVehicleId
                    }
                }
            }
            Logger.info("Vehicle deleted (VIN: ${fragment.vehicleDetailResponse?.vin})")
            // The device is disconnected only when it is connected and reports the same VIN as the
            // deleted vehicle; a device bound to another vehicle stays connected.
            if (EasyDiagConnectionService.isDeviceConnected()) {
                // disconnect the device if it is bound to the deleted vehicle
                if (fragment.vehicleDetailResponse?.vin == EasyDiagConnectionService.vin) {
                    EasyDiagConnectionService.disconnect(fragment.context)
                }
            }
            fragment.showDeleteSuccess()
        }
    }

    fun showDeleteSuccess() {
        val successFragment = SuccessFragment()
        val arguments = bundleOf(
            IntentKeys.titleKey to getString(R.string.vehicle_deleted),
            IntentKeys.descriptionKey to getString(R.string.vhicle_deleted_message),
            "button_text" to getString(R.string.back_to_garage)
        )
        successFragment.arguments = arguments
        // Marks the deletion on the activity-scoped AccountViewModel, so observers of
        // vehicleDeletedLiveData elsewhere in the activity are notified.
        viewModel?.vehicleDeletedLiveData?.value = true

        // Pressing back on the success screen hides any progress and opens the garage, instead of
        // returning to the deleted vehicle's screen.
        successFragment.setBackPressAction { activity: Activity? ->
            (activity as? MainActivity)?.hideProgress()
            (activity as? MainActivity)?.openGarageFragment()
        }

        (activity as? MainActivity)?.showFragmentWithBackStack(successFragment, true)
    }

    // event handler
    private fun onBackClick(view: View) {
        activity?.onBackPressed()
    }

    /**
     * Handle on Info Click
     */
    private fun onInfoClick(view: View) {
        val addMembersFragment: EditDriversFragment = EditDriversFragment()
        // Shown with the child fragment manager, while the update dialog uses the parent fragment
        // manager.
        addMembersFragment.show(childFragmentManager)
    }

    companion object
}
