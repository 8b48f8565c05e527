/*
 * Shows one vehicle's dashboard card: its name, odometer, battery, VIN and image, a row of service
 * progress bars, and a health summary button. The vehicle arrives as a parcelable argument and is
 * applied in onViewCreated through bindVehicle. bindVehicle copies the vehicle's services,
 * records, conditions and detail into fields. It reuses service rows by their view tag and records
 * the active ids in serviceViewIds, so the next bind can remove rows that are no longer listed.
 * The services button opens an edit dialog whose edits go to the onUpdate callback, and the
 * problem button opens the diagnostic screen with the vehicle's conditions.
 */
package com.octo.mbcd.consumer.ui.fragment.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.GetVehicleServicesResponseItem
import com.octo.mbcd.consumer.model.HealthItem
import com.octo.mbcd.consumer.model.Vehicle
import com.octo.mbcd.consumer.model.VehicleDetailResponse
import com.octo.mbcd.consumer.model.VehicleServiceRecordsItem
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.fragment.diagnostic.DiagnosticFragment
import com.octo.mbcd.consumer.ui.view.ButtonListView
import com.octo.mbcd.consumer.ui.view.CircleImageView
import com.octo.mbcd.consumer.ui.view.CustomProgress
import dialogs.ServicesEditDialog
import app.ui.loadImage
import app.ui.setVisible
import app.datetime.IntentKeys
import app.datetime.distanceUnit

/**
 * onUpdate receives the edited records and the consumer vehicle id (-1 when no vehicle is bound),
 * plus a reply function that takes the updated vehicle and a success flag.
 */
class VehicleCardFragment(val onUpdate: ((List<VehicleServiceRecordsItem>, Int, (Vehicle?, Boolean) -> Unit) -> Unit)? = null) : BaseFragment() {

    /**
     * Only bindVehicle assigns this, and it does so only once a view exists.
     */
    var vehicle: Vehicle? = null
        private set
    var detail: VehicleDetailResponse? = null
    /**
     * These four fields are replaced only by non-null values, so a vehicle whose lists are null
     * keeps the previous vehicle's data.
     */
    var services: List<GetVehicleServicesResponseItem> = emptyList()
    var records: List<VehicleServiceRecordsItem> = emptyList()
    var conditions: List<HealthItem> = emptyList()
    /**
     * Holds the ids of service rows added or reused in the most recent bind;
     * removeStaleServiceViews reads it before bindVehicle clears it.
     */
    val serviceViewIds: MutableList<Int> = ArrayList()

    companion object {

        fun newInstance(item: Vehicle, onUpdate: (List<VehicleServiceRecordsItem>, Int, (Vehicle?, Boolean) -> Unit) -> Unit): VehicleCardFragment {
            val fragment = VehicleCardFragment(onUpdate)
            val bundle = Bundle()
            // Stored under IntentKeys.titleKey, the same key onViewCreated reads back.
            bundle.putParcelable(IntentKeys.titleKey, item)
            fragment.arguments = bundle
            return fragment
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The services button starts disabled and grey; bindVehicle enables it only when the
        // services list is non-empty.
        requireView().findViewById<TextView>(R.id.service).isEnabled = false
        requireView().findViewById<TextView>(R.id.service).setTextColor(requireContext().getColor(R.color.colorLiteGrey))

        // Without arguments or a stored vehicle, the card stays unbound and keeps the layout
        // defaults.
        arguments?.run {
            val item = getParcelable<Vehicle>(IntentKeys.titleKey)

            item?.let {
                bindVehicle(it)
            }
        }

        requireView().findViewById<TextView>(R.id.service)?.setOnClickListener { this.showServicesDialog(it) }

        requireView().findViewById<ButtonListView>(R.id.problem_bv)?.setOnClickListener { this.openDiagnostic(it) }

        requireView().findViewById<Button>(R.id.back)?.setOnClickListener { this.navigateBack(it) }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.card_dashboard_page_item, container, false)
    }

    override fun isOverlayToolbar(): Boolean {
        return false
    }

