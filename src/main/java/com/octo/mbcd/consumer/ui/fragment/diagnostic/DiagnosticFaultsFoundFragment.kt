/*
 * Builds a vehicle health screen from a list of HealthItem entries passed in the fragment
 * arguments. onViewCreated splits the list by type: "Status" entries go through showStatusItems
 * into a HealthStatusAdapter, sorted by ConditionComparator. "Fault Code" entries are
 * de-duplicated and handed to the nested FaultsAdapter. Which cards, lists and header text appear
 * depends on whether any fault remains and on a boolean argument. Tapping a fault opens a
 * ConfirmDialog whose positive button opens a contact support sheet, and that sheet can open a
 * message fragment through MainActivity's fragment manager. onViewCreated relies on the layout
 * from onCreateView, since every lookup goes through requireView().
 */
package com.octo.mbcd.consumer.ui.fragment.diagnostic

import app.adapters.HealthStatusAdapter
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.HealthItem
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import app.datetime.ConfirmDialog
import app.datetime.IntentKeys
import app.fragment.DiagnosticLogFragment
import app.fragment.NotificationFragment as MessageFragment
import app.ui.CalendarHelper

class DiagnosticFaultsFoundFragment : BaseFragment() {

    /**
     * Passed to FaultsAdapter as the parent used to size the inflated contact sheet; the layout
     * must contain rl_root_view because it is asserted non-null when the adapter is built.
     */
    private var rootView: ConstraintLayout? = null

    /**
     * Holds both Status and Fault Code entries; it becomes null when arguments exist but carry no
     * list under the key, and later code reads it only through safe calls.
     */
    private var healthItems: ArrayList<HealthItem>? = null
    /**
     * Only chooses the header text near the end of onViewCreated.
     */
    private var faultsFound: Boolean = false

