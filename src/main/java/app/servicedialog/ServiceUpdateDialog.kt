/*
 * Builds and drives a dialog for entering the odometer reading and service date of one vehicle
 * service record. The five-argument constructor inflates the layout, fills both fields from the
 * record, and wires the date field to a date picker and the two buttons to companion handlers.
 * Editing miles or picking a date reruns updateSubmitState. Update gathers the fields into a list
 * and hands it to the caller's listener, which answers through a callback whether the dialog
 * should close.
 */
package app.servicedialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import com.google.android.material.textfield.TextInputLayout
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.GetVehicleServicesResponseItem
import com.octo.mbcd.consumer.model.Settings
import com.octo.mbcd.consumer.model.VehicleServiceRecordsItem

import app.attrs.ResourceIds
import app.datetime.ConsumerPreferences
import app.datetime.DateUtils
import app.ui.CalendarHelper

class ServiceUpdateDialog(private val context: Context) {

    /**
     * Set only by the five-argument constructor; the one-argument constructor leaves both null.
     */
    private var dialog: AlertDialog? = null
    private var dialogView: View? = null


    constructor(
        context: Context,
        service: GetVehicleServicesResponseItem,
        record: VehicleServiceRecordsItem,
        fragmentManager: FragmentManager,
        updateListener: (List<VehicleServiceRecordsItem>, (Boolean) -> Unit) -> Unit
    ) : this(context) {
        // Always true here, since both fields are still null when the secondary body starts, so
        // the view is inflated once per instance.
        if (dialog == null) {
            dialogView = LayoutInflater.from(context)
                .inflate(R.layout.update_service_dialog, null, false)

            dialog = AlertDialog.Builder(context)
                .setView(dialogView)
                .setCancelable(true)
                .create()


            // Clears the window's default background so only the inflated layout is drawn.
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog?.setCanceledOnTouchOutside(true)
            dialogView?.findViewById<TextView>(R.id.tv_service_description)?.text =
                service.serviceElementDescription

            val sharedPreferences = ConsumerPreferences(context)
            // The hint follows the stored distance unit: KM gives the kilometres prompt, any other
            // setting the miles prompt.
            val hint = if (sharedPreferences.distanceSetting == Settings.DistanceFormat.KM.distance)
                context.getString(R.string.insert_km) else context.getString(R.string.insert_miles)

            dialogView?.findViewById<TextInputLayout>(R.id.til_miles)?.hint = hint

            // A reading of "0" is left blank so the hint shows; on submit a blank miles field is
            // sent back as "0".
            if (record.odometerReading != "0")
                dialogView?.findViewById<TextInputLayout>(R.id.til_miles)?.editText?.setText(
                    record.odometerReading
                )

            // Reformatted to the same MM-dd-yyyy pattern the picker writes; an empty result, "n/a"
            // or "01-01-0001" leaves the field empty.
            val date = DateUtils.reformatDate(record.dateServiced, "MM-dd-yyyy")
            if(date != "" && date != "01-01-0001" && date != "n/a") {
                dialogView?.findViewById<TextInputLayout>(R.id.til_date)?.editText?.setText(date)
            }


            // The date is set through the picker, which writes the formatted text back into this
            // field.
            dialogView?.findViewById<TextInputLayout>(R.id.til_date)?.editText?.setOnClickListener {
                openDatePicker(service, fragmentManager, this, it)
            }

            dialogView?.findViewById<Button>(R.id.btn_update)?.setOnClickListener {
                onUpdateClicked(service, this, updateListener, it)
            }

            // Property initializers run with the primary constructor before this body, so
            // textChangeListener is already set here. Only the miles field is watched; date
            // changes refresh the button from onDateSelected.
            dialogView?.findViewById<TextInputLayout>(R.id.til_miles)
                ?.let { editText ->
                    CalendarHelper.addTextChangedListener(editText, textChangeListener)
                }

            dialogView?.findViewById<Button>(R.id.btn_cancel)?.setOnClickListener {
                onCancelClicked(this, it)
            }
        }
    }

