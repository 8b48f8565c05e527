package com.octo.mbcd.consumer.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import app.datetime.IntentKeys
import app.fragment.DiagnosticLogFragment
import base.BaseActivity
import ble.DeviceScanListener
import com.galradex.nebualasdk.Data.NebulaDevice
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.fragment.easy_diag.ScanEasyDiagFragment

/**
 * Hosts the dongle install flow: ScanEasyDiagFragment (barcode or typed serial),
 * DeviceInstallationFragment, PairingDeviceFragment, EasyDiagAssociatedFragment and
 * InstallationDoneFragment. Holds the state these screens share (the serial typed or scanned, and
 * what the connected tool reported), starts the connection service's scan for that serial and
 * relays the service's scan and connection broadcasts to the pairing screen's listener.
 */
class InstallEasyDiagDeviceActivity : BaseActivity() {

    /**
     * Set through setSerialNumber; startInstall scans for the dongle with it.
     */
    private var serial: String = ""
    val serialNumber: String
        get() = serial
    var nc1701SerialNumber: String? = null
    var firmwareVersion: String? = null
    var connectionMessage: String? = null
    val containerId: Int = R.id.fl_container

    private var scanFinished = false
    private var deviceListener: DeviceScanListener? = null
    private var cameraCallback: CameraPermissionCallback? = null

    /**
     * Called when the camera permission asked by the scan screen is granted.
     */
    interface CameraPermissionCallback {
        fun onCameraPermissionGranted()
    }

    companion object {
        /**
         * Must match the request code the camera permission is asked with, else
         * onRequestPermissionsResult never calls the callback.
         */
        private const val cameraRequestCode = 103

        fun cameraPermissionRequestCode(): Int = cameraRequestCode
    }

