/*
 * Shows the diagnostic screen for one vehicle: the user picks a vehicle, its details and health
 * items are fetched, and the screen shows a fault summary and status list, with links to start a
 * scan or view the faults. The selected vehicle id, its list position, the health items, the
 * serial number and the vehicle name are shared state that every path reads and updates. On each
 * resume the id is turned into a position in the activity's vehicle list, which starts a chain of
 * calls: vehicle detail, then vehicle condition, then the summary and list update. That state is
 * written to the saved instance bundle, restored in onCreateView, and filled from the fragment
 * arguments in onViewCreated only when it is still incomplete.
 */
package com.octo.mbcd.consumer.ui.fragment.diagnostic

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.HealthStatusAdapter
import app.adapters.VehicleAdapter
import app.attrs.ResourceIds
import app.datetime.ConfirmDialog
import app.datetime.IntentKeys
import app.fragment.NotificationFragment
import app.ui.loadImage
import app.ui.visible
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.VehicleDetailRequest
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import com.octo.mbcd.consumer.model.HealthItem
import com.octo.mbcd.consumer.model.Vehicle
import com.octo.mbcd.consumer.model.VehicleDetailResponse
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.fragment.profile.ProfileFragment
import com.octo.mbcd.consumer.ui.view.HomeToolbar
import com.octo.mbcd.consumer.ui.view.NoPaddingTextView
import viewmodel.VehicleDetailViewModel

class DiagnosticFragment : BaseFragment() {
    /**
     * Copy of the activity's vehicle list, taken on each refresh. The selection sheet shows this
     * list.
     */
    private var vehicles: List<Vehicle>? = null
    /**
     * Last loaded health items, which hold both "Fault Code" and "Status" entries. They are passed
     * on to the faults screen, and the first entry's dateRead is sent as the last scan date.
     */
    private var healthItems: ArrayList<HealthItem>? = null
    private var healthItemAdapter: HealthStatusAdapter? = null

    private val tag: String = DiagnosticFragment::class.java.simpleName
    /**
     * Index into the activity's vehicle list; -1 means no vehicle is resolved yet. It is set by
     * refreshSelectedVehicle and also by the sheet listener as soon as a row is tapped.
     */
    private var selectedVehiclePosition = -1

    private var vehicleName: String = ""
    private var selectedVehicleId = -1
    /**
     * Empty means the vehicle has no scanned diagnostic device, and onStartDiagnosticClick then
     * refuses to start a scan.
     */
    private var serialNumber: String = ""
    private val keySelectedPosition = "KEY_SELECTED_POSITION_STATE"
    private val keyVehicleId = "KEY_CONSUMER_VEHICLE_ID_STATE"

    override fun isBackEnabled(): Boolean = true

    /**
     * Turns selectedVehicleId into a position. For example, vehicles with ids [7, 12, 30] and a
     * selected id of 12 give position 1, and vehicle 12 is loaded. An unknown id gives -1 and
     * nothing is loaded. If the activity has no list, the old position is kept.
     */
    private fun refreshSelectedVehicle() {
        vehicles = (activity as? MainActivity)?.vehicles
        selectedVehiclePosition = vehicles?.indexOfFirst {
            it.consumerVehicleId == selectedVehicleId
        } ?: selectedVehiclePosition

        if (selectedVehiclePosition > -1) loadVehicleDetail(vehicles?.get(selectedVehiclePosition))
    }