    private val textChangeListener: (Editable) -> Unit = {
        updateSubmitState()
    }

    /**
     * Recomputes the update button's enabled state from the current field text; the button ends
     * disabled whenever the date text is empty.
     */
    fun updateSubmitState() {
        this.dialogView?.let { dialogView ->
            this.getDialogView()?.findViewById<Button>(R.id.btn_update)
                ?.let { submitButton ->

                    var isEnabled = false
                    if (!dialogView.findViewById<TextInputLayout>(R.id.til_miles).toString().isNullOrEmpty()) {
                        isEnabled = !CalendarHelper.textOf(dialogView.findViewById<TextInputLayout>(R.id.til_date)).isNullOrEmpty()
                    }
                    submitButton.setEnabled(isEnabled)
                }
        }
    }

    fun dismissDialog() {
        if (dialog?.isShowing!!)
            dialog?.dismiss()
    }

    fun showDialog() {
        if (!dialog?.isShowing!!)
            dialog?.show()
    }

    fun getDialogView(): View? {
        return dialogView
    }

    companion object ViewCompanion {

        /**
         * Click listener for the date field. Opens the date picker
         */
        private fun openDatePicker(
            service: GetVehicleServicesResponseItem,
            fragmentManager: FragmentManager,
            dialog: ServiceUpdateDialog,
            view: View
        ) {
            val picker = MaterialDatePicker.Builder.datePicker()
                .setTitleText(service.serviceElementDescription)
                .setTheme(R.style.MaterialCalendarTheme)
                .build()
            // Handle the selected date
            picker.addOnPositiveButtonClickListener(MaterialPickerOnPositiveButtonClickListener<Long> {
                onDateSelected(dialog,it)
            })
            // Show the picker

            if (!picker.isAdded) {
                // isAdded is false on a freshly built picker, so repeated taps are kept from
                // stacking pickers by this search for a fragment tagged "date_picker".
                val ft = fragmentManager.fragments.any { it.tag == "date_picker" }
                if (!ft) picker.show(fragmentManager, "date_picker")
            }

        }

        /**
         * Turns the picked millisecond value into MM-dd-yyyy text, then refreshes the button,
         * since the date field has no text watcher of its own.
         */
        private fun onDateSelected(
            dialog: ServiceUpdateDialog,
            l1: Long
        ) {
            dialog.dialogView?.findViewById<TextInputLayout>(R.id.til_date)?.editText?.setText(
                DateUtils.formatMillis(
                    l1,
                    "MM-dd-yyyy"
                )
            )
            dialog.updateSubmitState()
        }

        private fun onUpdateClicked(
            service: GetVehicleServicesResponseItem,
            dialog: ServiceUpdateDialog,
            updateServicesListener: (List<VehicleServiceRecordsItem>, (Boolean) -> Unit) -> Unit,
            view: View
        ) {
            // Stays empty when the service has no type id or the date text is empty, and the
            // listener is still called with it. Otherwise it holds one record of type id, miles
            // text and date text, with blank miles sent as "0".
            val servicesItemList = arrayListOf<VehicleServiceRecordsItem>()
            service.serviceElementTypeId?.let {
                dialog.dialogView?.let { dialogView ->
                    val textViewSize = CalendarHelper.textOf(dialogView.findViewById<TextInputLayout>(R.id.til_date)).length
                    if(textViewSize > 0){
                        val service = VehicleServiceRecordsItem(
                            it,
                            CalendarHelper.textOf(dialogView.findViewById<TextInputLayout>(R.id.til_miles)).ifEmpty { "0" },
                            CalendarHelper.textOf(dialogView.findViewById<TextInputLayout>(R.id.til_date))
                        )
                        servicesItemList.add(service)
                    }

                }
            }


            // The listener reports through the callback: true dismisses the dialog, false leaves
            // it open for another try.
            updateServicesListener.invoke(servicesItemList) {
                if (it)
                    dialog.dismissDialog()
            }
        }

        private fun onCancelClicked(dialog: ServiceUpdateDialog, view: View) {
            dialog.dismissDialog()
        }

    }

}