    private var statusAdapter: HealthStatusAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rv_fault_items).setLayoutManager(LinearLayoutManager(requireContext()))
        // Stays an empty list when there are no arguments; otherwise the argument value replaces
        // it, even if that value is null.
        healthItems = ArrayList()
        if (arguments != null) {
            healthItems = arguments?.getParcelableArrayList(IntentKeys.diagnosticDtcsKey)
            // A missing key or null arguments both yield false.
            faultsFound = arguments?.getBoolean(IntentKeys.fromDiagnosticKey, false) ?: false
        }

        // Must be created before showStatusItems runs below, or the ?. call there would skip
        // setItems and the status card would show with no rows.
        statusAdapter = HealthStatusAdapter()
        // add adaptor to recycler view
        requireView().findViewById<RecyclerView>(R.id.rv_status_items).setAdapter(statusAdapter)

        rootView = view.findViewById(R.id.rl_root_view)
        val faultItems = ArrayList<HealthItem>()

        showStatusItems(healthItems)

        healthItems?.let {
            it.forEach { item ->

                if (item.type == "Fault Code") {
                    // Counts earlier kept faults equal on category, condition,
                    // conditionDescription, description and faultCodeType, so only the first of
                    // each identical set is kept. For example, two identical faults plus one
                    // differing only in faultCodeType produce two rows.
                    var occurrence = 0
                    faultItems.forEach { existingItem ->
                        if (existingItem.category == item.category && existingItem.condition == item.condition && existingItem.conditionDescription == item.conditionDescription && existingItem.description == item.description && existingItem.faultCodeType == item.faultCodeType) {
                            occurrence++
                        }
                    }
                    if (occurrence == 0) {
                        faultItems.add(item)
                    }
                }
            }
        }
        // Every item given to the adapter is a Fault Code entry, so its hiding branch for other
        // types does not apply to this list.
        requireView().findViewById<RecyclerView>(R.id.rv_fault_items).setAdapter(FaultsAdapter(requireActivity(), rootView!!, faultItems))

        // With no faults, the explanatory card replaces the fault list, its header text and the
        // info icon.
        if (faultItems.size < 1) {
            requireView().findViewById<CardView>(R.id.cv_about_faults).setVisibility(View.VISIBLE)
            requireView().findViewById<RecyclerView>(R.id.rv_fault_items).setVisibility(View.GONE)
            requireView().findViewById<TextView>(R.id.tv_health_status).setVisibility(View.GONE)
            requireView().findViewById<ImageView>(R.id.iv_about_faults).setVisibility(View.GONE)
        } else {
            requireView().findViewById<CardView>(R.id.cv_about_faults).setVisibility(View.GONE)
            requireView().findViewById<ImageView>(R.id.iv_about_faults).setVisibility(View.VISIBLE)
            requireView().findViewById<RecyclerView>(R.id.rv_fault_items).setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.tv_health_status).setVisibility(View.VISIBLE)
        }

        // The sheet is inflated against constraintLayout_root only for layout parameters and is
        // not attached to it; outside touches do not close it, so the close text is the dismiss
        // path the code provides.
        requireView().findViewById<ImageView>(R.id.iv_about_faults).setOnClickListener {
            val contactSupport = BottomSheetDialog(requireActivity(), R.style.CustomBottomSheetDialog)
            val contactSupportLayout = LayoutInflater.from(requireActivity()).inflate(R.layout.layout_bsd_about_faults, requireView().findViewById<ConstraintLayout>(R.id.constraintLayout_root), false)

            val dialogViewHeader = contactSupportLayout.findViewById<RelativeLayout>(R.id.include_dialog_header)
            val btClose: TextView = dialogViewHeader.findViewById<TextView>(R.id.tv_close_dialog)

            btClose.setOnClickListener { view ->
                contactSupport.dismiss()
            }

            contactSupport.setContentView(contactSupportLayout)
            contactSupport.setCanceledOnTouchOutside(false)
            contactSupport.setDismissWithAnimation(true)
            contactSupport.show()
        }

        // Same pattern as the about-faults sheet, with the status indicators layout.
        requireView().findViewById<ImageView>(R.id.iv_status_indicators).setOnClickListener {
            val statusIndicatorsDialog = BottomSheetDialog(requireActivity(), R.style.CustomBottomSheetDialog)
            val statusIndicatorsLayout = LayoutInflater.from(requireActivity()).inflate(R.layout.layout_bsd_status_indicators, requireView().findViewById<ConstraintLayout>(R.id.constraintLayout_root), false)

            val dialogViewHeader = statusIndicatorsLayout.findViewById<RelativeLayout>(R.id.include_dialog_header)
            val btClose: TextView = dialogViewHeader.findViewById<TextView>(R.id.tv_close_dialog)

            btClose.setOnClickListener { view ->
                statusIndicatorsDialog.dismiss()
            }

            statusIndicatorsDialog.setContentView(statusIndicatorsLayout)
            statusIndicatorsDialog.setCanceledOnTouchOutside(false)
            statusIndicatorsDialog.setDismissWithAnimation(true)
            statusIndicatorsDialog.show()
        }

        if (faultsFound) {
            requireView().findViewById<View>(R.id.ti_health_status).findViewById<TextView>(R.id.tv_header).setText(getString(R.string.faults_found))
        } else {
            requireView().findViewById<View>(R.id.ti_health_status).findViewById<TextView>(R.id.tv_header).setText(getString(R.string.vehicle_health))
        }

        // The back icon works only when the host activity is a MainActivity; any other host makes
        // the safe cast null and the tap does nothing.
        requireView().findViewById<View>(R.id.ti_health_status).findViewById<ImageView>(R.id.iv_back)
            .setOnClickListener { view ->
                (activity as? MainActivity)?.onBackPressed()
            }

        // The contact dealer button is shown only when a dealer is available, and it opens
        // DiagnosticLogFragment on the parent fragment manager.
        if (sessionStore.isDealerAvailable()) {
            requireView().findViewById<Button>(R.id.bt_contact_dealer).setVisibility(View.VISIBLE)
            requireView().findViewById<Button>(R.id.bt_contact_dealer).setOnClickListener {
                val diagnosticLogFragment = DiagnosticLogFragment()
                diagnosticLogFragment.showFragment(parentFragmentManager)
            }
        } else {
            requireView().findViewById<Button>(R.id.bt_contact_dealer).setVisibility(View.GONE)
        }
    }

    /**
     * Filters the Status entries, sorts them by descending condition and either hides the status
     * card or fills the adapter. A null or all-fault list leaves the card hidden.
     */
    private fun showStatusItems(dtcs: ArrayList<HealthItem>?) {
        val statusItems = ArrayList<HealthItem>()
        dtcs?.forEach {
            if (it.type == "Status") {
                statusItems.add(it)
            }
        }
        // A list of zero or one item has nothing to order, so sorting is skipped.
        if (statusItems.size > 1) {
            statusItems.apply {
                sortWith(ConditionComparator())
            }
        }
        if (statusItems.isEmpty()) {
            requireView().findViewById<CardView>(R.id.cv_status_items).setVisibility(View.GONE)
        } else {
            requireView().findViewById<CardView>(R.id.cv_status_items).setVisibility(View.VISIBLE)
            statusAdapter?.setItems(statusItems)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Not attached here; the fragment manager adds the returned view to the container.
        return inflater.inflate(R.layout.fragment_faults_found, container, false)
    }

    /**
     * Only delegates to the superclass.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Hook read by BaseFragment; false keeps the toolbar out of overlay mode.
     */
    override fun isOverlayToolbar(): Boolean {
        return false
    }

    /**
     * Hook read by BaseFragment; true enables back navigation for this screen.
     */
    override fun isBackEnabled(): Boolean {
        return true
    }

    /**
     * Binds one row per fault and drives the details dialog and contact sheet. context is used
     * both to inflate rows and to build dialogs, and it must be a MainActivity for the message
     * option to open.
     */
    class FaultsAdapter(
        val context: Context,
        private val rootView: ConstraintLayout,
        val faultItems: ArrayList<HealthItem>?
    ) : RecyclerView.Adapter<FaultsAdapter.FaultViewHolder>() {

        class FaultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaultsAdapter.FaultViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.layout_faults_found_item, parent, false)
            return FaultViewHolder(view)
        }

        override fun getItemCount(): Int {
            // faultItems is asserted non-null, so the adapter needs a list even if it is empty.
            return faultItems?.size!!
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: FaultViewHolder, position: Int) {

            // Rows for any other type are hidden instead of being bound.
            if (faultItems?.get(position)?.type == "Fault Code") {

                // DTC Category
                holder.itemView.findViewById<TextView>(R.id.tv_label).setText(faultItems.get(position).category)

                // The label is the fault code string plus the description text before the first
                // colon. For example, "P0301: Cylinder 1 misfire" gives a label ending in "P0301"
                // and a faultDesc of "Cylinder 1 misfire".
                val faultTextLabel = context.getString(R.string.fault_code_colon_uppercase) + " " + faultItems.get(position).description?.let { it.split(":")[0] }
                // Takes the text after the first colon, trimmed. A description with no colon, or a
                // null description, leaves this null, and the dialog then shows empty details.
                val faultDesc = faultItems.get(position).description?.let { it.split(":").getOrNull(1)?.trim() }

                holder.itemView.findViewById<TextView>(R.id.tv_dtc_details).setText(faultTextLabel)

                val tvFaultTag: TextView = holder.itemView.findViewById(R.id.tv_fault_tag)
                // Reset to visible on every bind, because a recycled holder may have had its tag
                // hidden by the else branch below.
                tvFaultTag.setVisibility(View.VISIBLE)
                // Codes 1 and 2 get red styling, 4 gets blue and 5 gets gray, each with its own
                // string. Any other value, including 3 or null, hides the tag.
                when (faultItems.get(position).faultCodeType) {
                    1 -> {
                        tvFaultTag.setBackgroundResource(R.drawable.shape_sub_header_bg_red)
                        CalendarHelper.setTextColorRes(tvFaultTag, R.color.color_sub_header_text_red)
                        tvFaultTag.setText(R.string.fault_active)
                    }
                    2 -> {
                        tvFaultTag.setBackgroundResource(R.drawable.shape_sub_header_bg_red)
                        CalendarHelper.setTextColorRes(tvFaultTag, R.color.color_sub_header_text_red)
                        tvFaultTag.setText(R.string.fault_oem)
                    }
                    4 -> {
                        tvFaultTag.setBackgroundResource(R.drawable.shape_sub_header_bg_blue)
                        CalendarHelper.setTextColorRes(tvFaultTag, R.color.color_sub_header_text_blue)
                        tvFaultTag.setText(R.string.fault_historic)
                    }
                    5 -> {
                        tvFaultTag.setBackgroundResource(R.drawable.shape_sub_header_bg_gray)
                        CalendarHelper.setTextColorRes(tvFaultTag, R.color.color_sub_header_text_gray)
                        tvFaultTag.setText(R.string.fault_pending)
                    }
                    else -> {
                        tvFaultTag.setText(R.string.not_available_short)
                        tvFaultTag.setVisibility(View.GONE)
                    }
                }

                // The listener captures this bind's position and strings; a missing description
                // becomes an empty details text.
                holder.itemView.findViewById<CardView>(R.id.cv_fault_content).setOnClickListener {
                    showFaultDetailsDialog(position, faultTextLabel, faultDesc ?: "", it)
                }
            } else {
                holder.itemView.setVisibility(View.GONE)
            }
        }

        /**
         * category and conditionDescription are asserted non-null for the dialog's title and
         * message. The positive button opens the contact sheet, and the negative button only runs
         * ConfirmDialog's default handling.
         */
        private fun showFaultDetailsDialog(position: Int, faultTextLabel: String, dtcDetails: String, view: View) {
            ConfirmDialog.Builder(context)
                .setCancelable(true)
                .setTitle(faultItems?.get(position)?.category!!)
                .setSubtitle(faultTextLabel)
                .setMessage(faultItems.get(position).conditionDescription!!)
                .setDetails(dtcDetails)
                .setPositiveButton(context.getString(R.string.contact_dealer),
                    object : ConfirmDialog.PositiveListener {
                        override fun onClick(dialog: AlertDialog) {
                            super.onClick(dialog)
                            showContactSupportSheet(context)
                        }
                    }).setNegativeButton(context.getString(R.string.cancel),
                    object : ConfirmDialog.NegativeListener {
                        override fun onClick(dialog: AlertDialog) {
                            super.onClick(dialog)
                        }
                    })
                .build().show()
        }

        /**
         * The layout is inflated against rootView only for layout parameters. Dial and email show
         * a toast, message opens the message fragment and closes the sheet, and the close button
         * only dismisses it.
         */
        private fun showContactSupportSheet(context: Context) {
            val contactSupport = BottomSheetDialog(
                context,
                R.style.CustomBottomSheetDialog
            )
            val contactSupportLayout =
                LayoutInflater.from(context).inflate(
                    R.layout.layout_bsd_diagnostic_contact_support,
                    rootView,
                    false
                )
            // Title and address views are looked up but receive no text here, so they show
            // whatever the layout defines.
            val tvTitle: TextView = contactSupportLayout.findViewById(R.id.tv_title)
            val tvContactAddress: TextView = contactSupportLayout.findViewById(R.id.tv_contact_address)
            val tvDial: TextView = contactSupportLayout.findViewById(R.id.tv_dial)
            val tvMessage: TextView = contactSupportLayout.findViewById(R.id.tv_message)
            val tvEmail: TextView = contactSupportLayout.findViewById(R.id.tv_email)
            val btClose: Button = contactSupportLayout.findViewById(R.id.bt_close)

            tvDial.setOnClickListener {
                showPhoneUnavailableToast(context, it)
            }
            tvMessage.setOnClickListener {
                openMessageFragment(context, contactSupport, it)
            }
            tvEmail.setOnClickListener {
                showEmailUnavailableToast(context, it)
            }
            btClose.setOnClickListener {
                dismissSupportSheet(contactSupport, it)
            }
            contactSupport.setContentView(contactSupportLayout)
            contactSupport.setCanceledOnTouchOutside(false)
            contactSupport.setDismissWithAnimation(true)
            contactSupport.show()
        }

        /**
         * Shows the function_under_development string for the dial option.
         */
        private fun showPhoneUnavailableToast(context: Context, view: View) {
            Toast.makeText(
                context,
                context.getString(R.string.function_under_development),
                Toast.LENGTH_SHORT
            ).show()
        }

        private fun openMessageFragment(context: Context, contactSupport: BottomSheetDialog, view: View) {
            val messageFragment = MessageFragment()
            // The cast needs context to be a MainActivity; the fragment is shown before the sheet
            // is dismissed.
            messageFragment.showFragment((context as? MainActivity)!!.supportFragmentManager)
            contactSupport.dismiss()
        }

        /**
         * Same toast as the dial option, for email.
         */
        private fun showEmailUnavailableToast(context: Context, view: View) {
            Toast.makeText(
                context,
                context.getString(R.string.function_under_development),
                Toast.LENGTH_SHORT
            ).show()
        }

        /**
         * Dismisses with the animation enabled when the sheet was built.
         */
        private fun dismissSupportSheet(contactSupport: BottomSheetDialog, view: View) {
            contactSupport.dismiss()
        }
    }
}