    override fun onViewCreated(view: View, s: Bundle?) {
        super.onViewCreated(view, s)
        // Fall back to the arguments when no complete state was restored
        val needsArguments = (selectedVehicleId == -1 || selectedVehiclePosition == -1 || healthItems.isNullOrEmpty())
        if (needsArguments) {
            arguments?.apply {
                val keys = IntentKeys
                selectedVehicleId = getInt(keys.consumerVehicleIdKey, selectedVehicleId)
                healthItems = getParcelableArrayList(keys.diagnosticDtcsKey) ?: healthItems
            }
        }

        (findCachedView(ResourceIds.bt_select_vehicle) as Button).setOnClickListener {
            showVehicleSelectionSheet()
        }
        (findCachedView(ResourceIds.home_toolbar) as HomeToolbar)
            .findViewById<ImageView>(R.id.profile_btn).setOnClickListener {
                onProfileIconClick(it)
            }

        (findCachedView(ResourceIds.iv_start_diagnostic) as ImageView).setOnClickListener {
            onStartDiagnosticClick(it)
        }

        (findCachedView(ResourceIds.cl_faults) as ConstraintLayout).setOnClickListener {
            onFaultsClick(it)
        }

        (findCachedView(ResourceIds.home_toolbar) as HomeToolbar?)?.apply {
            setOnNotificationClick {
                NotificationFragment().show(parentFragmentManager, "notification")
            }
        }

        (findCachedView(ResourceIds.swipe_refresh) as SwipeRefreshLayout).setOnRefreshListener {
            onRefresh()
        }

        // A new adapter is made for each view. It stays empty until health items arrive through
        // updateStatusItems.
        healthItemAdapter = HealthStatusAdapter()
        (findCachedView(ResourceIds.rv_health_status) as RecyclerView).adapter = healthItemAdapter
    }

    /**
     * Runs before onViewCreated, so state restored here decides whether onViewCreated still reads
     * the arguments. The items are reset to an empty list first, then replaced by the saved list
     * when a bundle exists.
     */
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        healthItems = ArrayList()

        savedInstanceState?.apply {
            selectedVehicleId = getInt(keyVehicleId)
            selectedVehiclePosition = getInt(keySelectedPosition)
            healthItems = getParcelableArrayList(IntentKeys.diagnosticDtcsKey)
        }

