/*
 * Runs the first step of installing a diagnostic device: the user either scans an 8-digit serial
 * with the camera in one bottom sheet or types it into a second one. Both paths end in
 * startInstallation, which stores the serial on the host activity, stops the connection service's
 * scan or connection if the service is running, and swaps in DeviceInstallationFragment. The
 * fragment requires InstallEasyDiagDeviceActivity as its host and uses it for toolbar views, the
 * VIN launcher and a camera-permission callback. The scan sheet's visibility and the scanner's
 * isActive flag are meant to change together through setScannerActive.
 */
package com.octo.mbcd.consumer.ui.fragment.easy_diag

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.zxing.Result
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import com.octo.mbcd.consumer.ui.activity.InstallEasyDiagDeviceActivity
import com.octo.mbcd.consumer.ui.activity.ScanVehicleVINActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import app.attrs.ResourceIds
import app.datetime.ActivityUtils
import app.datetime.ConfirmDialog
import app.ui.ScanCodeView

class ScanEasyDiagFragment : BaseFragment() {
    /**
     * Public getter with a private setter; assigned only in setupScanDialog, which skips
     * rebuilding once either field is set, so one sheet and scanner survive view recreation.
     */
    var qrScannerView: ScanCodeView?=null
        private set
    var scanSheet: BottomSheetDialog?=null
        private set
    private var manualSheet: BottomSheetDialog?=null