    /**
     * Starts the VIN screen; a failed install or a lost device brings the user back to the first
     * install step, any other OK result ends the install.
     */
    val installLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onInstallResult(result)
        }

    private fun onInstallResult(result: ActivityResult) {
        // A VIN screen closed without OK leaves the install where it was.
        if (result.resultCode != RESULT_OK) return
        val data = result.data
        // A failed install needs the flag true; a disconnect counts as soon as its extra is
        // present, whatever its value.
        if (data != null && (data.getBooleanExtra(IntentKeys.installFailedKey, false) ||
                    data.hasExtra(IntentKeys.deviceDisconnectedKey))
        ) {
            // The back stack is emptied first so back from the scan screen cannot reach later
            // steps.
            clearBackStack()
            replaceFragment(containerId, ScanEasyDiagFragment())
        } else {
            // OK with no data, or with neither key, ends the install.
            finish()
        }
    }

    // Relays the connection service's broadcasts to the pairing screen while it listens.
    private val deviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts arriving while no listener is set are dropped, not kept.
            val listener = deviceListener ?: return
            val action = intent?.action ?: return
            // The last three actions carry their text under the action name as the extra key;
            // actions not listed are ignored.
            when (action) {
                "EASY_DIAG_SCAN_DEVICE_FOUND" -> listener.onDeviceFound(
                    intent.getParcelableExtra<NebulaDevice>("NEBULA_DEVICE")?.deviceName ?: ""
                )
                // The firmware status goes on as the connection message: the associated screen
                // hands it to the service's firmware check, which reads a status.
                "EASY_DIAG_DEVICE_CONNECTED" -> listener.onConnected(
                    intent.getParcelableExtra("NEBULA_DEVICE"),
                    intent.getStringExtra("NC1701_SERIAL_NUMBER"),
                    intent.getStringExtra("FIRMWARE_VERSION"),
                    intent.getStringExtra("FIRMWARE_STATUS")
                )
                "EASY_DIAG_DEVICE_TIME_OUT" -> listener.onIdleTimeout(intent.getStringExtra(action))
                "EASY_DIAG_DEVICE_DISCONNECTED" -> listener.onDisconnected(intent.getStringExtra(action))
                "EASY_DIAG_EXECUTE_FAILED" -> listener.onError(intent.getStringExtra(action))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_install_easy_diag_device)

        findViewById<ImageView>(R.id.iv_back).apply {
            // Hidden unless the caller passed canGoBackKey true.
            visibility = if (intent.getBooleanExtra(IntentKeys.canGoBackKey, false)) View.VISIBLE else View.GONE
            // Goes through onBackPressed so the shown fragment decides first.
            setOnClickListener { onBackPressed() }
        }
        // The header's log link, shown by the installation step, opens the diagnostic log.
        findViewById<TextView>(R.id.tv_view_log).setOnClickListener {
            DiagnosticLogFragment().showModal(supportFragmentManager)
        }

        // Must list the same actions the receiver handles; a new action goes in both places.
        val filter = IntentFilter()
        filter.addAction("EASY_DIAG_SCAN_DEVICE_FOUND")
        filter.addAction("EASY_DIAG_DEVICE_CONNECTED")
        filter.addAction("EASY_DIAG_DEVICE_TIME_OUT")
        filter.addAction("EASY_DIAG_DEVICE_DISCONNECTED")
        filter.addAction("EASY_DIAG_EXECUTE_FAILED")
        // Heard from the app's own service only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a receiver registered at run time must say whether other apps may
            // reach it.
            registerReceiver(deviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else registerReceiver(deviceReceiver, filter, IntentKeys.RECEIVER_PERMISSION, null)

        // After recreation the fragment manager restores the shown step itself, so only a first
        // start adds the scan screen.
        if (savedInstanceState == null) {
            replaceFragment(containerId, ScanEasyDiagFragment())
        }
    }

    override fun onDestroy() {
        // Paired with the registration in onCreate; both happen once for each instance.
        unregisterReceiver(deviceReceiver)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The shown fragment decides first, as in ScanVehicleVINActivity: false means it has
        // handled the press itself. The first step (which refuses back) is left only when the
        // caller allowed going back.
        val fragment = supportFragmentManager.findFragmentById(containerId)
        if (fragment is BaseFragment && !fragment.handleBackPressed()) {
            if (supportFragmentManager.backStackEntryCount == 0 &&
                intent.getBooleanExtra(IntentKeys.canGoBackKey, false)
            ) finish()
            return
        }
        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked; an empty result, as after an interrupted request,
        // grants nothing.
        if (requestCode == cameraRequestCode && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            cameraCallback?.onCameraPermissionGranted()
        }
    }

    /**
     * Scans for the dongle whose name carries the serial entered on the first screen and connects
     * to it; the outcome reaches the listener through the service's broadcasts.
     */
    fun startInstall() {
        // Uses the serial last set through setSerialNumber.
        EasyDiagConnectionService.scanAndConnect(
            this,
            serialNumber,
            preferences.getToken(true),
            preferences.getToken()
        )
    }

    fun stopConnectionService() {
        EasyDiagConnectionService.stopEasyDiagService(this)
    }

    fun setDeviceListener(listener: DeviceScanListener?) {
        // Null stops the relay; broadcasts are then dropped.
        deviceListener = listener
    }

    fun setCameraCallback(callback: CameraPermissionCallback?) {
        cameraCallback = callback
    }

    fun setSerialNumber(serialNumber: String) {
        serial = serialNumber
    }

    fun isScanFinished(): Boolean = scanFinished

    /**
     * A finished scan brings back the scan screen (with the header the error screen hid) as the
     * first step again, as after a failed install; it then opens its manual entry sheet. The back
     * stack is popped at once, before the flag is set, so the scan screen the pop briefly
     * restores opens no sheet of its own.
     */
    fun setScanFinished(scanFinished: Boolean) {
        if (scanFinished) {
            findViewById<View>(R.id.header).visibility = View.VISIBLE
            clearBackStack()
            // popBackStack only queues the pop; this carries it out here.
            supportFragmentManager.executePendingTransactions()
        }
        this.scanFinished = scanFinished
        // Setting false only clears the flag and changes no screen.
        if (scanFinished) replaceFragment(containerId, ScanEasyDiagFragment())
    }

    /**
     * The VIN screen opened without a device: back arrow shown, no serial handed on.
     */
    fun prepareIntent(intent: Intent): Intent {
        // Only the flag is added; extras already on the intent stay.
        intent.putExtra(IntentKeys.canGoBackKey, true)
        return intent
    }

    /**
     * The VIN screen opened after a successful install: the serial entered and the tool's own
     * serial go with it, as ScanVehicleVINActivity reads them.
     */
    fun putInstallExtras(intent: Intent): Intent {
        intent.putExtra(IntentKeys.serialNumberKey, serialNumber)
        // May be null when the connected tool reported no serial.
        intent.putExtra(IntentKeys.nc1701SerialNumberKey, nc1701SerialNumber)
        return intent
    }

    fun setRootBackground(colorRes: Int) {
        // colorRes must be a color resource id; Activity.getColor needs API 23.
        findViewById<View>(R.id.clInstallRoot).setBackgroundColor(getColor(colorRes))
    }
}