    fun bindVehicle(vehicle: Vehicle) {
        // Called before the view exists, this returns without storing the vehicle, so that data is
        // dropped.
        view ?: return
        this.vehicle = vehicle

        requireView().findViewById<TextView>(R.id.titleName).text = vehicle.vehicleName

        // populate ButtonListView
        requireView().findViewById<ButtonListView>(R.id.problem_bv).setVisible(true)

        if (vehicle.services != null)
            services = vehicle.services!!.toMutableList()

        if (vehicle.records != null)
            records = vehicle.records!!.toMutableList()

        if (vehicle.conditions != null)
            conditions = vehicle.conditions!!

        if (vehicle.detail != null)
            detail = vehicle.detail!!

        // show the device group or the no-device group
        requireView().findViewById<Group>(R.id.device_grp).setVisible(!vehicle.scannedSerialNumber.isNullOrEmpty())

        requireView().findViewById<Group>(R.id.no_device_grp).setVisible(vehicle.scannedSerialNumber.isNullOrEmpty())

        detail?.let {
            requireView().findViewById<TextView>(R.id.miles).text = detail?.odometerForDisplay.toString()

            // The not-available text replaces only an empty battery string.
            requireView().findViewById<TextView>(R.id.voltage).text = detail?.batteryForDisplay.toString().ifEmpty { getString(R.string.not_available_short) }

            requireView().findViewById<TextView>(R.id.vincode).text = it.vin
            requireView().findViewById<CircleImageView>(R.id.car_iv).loadImage(it.image)
        }

        val servicesContainer = requireView().findViewById<LinearLayout>(R.id.services_container)

        // Remove old service views that are no longer needed
        removeStaleServiceViews(servicesContainer, services)

        serviceViewIds.clear()

        // With an empty list, the button and placeholders keep whatever state an earlier bind
        // left.
        if (!services.isEmpty()) {
            requireView().findViewById<TextView>(R.id.service).apply {
                isEnabled = true
                setTextColor(requireContext().getColor(R.color.colorGreenPrimary))
            }

            // hide the placeholders
            requireView().findViewById<CustomProgress>(R.id.service_ph_1).setVisible(false)
            requireView().findViewById<CustomProgress>(R.id.service_ph_2).setVisible(false)

            var index = 0
            // The unit label comes from the user's distance setting in sessionStore and is shared
            // by every row.
            val unit = distanceUnit(sessionStore.getDistanceSetting())

            services.forEach { item ->
                bindServiceItem(servicesContainer, item, index++, unit)
            }
        }

        // populate ButtonListView
        requireView().findViewById<ButtonListView>(R.id.problem_bv).apply {
            // The icon and title are reset first, because a rebind reuses the same view and would
            // otherwise keep the last alert.
            this.getErrorIcon().visibility = View.INVISIBLE
            this.titleText = getString(R.string.scan_your_vehicle)

            if (!conditions.isEmpty()) {
                // The most severe condition decides the display; for example, conditions 1 and 3
                // pick 3, which shows ic_alert with the vehicle health title.
                val item = conditions.maxByOrNull { it.condition }
                item?.let {
                    this.problem = item.conditionDescription

                    when (item.condition) {

                        3 -> {
                            this.titleText = getString(R.string.vehicle_health)
                            this.getErrorIcon().setVisibility(View.VISIBLE)
                            this.getErrorIcon().setImageResource(R.drawable.ic_alert)
                        }

                        2 -> {
                            this.titleText = getString(R.string.vehicle_health)
                            this.getErrorIcon().setVisibility(View.VISIBLE)
                            this.getErrorIcon().setImageResource(R.drawable.ic_alert)
                        }

                        // Only level 1 uses ic_alert_yellow; levels 2 and 3 share ic_alert.
                        1 -> {
                            this.titleText = getString(R.string.vehicle_health)
                            this.getErrorIcon().setVisibility(View.VISIBLE)
                            this.getErrorIcon().setImageResource(R.drawable.ic_alert_yellow)
                        }

                        else -> {
                            // Any other level shows the icon with its current image and leaves the
                            // title as the scan prompt.
                            this.getErrorIcon().setVisibility(View.VISIBLE)
                        }
                    }
                }
            }
        }
    }

    fun bindServiceItem(layout: LinearLayout, item: GetVehicleServicesResponseItem?, index: Int, unit: String) {
        // An item without a serviceElementTypeId gets no row and is not tracked.
        val itemId = item?.serviceElementTypeId?.toInt() ?: return

        // Try to find existing view first
        val existingView = findServiceView(layout, itemId)
        // A reused row keeps its position in the container, while a new row is appended at the
        // end.
        val serviceItemView = existingView ?: layoutInflater.inflate(R.layout.service_view_item, layout, false)

        // Set or update the tag to identify this view
        serviceItemView.tag = "service_$itemId"

        // Update the view content directly
        serviceItemView.findViewById<CustomProgress>(R.id.progressCard).apply {
            this.unit = unit
            this.labelText = item.serviceElementDescription
            // A single space, not an empty string, is shown when no miles-left value exists.
            this.scoreText = if (item.milesToNextServiceForDisplay.isNullOrEmpty()) " " else getString(R.string.miles_left, item.milesToNextServiceForDisplay)
            this.maxText = item.milesIntervalForDisplay
            this.alertText = getString(R.string.service_required)
            // Progress is the miles already used in the interval; for example, an interval of 5000
            // with 1200 to go gives 3800 of 5000.
            this.setProgressAndMax(item.milesInterval - item.milesToNextService, item.milesInterval)
            this.color = CustomProgress.ProgressTheme.DARK
        }

        // Only add to the container if it's a new view
        if (existingView == null) {
            layout.addView(serviceItemView)
        }

        // Track this service ID as active (add it back even if reused from the existing view)
        serviceViewIds.add(itemId)
    }

