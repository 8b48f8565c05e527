package com.octo.mbcd.consumer.ui.activity

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import app.datetime.ConfirmDialog
import app.datetime.IntentKeys
import app.ui.ScanCodeView
import base.BaseActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.zxing.Result
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.VehicleDetailRequest
import com.octo.mbcd.consumer.model.VehicleDetailResponse
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.fragment.vehicle_vin.InsertVehicleVINFragment
import com.octo.mbcd.consumer.ui.fragment.vehicle_vin.ScanVehicleVINFragment
import viewmodel.InstallPresenter

/**
 * Hosts the add-a-vehicle flow: ScanVehicleVINFragment (scan the VIN, analysed by the diagnostic
 * service), InsertVehicleVINFragment (typed VIN and vehicle details) and VehicleVINDoneFragment.
 * Holds the state the fragments share: the VIN, the consumer vehicle id the analysis returned, the
 * vehicle detail fetched for it, and the device serial number and tag passed in by the install flow.
 */
class ScanVehicleVINActivity : BaseActivity() {

    private var vin: String? = null
    /**
     * -1 until the scan step stores the id its VIN analysis returned.
     */
    private var consumerVehicleId = -1
    private var vehicleDetail: VehicleDetailResponse? = null
    private var serialNumber = ""
    private var tag = ""
    /**
     * Chooses which callback gets a scanner result. True sends it to scannerResultCallback (manual
     * entry), false to vinCallback (the analysis).
     */
    private var vinScanRequired = false
    private var fullDiagnosticsAllowed = false

    // A scanned VIN goes to the analysis in the scan step, or into the VIN field in manual entry.
    private var vinCallback: ((String) -> Unit)? = null
    /**
     * Unlike vinCallback, this one receives a null text when the result carries none.
     */
    private var scannerResultCallback: ((String?) -> Unit)? = null

    private var scanSheet: BottomSheetDialog? = null
    private var scanCodeView: ScanCodeView? = null

    companion object {
        /**
         * Camera permission asked by the manual entry step; granted, it opens the scanner.
         */
        const val cameraRequestCode = 101

        /**
         * Camera permission asked by the scan step; granted, it opens the scan info sheet.
         */
        private const val permissionRequestCode = 102

        /**
         * The scan step's code stays private and is read through this getter. cameraRequestCode is
         * public.
         */
        fun getPermissionRequestCode(): Int = permissionRequestCode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_vehicle_vin)

        // Missing extras become empty strings, never null.
        serialNumber = intent.getStringExtra(IntentKeys.serialNumberKey) ?: ""
        tag = intent.getStringExtra(IntentKeys.nc1701SerialNumberKey) ?: ""

        findViewById<ImageView>(R.id.iv_back).apply {
            // The back arrow is shown only when the caller passes canGoBackKey true. Back itself
            // still works through onBackPressed.
            visibility = if (intent.getBooleanExtra(IntentKeys.canGoBackKey, false)) View.VISIBLE else View.GONE
            setOnClickListener { onBackPressed() }
        }

