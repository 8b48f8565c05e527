/*
 * Wraps the platform BLE scanner in a small status machine and reports each status change and each
 * found device through the two constructor callbacks. Construction checks for BLE hardware and an
 * adapter, asks the user to turn Bluetooth on if it is off, registers a receiver for adapter power
 * changes, and builds the scan settings and filter. startScan moves an idle-like status to
 * Scanning and posts a timeout that calls stopScan. stopScan, the power receiver and scan failures
 * move the status back. close must be called to unregister the receiver that the constructor
 * registered.
 */
package app.ble2

import android.annotation.SuppressLint
import android.app.usage.UsageStatsManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler

import com.galradex.nebualasdk.Data.DeviceScanningStatus
import com.galradex.nebualasdk.Data.Values.ScanningStatus

import app.ble.Logger.LoggerInstance
import app.exceptions.BluetoothUnavailableException

import java.io.Closeable
import java.util.UUID

/**
 * The class-level suppression covers every adapter and scanner call below; nothing here checks
 * runtime Bluetooth permissions, so callers must hold them before scanning.
 */
@SuppressLint("MissingPermission")

class BleDeviceScanner(
    context: Context,
    private val onBLEScanStateChange: (DeviceScanningStatus) -> Unit,
    private val onBTDeviceDiscovered: (BluetoothDevice) -> Unit
) : Closeable {
    /**
     * Public and mutable; startScan and stopScan decide what to do from this value alone, so
     * assigning it from outside changes which requests they accept.
     */
    var scanningStatus: ScanningStatus = ScanningStatus.Idle

    private val scanSlots = 1
    private var scanSettings: ScanSettings
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * scanner; that thread needs one, and the scan timeout runs on it.
     */
    private val handler: Handler = Handler()
    private var scanFilters: MutableList<ScanFilter> = ArrayList()
    private var bluetoothAdapter: BluetoothAdapter
    /**
     * Each started scan gets a fresh id; startScan removes an earlier scan's pending timeout, so it
     * cannot mark a later scan as timed out.
     */
    private var scanUuid: UUID = UUID.randomUUID()

    // This context should only be the application level context
    private val appContext: Context

    /**
     * Reads scanUuid when it runs, not when it is posted, and stops the scan as a timeout.
     */
    private val stopScanRunnable = Runnable {
        stopScan(timedOut = true, uuid = scanUuid)
    }
    /**
     * Keeps scanningStatus in step with the adapter's power state; it is registered in init and
     * removed in close.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // ERROR is the fallback when the extra is missing; it matches no branch of the
                // logging when, and the second when treats it like OFF.
                val state = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR
                )
                when (state) {
                    BluetoothAdapter.STATE_OFF ->
                        LoggerInstance.debug(
                            "BT",
                            "Power OFF"
                        )

                    BluetoothAdapter.STATE_TURNING_OFF ->
                        Unit

                    BluetoothAdapter.STATE_ON -> LoggerInstance.debug("BT", "Power ON")
                    BluetoothAdapter.STATE_TURNING_ON -> Unit
                }
                // Update current scanning state and notify listeners of change.
                when (state) {
                    // While turning on, the current state is kept.
                    BluetoothAdapter.STATE_TURNING_ON -> Unit

                    // Power coming back on unblocks startScan, which refuses to start from
                    // IdleDeviceNotReady. Turning off during a scan leaves the pending timeout in
                    // place; when it fires, stopScan sees IdleDeviceNotReady, logs an error and
                    // reports that status again.
                    BluetoothAdapter.STATE_ON -> scanningStatus = ScanningStatus.Idle

                    else -> scanningStatus = ScanningStatus.IdleDeviceNotReady
                }
                // Listeners hear about every power broadcast, including TURNING_ON, where the
                // status they receive is unchanged.
                onBLEScanStateChange.invoke(DeviceScanningStatus(scanningStatus))
            }
        }
    }
    private val scanCallback = object : ScanCallback() {
        // Null until init calls setContext; only onScanFailed reads it.
        private var context: Context? = null

        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val scanRecordData: ScanRecord? = result.scanRecord
            if (scanRecordData != null) {
                LoggerInstance.info("DeviceScan", "Device found ...")
            }
            // Forwarded for every result, with or without a scan record; nothing removes
            // duplicates, so with the default all-matches callback type a device that keeps
            // advertising is reported again and again.
            onBTDeviceDiscovered.invoke(result.device)
        }

        // Only logged, never forwarded, so devices delivered in batches do not reach
        // onBTDeviceDiscovered.
        override fun onBatchScanResults(results: MutableList<ScanResult?>) {
            for (result in results) {
                LoggerInstance.debug("ScanResult - Results", result.toString())
            }
        }

        override fun onScanFailed(errorCode: Int) {
            LoggerInstance.error("Scan Failed", "Error Code: $errorCode")
            // Only a registration failure changes state; every other error code is just logged,
            // and scanningStatus stays Scanning until the timeout or a stopScan call.
            if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // From API 28 the app's standby bucket is read to log whether restriction is
                    // the likely cause; it does not change the outcome.
                    if ((context?.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager)?.appStandbyBucket == UsageStatsManager.STANDBY_BUCKET_RESTRICTED) {
                        LoggerInstance.error("App restricted", "App is in restricted apps list")
                    }
                }
                // The scan never started, so the pending timeout is dropped before the status
                // returns to Idle.
                handler.removeCallbacks(stopScanRunnable)
                scanningStatus = ScanningStatus.Idle
                // Listeners receive FailedApplicationRegistration while the stored status is
                // already Idle, so the next startScan is accepted.
                onBLEScanStateChange.invoke(DeviceScanningStatus(ScanningStatus.FailedApplicationRegistration))
            }
        }

        fun setContext(c: Context) {
            this.context = c
        }
    }

    /**
     * @param onBLEScanStateChange: Callback to be invoked when scanner state changes.
     * @param onBTDeviceDiscovered: Callback to be invoked when discovered a device.
     */
    init {
        // Fail early on devices without BLE hardware.
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw Exception("BLE not available")
        } else {
            val bluetoothManager: BluetoothManager = context.getSystemService(
                Context.BLUETOOTH_SERVICE
            ) as BluetoothManager
            if (bluetoothManager.adapter == null) {
                throw BluetoothUnavailableException("Bluetooth not available on this device")
            } else {
                bluetoothAdapter = bluetoothManager.adapter
                // Stored as given; receiver registration and close both go through its
                // applicationContext, so registering and unregistering use the same Context.
                appContext = context
                if (!bluetoothAdapter.isEnabled) {
                    // Ask user to enable bluetooth on their device
                    val enableBTIntent =
                        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    // Needed because the context may not be an Activity, and starting an activity
                    // from one requires a new task. Construction does not wait for the user's
                    // answer; the state receiver sees the later power-on.
                    enableBTIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    appContext.startActivity(enableBTIntent)
                }
                val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
                appContext
                    .applicationContext
                    .registerReceiver(stateReceiver, intentFilter)
                // Low latency gives the fastest discovery at the cost of battery; these settings
                // are applied only on API 26 and above, see startScan.
                scanSettings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build()
                // Matches advertisements carrying manufacturer data under id 76; the empty data
                // array puts no constraint on the payload bytes.
                val manufacturerFilter = ScanFilter.Builder()
                    .setManufacturerData(76, ByteArray(0))
                    .build()
                scanFilters.add(manufacturerFilter)
                // Gives the callback a Context for the standby-bucket check in onScanFailed.
                scanCallback.setContext(context)
            }
        }
    }

    /**
     * Unregisters the receiver from init; a second call makes the platform throw because the
     * receiver is no longer registered. It does not stop a running scan or remove the pending
     * timeout.
     */
    override fun close() {
        appContext.applicationContext.unregisterReceiver(stateReceiver)
    }

    /**
     * Starts a filtered scan that stops itself after timeoutMillis. Example: from Idle with
     * Bluetooth on, startScan(10000) sets Scanning and reports it; 10 s later the runnable calls
     * stopScan(timedOut = true), which sets IdleTimedOut.
     */
    fun startScan(timeoutMillis: Long) {
        val isEnabled = bluetoothAdapter.isEnabled
        if (isEnabled) {
            // Only start a new scan from an idle state.
            when (scanningStatus) {
                // A second request during a scan is answered with ScanningFromPreviousRequest, but
                // the stored status stays Scanning, and the running scan and its timeout are
                // untouched.
                ScanningStatus.Scanning -> {
                    onBLEScanStateChange(
                        DeviceScanningStatus(
                            ScanningStatus.ScanningFromPreviousRequest
                        )
                    )
                    return
                }

                ScanningStatus.Idle,
                ScanningStatus.IdleUserRequested,
                ScanningStatus.IdleTimedOut -> {}

                // These statuses are reported again unchanged and block the start;
                // IdleDeviceNotReady clears only when the state receiver sees STATE_ON.
                ScanningStatus.IdleDeviceNotReady,
                ScanningStatus.FailedApplicationRegistration,
                ScanningStatus.ScanningFromPreviousRequest,
                ScanningStatus.IdleIsConnecting,
                ScanningStatus.Failed -> {
                    onBLEScanStateChange.invoke(DeviceScanningStatus(scanningStatus))
                    return
                }
            }
            scanningStatus = ScanningStatus.Scanning
            // A new id for each scan; stopScan compares it when the timeout fires.
            scanUuid = UUID.randomUUID()
            LoggerInstance.debug("Scanning", "Start Scanning")
            // Below API 26 the scan runs without the filter and with default settings, so every
            // nearby advertiser is reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8
                bluetoothAdapter.bluetoothLeScanner.startScan(
                    scanFilters,
                    scanSettings,
                    scanCallback
                )
            } else {
                bluetoothAdapter.bluetoothLeScanner.startScan(scanCallback)
            }
            // Any earlier pending timeout is removed before the new one is posted after each start.
            handler.removeCallbacks(stopScanRunnable)
            // timeoutMillis is used as given; a zero or negative value makes the stop run on the
            // handler's next turn.
            handler.postDelayed(stopScanRunnable, timeoutMillis)
            onBLEScanStateChange.invoke(DeviceScanningStatus(scanningStatus))
        } else {
            // With Bluetooth off, the request becomes IdleDeviceNotReady, overwriting even a
            // Scanning status.
            scanningStatus = ScanningStatus.IdleDeviceNotReady
            onBLEScanStateChange.invoke(DeviceScanningStatus(scanningStatus))
        }
    }

    /**
     * Ends a scan as user-requested (default arguments) or as timed out (called by the runnable
     * with the current id), then reports the new status.
     */
    fun stopScan(
        timedOut: Boolean = false, uuid: UUID? = null
    ) {
        var invokeCallBack = true
        LoggerInstance.debug("nebsdkDeviceScanner", "StopScanning called")
        when (scanningStatus) {
            ScanningStatus.Idle,
            ScanningStatus.IdleTimedOut,
            ScanningStatus.IdleUserRequested -> {
                // Stopping while already idle only logs a warning and reports nothing, so repeated
                // calls produce no callbacks.
                invokeCallBack = false
                LoggerInstance.warn(
                    "nebsdkDeviceScanner",
                    "StopScanning was called but state is already $scanningStatus"
                )
            }

            // Example: a user stop sets IdleUserRequested, and a timeout whose uuid matches
            // scanUuid sets IdleTimedOut. The platform scan is stopped in both cases.
            ScanningStatus.Scanning -> {
                if (timedOut) {
                    if (uuid != null && uuid == scanUuid) {
                        scanningStatus = ScanningStatus.IdleTimedOut
                    }
                } else {
                    scanningStatus = ScanningStatus.IdleUserRequested
                }
                bluetoothAdapter.bluetoothLeScanner.stopScan(scanCallback)
            }

            // Logged as an error, but invokeCallBack stays true, so listeners still receive the
            // current status again.
            ScanningStatus.IdleDeviceNotReady,
            ScanningStatus.FailedApplicationRegistration,
            ScanningStatus.ScanningFromPreviousRequest,
            ScanningStatus.IdleIsConnecting,
            ScanningStatus.Failed -> LoggerInstance.error(
                "NebulaDeviceScanner",
                "StopScanning was called but state is $scanningStatus, so cannot stop right now"
            )
        }
        if (invokeCallBack) {
            onBLEScanStateChange.invoke(DeviceScanningStatus(scanningStatus))
        }
    }
}