    /**
     * Finds an existing service view in the container by its service ID
     * @param layout The parent container
     * @param serviceId The service element type ID to find
     * @return The matching view or null if not found
     */
    fun findServiceView(layout: LinearLayout, serviceId: Int): View? {
        // Look for a view with the matching tag
        return layout.findViewWithTag("service_$serviceId")
    }

    /**
     * Removes service views that are no longer in the service list
     */
    fun removeStaleServiceViews(layout: LinearLayout, currentServices: List<GetVehicleServicesResponseItem>) {
        // Get all current service IDs for easy lookup
        val currentServiceIds = currentServices.mapNotNull { it.serviceElementTypeId?.toInt() }

        // Find and remove views with tags not in the current service list
        for (serviceId in serviceViewIds) {
            if (!currentServiceIds.contains(serviceId)) {
                findServiceView(layout, serviceId)?.let {
                    layout.removeView(it)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Asks the vehicle info block to measure and lay out again each time the fragment resumes.
        requireView().findViewById<ConstraintLayout>(R.id.vehicle_info).requestLayout()
    }

    /**
     * Combine service details with maintenance records
     */
    fun pairServices(services: List<GetVehicleServicesResponseItem>?, records: List<VehicleServiceRecordsItem>?): List<Pair<GetVehicleServicesResponseItem, VehicleServiceRecordsItem>>? =
        services?.map { item ->
            val record = records?.find {
                // The first record with the same serviceElementTypeId is used; without a match, a
                // new record carrying only that id stands in.
                it.serviceElementTypeId == item.serviceElementTypeId
            } ?: VehicleServiceRecordsItem(item.serviceElementTypeId)

            Pair(item, record)
        }

    /**
     * Initiates services edit dialog
     */
    private fun showServicesDialog(view: View) {
        // recs are the records edited in the dialog, and f reports the refreshed pairs and the
        // success flag back to it.
        val modal = ServicesEditDialog { recs: List<VehicleServiceRecordsItem>, f: (List<Pair<GetVehicleServicesResponseItem, VehicleServiceRecordsItem>>?, Boolean) -> Unit ->

            this@VehicleCardFragment.onUpdate?.invoke(recs, vehicle?.consumerVehicleId ?: -1) { response, succeed ->

                response?.services?.let {
                    this.services = it.toMutableList()
                }

                response?.records?.let {
                    this.records = it.toMutableList()
                }

                // The pairs are rebuilt and sent back even when succeed is false, using whatever
                // services and records are current.
                f.invoke(pairServices(services, records), succeed)
            }
        }

        // dialog shown with copy of the data
        modal.show(parentFragmentManager, bundleOf(
            "services" to pairServices(services, records)
        ))
    }

    /**
     * Initiates diagnostic view with the vehicle's health items
     */
    private fun openDiagnostic(view: View) {
        // Only a MainActivity host can open the diagnostic screen; any other host does nothing.
        val activity = activity as? MainActivity ?: return

        // Checks the diagnostic tab so the bottom navigation matches the screen being opened.
        activity.findViewById<BottomNavigationView>(R.id.bn_menu).menu?.findItem(R.id.diagnostic_menu)?.isChecked = true

        val bundle = Bundle()
        // The conditions are copied into an ArrayList because putParcelableArrayList takes an
        // ArrayList.
        val conditions = arrayListOf(*conditions.toTypedArray())

        bundle.run {
            this.putParcelableArrayList(IntentKeys.diagnosticDtcsKey, conditions)
            // Uses -1 when no vehicle has been bound.
            this.putInt(IntentKeys.consumerVehicleIdKey, vehicle?.consumerVehicleId ?: -1)
        }

        val fragment = DiagnosticFragment()
        fragment.arguments = bundle

        activity.openFragment(fragment, true)
    }

    /**
     * Evaluates to null when the host is not a MainActivity.
     */
    private fun navigateBack(view: View): Unit? = (activity as? MainActivity)?.navigateBack()

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