        // Only on first creation. After recreation the fragment manager restores the shown step,
        // and adding another would stack a second one.
        if (savedInstanceState == null) {
            replaceFragment(getContainerId(), ScanVehicleVINFragment())
        }
    }

    override fun onBackPressed() {
        // The shown fragment decides first, as in MainActivity: false means it has handled the
        // press itself (the scan step finishes the activity, the details step returns to the VIN).
        val fragment = supportFragmentManager.findFragmentById(getContainerId())
        // Any fragment that is not a BaseFragment gets the default back behaviour.
        if (fragment is BaseFragment && !fragment.handleBackPressed()) return
        super.onBackPressed()
    }

    override fun onDestroy() {
        // The sheet may still be open when the activity goes, so the scanner is stopped here as
        // well as on dismiss.
        scanCodeView?.stopScanner()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denied request, or an empty result from a cancelled one, does nothing and shows no
        // rationale.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) return
        when (requestCode) {
            // The same permission leads to different next steps. Manual entry opens the scanner
            // directly, while the scan step first shows where the VIN is.
            cameraRequestCode -> showScanner(true)
            permissionRequestCode -> showInfoDialog(true)
        }
    }

    /**
     * Loads the detail of the vehicle the VIN analysis returned, then opens the details form with
     * it.
     */
    fun fetchVehicleDetail(accessToken: String?, consumerVehicleId: Int) {
        getConfirmDialog()?.show()
        InstallPresenter(ApiRepository(ApiService.Factory.create()), roomDataBase, this)
            .vehicleDetail(VehicleDetailRequest(accessToken, consumerVehicleId))
            .observe(this) { detail ->
                getConfirmDialog()?.dismiss()
                // The VIN is taken from the fetched detail and replaces whatever was scanned or
                // typed before.
                vehicleDetail = detail
                vin = detail.vin
                replaceFragment(getContainerId(), InsertVehicleVINFragment(), true)
            }
    }

    /**
     * Bottom sheet showing where the VIN is found; "got it" opens the scanner.
     */
    fun showInfoDialog(show: Boolean) {
        // False is a no-op; this method never closes a sheet. A new sheet is built on each call.
        if (!show) return
        val dialog = BottomSheetDialog(this, R.style.CustomBottomSheetDialog)
        val view = LayoutInflater.from(this).inflate(
            R.layout.layout_bsd_where_vehicle_vin,
            findViewById<CoordinatorLayout>(R.id.clScanVehicle), false
        )
        view.findViewById<RelativeLayout>(R.id.include_dialog_header)
            .findViewById<TextView>(R.id.tv_close_dialog).setOnClickListener { dialog.dismiss() }
        view.findViewById<Button>(R.id.bt_got_it).setOnClickListener {
            dialog.dismiss()
            showScanner(true)
        }
        dialog.setContentView(view)
        // Only the close button or "got it" can dismiss it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Shows or hides the barcode scanner sheet. A read VIN closes it and is handed to the manual
     * entry step when a VIN is being typed (vinScanRequired), otherwise to the scan step's
     * analysis.
     */
    fun showScanner(show: Boolean) {
        // The sheet, the scanner view and their listeners are built once, on first use, and then
        // reused for every show and hide.
        if (scanSheet == null) {
            scanSheet = BottomSheetDialog(this, R.style.CustomBottomSheetDialog)
            scanCodeView = ScanCodeView(this)
            scanCodeView!!.tvTitleDialog!!.text = getString(R.string.scan_now)
            scanCodeView!!.qrCodeScannerListener = object : ScanCodeView.ResultListener {
                override fun onResult(result: Result?) {
                    // The sheet closes before the result is handed on. In the scan step a result
                    // with no text is dropped.
                    showScanner(false)
                    if (vinScanRequired) {
                        scannerResultCallback?.invoke(result?.text)
                    } else {
                        result?.text?.let { vinCallback?.invoke(it) }
                    }
                }
            }
            scanCodeView!!.tvCloseDialog!!.setOnClickListener { showScanner(false) }
            scanSheet!!.setContentView(scanCodeView!!)
            scanSheet!!.setCanceledOnTouchOutside(false)
            // Every dismissal, Back included, deactivates the scanner, not just the close paths
            // below.
            scanSheet!!.setOnDismissListener { scanCodeView?.setActive(false) }
        }
        if (show) {
            scanSheet!!.show()
            // The scanner is activated only after the sheet is shown, and deactivated before it is
            // dismissed.
            scanCodeView!!.setActive(true)
        } else {
            scanCodeView!!.setActive(false)
            scanSheet!!.dismiss()
        }
    }

    fun setCoordinatorBackground(colorRes: Int) {
        findViewById<CoordinatorLayout>(R.id.clScanVehicle).setBackgroundColor(getColor(colorRes))
    }

    /**
     * The confirm dialog is the activity's progress dialog. fetchVehicleDetail shows it and its
     * observer dismisses it.
     */
    fun getConfirmDialog(): ConfirmDialog? = getProgressDialog()

    fun getContainerId(): Int = R.id.fl_container

    fun getAccessToken(): String = preferences.getAccessToken()

    fun getVin(): String? = vin

    fun setVin(vin: String?) {
        this.vin = vin
    }

    fun getConsumerVehicleId(): Int = consumerVehicleId

    fun setConsumerVehicleId(consumerVehicleId: Int) {
        this.consumerVehicleId = consumerVehicleId
    }

    fun getVehicleDetail(): VehicleDetailResponse? = vehicleDetail

    fun getSerialNumber(): String = serialNumber

    fun getTag(): String = tag

    fun isVinScanRequired(): Boolean = vinScanRequired

    fun setVinScanRequired(vinScanRequired: Boolean) {
        this.vinScanRequired = vinScanRequired
    }

    fun setFullDiagnosticsAllowed(fullDiagnosticsAllowed: Boolean) {
        this.fullDiagnosticsAllowed = fullDiagnosticsAllowed
    }

    fun setVinCallback(vinCallback: (String) -> Unit) {
        this.vinCallback = vinCallback
    }

    fun onScannerResult(scannerResultCallback: (String?) -> Unit) {
        this.scannerResultCallback = scannerResultCallback
    }
}