        return inflater.inflate(R.layout.fragment_diagnostic_scan, parent, false)
    }

    /**
     * A scan can only start for a vehicle with a serial number, no background SDK read running,
     * and Bluetooth and location passing the activity's check. Otherwise a dialog is shown and
     * nothing is opened.
     */
    private fun onStartDiagnosticClick(view: View) {
        if (!TextUtils.isEmpty(serialNumber)) {
            if (EasyDiagConnectionService.isSdkReading()) {
                ConfirmDialog.Builder(requireContext())
                    .setTitle(getString(R.string.cannot_execute_diagnostic))
                    .setMessage(getString(R.string.background_diagnostic_running))
                    .setNeutral(getString(R.string.close), object : ConfirmDialog.DialogListener {
                    })
                    .build().show()
                return
            }
            
            if (!(activity as? MainActivity)!!.checkBluetoothAndLocation()) return
            val bundle = Bundle()
            val keys = IntentKeys

            bundle.apply {
                putInt(keys.consumerVehicleIdKey, selectedVehicleId)
                putString(keys.vehicleNameKey, vehicleName)
                putString(keys.serialNumberKey, serialNumber)

                // The last scan date is taken from the first item only, and only when items exist.
                if (healthItems!!.isNotEmpty()) {
                    putString(keys.lastScanKey, healthItems?.get(0)?.dateRead!!)
                }
            }
            val fragment = DiagnosticScanFragment()
            fragment.arguments = bundle
            (activity as? MainActivity)?.apply {
                showFragment((activity as MainActivity).containerId, fragment, true)
            }
        } else {
            // With no serial number the user is asked to pick another vehicle; "yes" reopens the
            // selection sheet and "no" only closes the dialog.
            ConfirmDialog.Builder(requireActivity()).setCancelable(false)
                .setTitle(getString(R.string.diagnostics_not_available))
                .setMessage(getString(R.string.vehicle_has_no_diagnostic_device_choose_different_one))
                .setPositive(getString(R.string.yes), object : ConfirmDialog.PositiveListener {
                    override fun onClick(dialog: AlertDialog) {
                        super.onClick(dialog)
                        showVehicleSelectionSheet()
                    }
                })
                .setNegative(getString(R.string.no), object : ConfirmDialog.NegativeListener {
                })
                .build().show()
        }
    }

    /**
     * Passes the current health items as they are, including an empty list or null, to the faults
     * screen.
     */
    private fun onFaultsClick(view: View) {
        val bundle = Bundle()

        bundle.apply {
            putParcelableArrayList(IntentKeys.diagnosticDtcsKey, healthItems)
        }

        val fragment = DiagnosticFaultsFoundFragment()
        fragment.arguments = bundle
        (activity as? MainActivity)?.apply {
            showFragment((activity as MainActivity).containerId, fragment, true)
        }
    }

    /**
     * Builds the vehicle picker each time it is called. The adapter gets a copy of the list and
     * the current vehicle id so it can mark that vehicle. Tapping outside does not dismiss it; the
     * choice is applied by the Done button.
     */
    private fun showVehicleSelectionSheet() {
        val bottomSheetDialog = BottomSheetDialog(requireActivity(), R.style.CustomBottomSheetDialog)
        bottomSheetDialog.apply {
            val bottomSheet = LayoutInflater.from(requireActivity())
                .inflate(R.layout.layout_bsd_diagnostic_select_vehicle, findCachedView(ResourceIds.ll_container) as LinearLayout?, false)
            val headerDialog = bottomSheet.findViewById<RelativeLayout>(R.id.include_header_dialog)
            val tvBtnClose = headerDialog.findViewById<TextView>(R.id.tv_close_dialog)
            val viewRowName = headerDialog.findViewById<View>(R.id.view_dash)

            val recyclerView = bottomSheet.findViewById<RecyclerView>(R.id.rv_vehicles)
            tvBtnClose.visibility = View.GONE
            viewRowName.visibility = View.VISIBLE

            val btDone = bottomSheet.findViewById<Button>(R.id.bt_done)
            val vehicleAdapter = vehicles?.let {
                VehicleAdapter(requireContext(), it.toMutableList(), selectedVehicleId, false)
            }
            recyclerView.apply {
                layoutManager = LinearLayoutManager(requireContext())
                adapter = vehicleAdapter
                setHasFixedSize(true)
                isNestedScrollingEnabled = true
            }

            vehicles?.apply {
                vehicleAdapter?.updateVehicles(toMutableList())
            }

            // Writes the tapped position straight into the fragment's state, before Done is
            // pressed.
            vehicleAdapter?.listener = (object : VehicleAdapter.OnVehicleSelectedListener {
                override fun onVehicleSelected(position: Int) {
                    Log.d(tag, "onSelectVehicle: $position")
                    selectedVehiclePosition = position
                }
            })

            btDone.setOnClickListener {
                onVehicleSelectionConfirmed(bottomSheetDialog, it)
            }
            setContentView(bottomSheet)
            setCanceledOnTouchOutside(false)
            dismissWithAnimation = true
            show()
        }
    }

    /**
     * Looks up the chosen position in the activity's current vehicle list, not the fragment's
     * copy, and does nothing when the position is out of range (for example -1). A vehicle without
     * a serial number can still be kept by answering "no", which applies it just like a vehicle
     * with a serial number.
     */
    private fun onVehicleSelectionConfirmed(bottomSheetDialog: BottomSheetDialog, view: View) {
        bottomSheetDialog.dismiss()

        val vehicle = (activity as? MainActivity)?.vehicles?.getOrNull(
            selectedVehiclePosition
        ) ?: return
        val serialNumber = vehicle?.scannedSerialNumber ?: ""

        if (TextUtils.isEmpty(serialNumber)) {
            ConfirmDialog.Builder(requireActivity()).setCancelable(false)
                .setTitle(getString(R.string.diagnostics_not_available))
                .setMessage(getString(R.string.vehicle_has_no_diagnostic_device_choose_different_one))
                .setPositive(getString(R.string.yes), object : ConfirmDialog.PositiveListener {
                    override fun onClick(dialog: AlertDialog) {
                        super.onClick(dialog)
                        showVehicleSelectionSheet()
                    }
                })
                .setNegative(getString(R.string.no), object : ConfirmDialog.NegativeListener {
                    override fun onClick(dialog: AlertDialog) {
                        super.onClick(dialog)
                        if (vehicle != null) selectedVehicleId = vehicle.consumerVehicleId
                        (activity as? MainActivity)?.setPendingIndex(selectedVehiclePosition)

                        loadVehicleDetail(vehicle)
                    }
                })
                .build().show()
        } else {
            if (vehicle != null) selectedVehicleId = vehicle.consumerVehicleId
            (activity as? MainActivity)?.setPendingIndex(selectedVehiclePosition)
            loadVehicleDetail(vehicle)
        }
    }

    private fun onRefresh() {
        refreshSelectedVehicle()
    }

    /**
     * With isStart true the tile shows a loading state: "-" in green, with fault codes not
     * counted. Otherwise fault codes are counted. For types [Fault Code, Status, Fault Code] the
     * count is 2, so the alert icon replaces the count text and both labels turn to the error
     * color.
     */
    @SuppressLint("ResourceAsColor")
    private fun updateHealthSummary(dtcs: ArrayList<HealthItem>?, isStart: Boolean = false) {
        var faultCodes = 0

        if (!isStart && dtcs != null && !dtcs!!.isEmpty()) {
            for (item in dtcs) {
                if (item.type == "Fault Code") {
                    ++faultCodes
                }
            }
        }

        (findCachedView(ResourceIds.cl_faults) as ConstraintLayout).isEnabled = !(dtcs == null || dtcs!!.isEmpty())

        (findCachedView(ResourceIds.iv_faults_alert) as ImageView).visibility = View.INVISIBLE
        (findCachedView(ResourceIds.tv_faults_count) as TextView).visibility = (View.VISIBLE)

        if (!isStart) {
            if (faultCodes > 0) {
                (findCachedView(ResourceIds.iv_faults_alert) as ImageView).visibility = View.VISIBLE
                (findCachedView(ResourceIds.tv_faults_count) as TextView).visibility = (View.INVISIBLE)
            }

            (findCachedView(ResourceIds.tv_faults_count) as TextView).text = ("0")
        } else {
            (findCachedView(ResourceIds.tv_faults_count) as TextView).text = ("-")
        }

        if (faultCodes > 0) {
            (findCachedView(ResourceIds.tv_faults_count) as TextView).setTextColor(ContextCompat.getColor(requireContext(), R.color.color_text_error))
            (findCachedView(ResourceIds.tv_faults_label) as NoPaddingTextView).setTextColor(ContextCompat.getColor(requireContext(), R.color.color_text_error))
        } else {
            (findCachedView(ResourceIds.tv_faults_count) as TextView).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorGreenPrimary))
            (findCachedView(ResourceIds.tv_faults_label) as NoPaddingTextView).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorGreenPrimary))
        }
        updateStatusItems(dtcs)
    }

    /**
     * Only "Status" items are shown in the list, sorted by condition in descending order. A null
     * list clears the adapter.
     */
    private fun updateStatusItems(dtcs: ArrayList<HealthItem>?) {
        val healthStatusItems = ArrayList<HealthItem>()

        dtcs?.forEach { item ->
            if (item.type == "Status") healthStatusItems.add(item)
        }

        healthStatusItems.sortByDescending { it.condition }

        healthItemAdapter?.setItems(healthStatusItems)
    }

    private fun onProfileIconClick(view: View) {
        // A new ProfileFragment is created only to call isProfileOpen; the profile screen is
        // pushed only when that returns false.
        if (!ProfileFragment().isProfileOpen()) {
            (activity as? MainActivity)?.apply {
                showFragmentWithBackStack(ProfileFragment(), true, true)
            }
        }
    }

    /**
     * Starts the loading chain. It first resets the summary to the loading state and shows the
     * refresh spinner. Serial and name fall back to their previous values when the vehicle is
     * null. A new view model is made for each call, and its result is observed with the view
     * lifecycle, so results arriving after the view is destroyed are not delivered.
     */
    private fun loadVehicleDetail(vehicle: Vehicle?) {
        updateHealthSummary(healthItems, true)
        serialNumber = vehicle?.scannedSerialNumber ?: serialNumber
        vehicleName = vehicle?.vehicleName ?: vehicleName

        (findCachedView(ResourceIds.swipe_refresh) as SwipeRefreshLayout?)?.isRefreshing = true

        val vehicleDetailViewModel = VehicleDetailViewModel(repository = ApiRepository(ApiService.Factory.create()), router, this, this.viewLifecycleOwner)

        vehicleDetailViewModel.getVehicleDetail(
            VehicleDetailRequest(sessionStore.getConsumerId(), vehicle?.consumerVehicleId),
            sessionStore.token
        ).observe(viewLifecycleOwner) {
            onVehicleDetailLoaded(vehicle, it)
        }
    }

    /**
     * Second step of the chain. It fills in the name, image and plate (the plate view is hidden
     * when blank), and only then requests the vehicle condition. Health items therefore always
     * arrive after the detail response.
     */
    private fun onVehicleDetailLoaded(vehicle: Vehicle?, vehicleDetailResponse: VehicleDetailResponse) {
        vehicleName = vehicleDetailResponse.vehicleName!!

        (findCachedView(ResourceIds.tv_vehicle_name) as TextView).text = vehicleName
        (findCachedView(ResourceIds.iv_vehicle) as ImageView).loadImage(vehicleDetailResponse.image)

        (findCachedView(ResourceIds.tv_vehicle_model) as TextView).apply {
            text = vehicleDetailResponse.plateNumber
            visible(!vehicleDetailResponse.plateNumber.isBlank())
        }

        VehicleDetailViewModel(repository = ApiRepository(ApiService.Factory.create()), router, this)
            .run {
                this.getVehicleCondition(
                    VehicleDetailRequest(sessionStore.getConsumerId(), vehicle?.consumerVehicleId)
                ).observe(viewLifecycleOwner) {
                    onHealthItemsLoaded(it)
                }
            }
    }

    private fun onHealthItemsLoaded(t: List<HealthItem>?) {
        // An empty or null result shows the "no status" label in place of the list.
        if (t.isNullOrEmpty()) {
            (findCachedView(ResourceIds.tv_no_status) as TextView).setVisibility(View.VISIBLE)
            (findCachedView(ResourceIds.rv_health_status) as RecyclerView).setVisibility(View.GONE)
        }else {
            (findCachedView(ResourceIds.tv_no_status) as TextView).setVisibility(View.GONE)
            (findCachedView(ResourceIds.rv_health_status) as RecyclerView).setVisibility(View.VISIBLE)
        }

        // Copies the result so that healthItems is a list the fragment owns. The chain ends here
        // with the refresh spinner stopped.
        healthItems = ArrayList(t!!)
        updateHealthSummary(healthItems)
        (findCachedView(ResourceIds.swipe_refresh) as SwipeRefreshLayout?)?.isRefreshing = false
    }

    override fun onResume() {
        super.onResume()
        Log.d(tag, "onResume")
        // With no vehicle chosen yet, the vehicle at the activity's selectedVehicleIndex is used.
        if (selectedVehicleId == -1) {
            selectedVehicleId = (activity as? MainActivity)?.run {
                vehicles?.getOrNull(selectedVehicleIndex)?.consumerVehicleId
            } ?: -1
        }

        Log.i(tag,"selectedVehicleId: $selectedVehicleId")

        // Runs on every resume, so returning from the scan or faults screens reloads the selected
        // vehicle.
        refreshSelectedVehicle()
    }



    override fun onSaveInstanceState(outState: Bundle) {
        outState.apply {
            putInt(keyVehicleId, selectedVehicleId)
            putInt(keySelectedPosition, selectedVehiclePosition)
            // Items are saved only when non-null; on restore a missing key leaves healthItems as
            // whatever getParcelableArrayList returns for it.
            healthItems?.apply {putParcelableArrayList(IntentKeys.diagnosticDtcsKey, this)}
        }

        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        Log.d(tag, "onStop")
        super.onStop()
    }

    /**
     * Stops the refresh spinner so a failed request does not leave it running, then shows the
     * error through the base class.
     */
    override fun showError(message: String) {
        (findCachedView(ResourceIds.swipe_refresh) as SwipeRefreshLayout?)?.isRefreshing = false

        super.showError(message)
    }

    /**
     * Maps resource ids to views already found in the current view.
     */
    val viewCache15: MutableMap<Int, View> = mutableMapOf<Int, View>()

    /**
     * Returns the cached view, or looks it up in the fragment's view and caches it. It returns
     * null without caching when there is no view yet or the id is not in the layout.
     */
    fun findCachedView(i: Int): View? {
        viewCache15[i]?.let { return it }
        val found = this.view?.findViewById<View>(i) ?: return null
        viewCache15[i] = found
        return found
    }

    override fun isOverlayToolbar(): Boolean {
        return false
    }

    override fun clearViewCache() {
        viewCache15.clear()
    }
    /**
     * The cache is cleared with the view, so a recreated view never gets views from the destroyed
     * one.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