    private var installActivity: InstallEasyDiagDeviceActivity?=null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?){
        super.onViewCreated(view, savedInstanceState)
        // The cast throws ClassCastException if the fragment is attached to any other activity;
        // every later use relies on this field being set here.
        installActivity = requireActivity() as InstallEasyDiagDeviceActivity
        installActivity!!.findViewById<View>(ResourceIds.layoutToolbar).visibility = View.VISIBLE
        installActivity!!.findViewById<View>(ResourceIds.secondaryHeader).visibility = View.VISIBLE
        // Both sheets must exist before the listeners and the isScanFinished check below, because
        // those call manualSheet!! and setScannerActive.
        setupScanDialog()
        setupManualEntryDialog()

        // Écouteur : Le bouton SCAN
        requireView().findViewById<Button>(ResourceIds.btScan).setOnClickListener { v ->
            if (ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // Permission already held: show the sheet and start scanning immediately.
                setScannerActive(true)
            } else {
                // Otherwise only a request is made; the scanner starts later when
                // onCameraPermissionGranted reaches the callback registered at the end of this
                // method.
                ActivityCompat.requestPermissions(requireActivity(), arrayOf(android.Manifest.permission.CAMERA), InstallEasyDiagDeviceActivity.cameraPermissionRequestCode())
            }
        }

        // bouton VIN
        requireView().findViewById<Button>(ResourceIds.btScanVin).setOnClickListener { v ->
            val intent = Intent(requireActivity(), ScanVehicleVINActivity::class.java)
            // The intent goes through the activity's installLauncher, so the VIN result goes to
            // the callback registered with that launcher, not to this fragment.
            installActivity!!.installLauncher.launch(intent)
        }

        // bar
        installActivity!!.findViewById<View>(ResourceIds.layoutToolbar).findViewById<TextView>(ResourceIds.tvToolbarTitle).text = getString(R.string.diagnostic_device_installation)

        // Écouteur : Le badge Manual entry code
        requireView().findViewById<TextView>(ResourceIds.tvEnterManually).setOnClickListener { v ->
            manualSheet!!.show()
        }

        // When the activity reports the scan as finished, the manual entry sheet opens as soon as
        // the view is created.
        if (installActivity!!.isScanFinished()) {
            manualSheet!!.show()
        }

        installActivity!!.setCameraCallback(object : InstallEasyDiagDeviceActivity.CameraPermissionCallback {
            override fun onCameraPermissionGranted() {
                // Ignores the grant if the scan dialog was never built; setScannerActive repeats
                // the same check.
                if (qrScannerView != null && scanSheet != null) {
                    setScannerActive(true)
                }
            }
        })
    }

    private fun setupScanDialog() {
        // Makes setup idempotent, so a recreated view reuses the existing sheet and scanner.
        if(scanSheet != null || qrScannerView != null) return

        scanSheet = BottomSheetDialog(requireActivity(), R.style.CustomBottomSheetDialog)
        qrScannerView = ScanCodeView(requireActivity())
        qrScannerView!!.tvTitleDialog!!.text = getString(R.string.scan_barcode)

        // On branche le résultat du scanner
        qrScannerView!!.qrCodeScannerListener = object: ScanCodeView.ResultListener {
            override fun onResult(result: Result?) {
                // 8 chiffres pour la longeur et pas de lettre
                if(result!!.text.length == 8 && TextUtils.isDigitsOnly(result.text)) {
                    startInstallation(result.text)
                    // Installation is started before the scanner is deactivated and the sheet
                    // dismissed.
                    setScannerActive(false)
                }else {
                    // The sheet stays open; the error dialog's OK button turns the scanner back
                    // on.
                    showInvalidSerialError()
                }
            }
        }

        qrScannerView!!.tvCloseDialog!!.setOnClickListener { setScannerActive(false) }

        scanSheet!!.setContentView(qrScannerView!!)
        scanSheet!!.setCanceledOnTouchOutside(false)
        scanSheet!!.setDismissWithAnimation(true)
        // Clears isActive on every dismissal, including ones that do not go through
        // setScannerActive, such as the back button.
        scanSheet!!.setOnDismissListener { qrScannerView?.isActive = false }
    }

    /**
     * Shows the sheet before activating the scanner, and deactivates it before dismissing. Does
     * nothing if setupScanDialog has not run.
     */
    private fun setScannerActive(active: Boolean) {
        if(qrScannerView == null || scanSheet == null) return
        if(active) {
            scanSheet!!.show()
            qrScannerView!!.isActive = true
        }else {
            qrScannerView!!.isActive = false
            scanSheet!!.dismiss()
        }
    }

    private fun showInvalidSerialError() {
        ConfirmDialog.Builder(requireActivity())
            .setTitle(getString(R.string.enter_manually_error_title))
            .setMessage(getString(R.string.enter_manually_error_message))
            .setPositiveButton(getString(R.string.ok_got_it), object : ConfirmDialog.PositiveListener {
                override fun onPositiveClick(dialog: AlertDialog) {
                    super.onPositiveClick(dialog)
                    // Resumes scanning in the sheet that stayed open after the invalid result.
                    if (qrScannerView != null) qrScannerView!!.isActive = true
                }
            })
            .create().show()
    }

    private fun setupManualEntryDialog() {
        // Unlike the scan sheet, a new manual sheet is built on every onViewCreated, replacing the
        // previous one.
        manualSheet = BottomSheetDialog(requireActivity(), R.style.CustomBottomSheetDialog)
        // The parent is passed only to supply layout params; attachToRoot is false because the
        // view is placed in the sheet.
        val manualView: View = LayoutInflater.from(requireActivity())
            .inflate(
                R.layout.layout_bsd_input_smart_diag_manually,
                requireView().findViewById<ConstraintLayout>(ResourceIds.layoutRoot),
                false
            )

        val headerInclude = manualView.findViewById<RelativeLayout>(R.id.include_dialog_header)
        val etSerialNumber = manualView.findViewById<TextInputEditText>(R.id.et_serial_number)
        val btSubmitSerial = manualView.findViewById<Button>(R.id.bt_submit)
        headerInclude.findViewById<TextView>(R.id.tv_title_dialog).text = getString(R.string.enter_manually)
        val ivCloseDialog = headerInclude.findViewById<TextView>(R.id.tv_close_dialog)

        // Le bouton n'est actif qu'avec 8 caractères saisis
        btSubmitSerial.isEnabled = etSerialNumber.text!!.trim().length == 8

        etSerialNumber.addTextChangedListener(SerialNumberWatcher(btSubmitSerial, etSerialNumber))

        ivCloseDialog.setOnClickListener { manualSheet!!.dismiss() }

        btSubmitSerial.setOnClickListener {
            manualSheet!!.dismiss()
            // Trimmed the same way as the length check that enabled the button. This path checks
            // length only, so letters are accepted here but rejected by the scanner.
            val code = etSerialNumber.text!!.trim().toString()
            startInstallation(code)
        }

        manualSheet!!.setContentView(manualView)
        manualSheet!!.setCanceledOnTouchOutside(false)
        manualSheet!!.setDismissWithAnimation(true)
    }

    /**
     * Applies the same rule on every edit: the trimmed field text must be exactly 8 characters. It
     * reads the field rather than s.
     */
    class SerialNumberWatcher(private val button: Button, private val text: TextInputEditText) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            button.isEnabled = text.text!!.trim().length == 8
        }
    }

    private fun startInstallation(serial: String) {
        // The serial is stored before any service call or fragment change.
        installActivity!!.setSerialNumber(serial)

        // Seulement si le service de connexion tourne
        if (isServiceRunningCheck()) {
            // If the service is scanning, it is disconnected; otherwise stopScan is called. A
            // service that is not running is left alone.
            if (EasyDiagConnectionService.isScanRunning()) {
                EasyDiagConnectionService.disconnect(requireContext())
            } else {
                EasyDiagConnectionService.stopScan(requireContext())
            }
        }

        // Both the scan path and the manual path end here with a new DeviceInstallationFragment in
        // the activity's container.
        baseActivity.replaceFragment(installActivity!!.containerId, DeviceInstallationFragment(), true)
    }

    private fun isServiceRunningCheck(): Boolean =
        ActivityUtils.isServiceRunning(requireActivity(), EasyDiagConnectionService::class.java)

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_scan_easy_diag, container, false)
    }

    override fun isBackEnabled() = false
    override fun isOverlayToolbar() = true
}
