/*
 * Runs the main screen of the consumer app. It loads the signed-in account, that account's
 * vehicles and the device serial numbers, then shows a dashboard, tab fragments and a full-screen
 * vehicle picker in one container. Startup goes from onCreate to loadLoginFromIntent, which starts
 * fetchSerialNumbers, loadBiometricEntity and loadVehicles. loadVehicles leads to
 * loadSelectedVehicle, which either opens the picker or, after a delay, starts background
 * detection. Bluetooth, location and activity-recognition access are checked in chains that
 * request permissions or open system screens, and these chains re-enter the checks from
 * onRequestPermissionsResult or the result launchers.
 */
package com.octo.mbcd.consumer.ui.activity

import app.servicedialog.AccountViewModel
import app.adapters.VehicleAdapter
import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.galradex.nebualasdk.Data.APIResults.ListSerialNumberResponse
import com.galradex.nebualasdk.Data.APIResults.ResponseWrapper
import com.galradex.nebualasdk.Data.APIResults.SerialNumberModel
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.api.requestobject.VehiclesRequest
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import com.octo.mbcd.consumer.core.location_service.DetectionActivitiesService
import com.octo.mbcd.consumer.model.LoginResponse
import com.octo.mbcd.consumer.model.Vehicle
import com.octo.mbcd.consumer.roomdatabase.entities.AccountBiometricEntity
import com.octo.mbcd.consumer.roomdatabase.entities.SelectedVehicleEntity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.fragment.appointments.AppointmentsFragment
import com.octo.mbcd.consumer.ui.fragment.dashboard.DashBoardFragment
import com.octo.mbcd.consumer.ui.fragment.diagnostic.DiagnosticFragment
import com.octo.mbcd.consumer.ui.fragment.garage.GarageFragment
import com.octo.mbcd.consumer.ui.fragment.garage.HomeCarFragment
import com.octo.mbcd.consumer.ui.fragment.profile.ProfileFragment
import com.octo.mbcd.consumer.ui.fragment.rewards.RewardsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.ble.Logger
import app.ui.fragments.BaseModalFragment
import app.fragment.NotificationFragment
import app.datetime.ActivityUtils
import app.datetime.ConfirmDialog
import app.datetime.ConnectivityChecker
import app.datetime.ConsumerPreferences
import app.datetime.ErrorHelper
import app.datetime.IntentKeys
import viewmodel.LoginViewModel
import viewmodel.ValidateTokenViewModel
import viewmodel.VehiclesViewModel
import app.datetime.observeOnce

/**
 * The activity is its own bottom-bar listener, so once initViews registers it, every tab tap and
 * every programmatic selection of a tab reaches onNavigationItemSelected.
 */
class MainActivity : BaseActivity(), BottomNavigationView.OnNavigationItemSelectedListener {

    // variables
    @JvmField var containerId = 0
    /**
     * Set in loadLoginFromIntent, either from the intent extra or from the stored login entity.
     * selectVehicle, loadVehicles and onSelectedVehicleLoaded assert it is non-null, so they must
     * only run after it is set.
     */
    @JvmField var loginResponse: LoginResponse? = null
    /**
     * Filled by the observer in loadBiometricEntity and returned by getAccountBiometric. It stays
     * null until the stored entity arrives, and is null when none is stored.
     */
    private var accountBiometric: AccountBiometricEntity? = null

    /**
     * Starts as an empty list in loadLoginFromIntent and is replaced by serialNumberReceiver.
     * selectVehicle scans it to find the NC1701 number for a scanned serial.
     */
    private var listSerialNumber: ArrayList<SerialNumberModel>? = null
    /**
     * Null means the list has not loaded yet, and whenVehiclesLoaded keeps callbacks queued while
     * it is null. An empty list makes showDefaultVehicleSelection reload the vehicles instead of
     * building the picker.
     */
    @JvmField var vehicles: MutableList<Vehicle>? = null
    @JvmField var selectedVehicle: SelectedVehicleEntity? = null
    private var vehicleAdapter: VehicleAdapter? = null
    /**
     * Index into vehicles of the picker row tapped last. It stays -1 until a row is tapped, and
     * the Next button reads it.
     */
    @JvmField var selectedVehicleIndex = -1
    private var pendingIndex = -1
    /**
     * Guards onSelectedVehicleLoaded, so only the first selected-vehicle result in each started
     * session is acted on.
     */
    private var selectionLoaded = false
    /**
     * Becomes true the first time startDetectionService runs. After that,
     * checkPermissionsAndStartDetection starts the service again before it runs its permission
     * checks.
     */
    private var detectionPending = false
    private var bluetoothManager: BluetoothManager? = null
    /**
     * Id of the last chosen tab, starting on home. Rewards, appointments and diagnostics react
     * only when their id differs from this value, and onRefreshDashboard refreshes only while it
     * is home.
     */
    private var selectedMenuId = R.id.home_menu

    // views
    private var defaultVehicleView: View? = null
    /**
     * Root view set in onCreate. The vehicle picker overlay is added to it and removed from it.
     */
    private var rootLayout: RelativeLayout? = null
    /**
     * Callbacks waiting for the vehicle list. whenVehiclesLoaded adds to it while vehicles is
     * null, and updateVehicleList runs every entry and then empties it.
     */
    private val pendingVehicleCallbacks: MutableList<(List<Vehicle>?) -> Unit> = mutableListOf()

    // view model
    private var viewModel: AccountViewModel? = null
    /**
     * Checks the access token in fetchSerialNumbers. It is created in onCreate before
     * loadLoginFromIntent runs, and fetchSerialNumbers asserts it is non-null.
     */
    private var validationRepository: ValidateTokenViewModel? = null
    private val logTag = MainActivity::class.java.simpleName

    /**
     * Request codes passed to ActivityCompat.requestPermissions. onRequestPermissionsResult
     * matches them to choose the next step. Both the Bluetooth chain and the detection chain can
     * request location under locationPermissionRequestCode.
     */
    companion object {
        private val bluetoothPermissionRequestCode = 1
        private val locationPermissionRequestCode = 3
        private val activityRecognitionRequestCode = 5
    }

    /**
     * Initialize view
     */
    private fun initViews() {
        // The loading dialog is shown first. The header's back, search and settings images and the
        // bottom bar then get their listeners, so this must run after setContentView has inflated
        // those views.
        showDialog(ConfirmDialog.Builder(this).setCancelable(true)
          .setTitle(getString(R.string.loading))
          .setCanceledOnTouchOutside(false).setTimeout(-1)
          .setMessage(getString(R.string.please_wailt))
          .build()
        )

        findViewById<View>(R.id.include_layout_header).findViewById<ImageView>(R.id.iv_back)
            .setOnClickListener { onBackButtonClicked(this, it) }
        findViewById<View>(R.id.include_layout_header).findViewById<ImageView>(R.id.iv_search)
            .setOnClickListener { onPlaceholderClicked(it) }
        findViewById<View>(R.id.include_layout_header).findViewById<ImageView>(R.id.iv_settings)
            .setOnClickListener { onProfileClicked(this, it) }
        findViewById<BottomNavigationView>(R.id.bn_menu)
            .setOnNavigationItemSelectedListener(this)
    }

    /**
     * Back from the header goes through goBack, not through onBackPressed.
     */
    private fun onBackButtonClicked(activity: MainActivity, it1: View) {
        activity.goBack()
    }

    private fun onPlaceholderClicked(it1: View) {
        // This button has no action
    }

    private fun onProfileClicked(activity: MainActivity, it1: View) {
        activity.addFragment(activity.containerId, ProfileFragment(), true)
    }

    /**
     * Vehicle selection
     */
    @SuppressLint("InflateParams")
    fun showDefaultVehicleSelection(selectedVehicle: SelectedVehicleEntity? = null, isBypassClicked:Boolean = false) {
        // An empty loaded list triggers a reload of the vehicles
        if (vehicles?.isEmpty() == true) {
            // Reloading ends in loadVehicles. A non-empty result there reaches
            // loadSelectedVehicle, which may call this method again. With no login, nothing
            // happens.
            loginResponse?.let { loadVehicles(it) }
            return
        }

        // If already added, remove to rebuild
        if (defaultVehicleView != null) {
            // The inflated view is kept and reused. On a later call it is detached here and
            // re-added at the end of this method, so it never sits in rootLayout twice.
            rootLayout?.removeView(defaultVehicleView)
        } else defaultVehicleView =
            LayoutInflater.from(this).inflate(R.layout.layout_default_vehicle_selection, null, false)

        // Setup header title
        defaultVehicleView?.findViewById<RelativeLayout>(R.id.include_layout_header)
            ?.findViewById<TextView>(R.id.tv_header_title)?.text = getString(R.string.my_garage)

        // With the bypass flag, the bypass text is hidden and the cancel icon removes the overlay
        // and makes the bottom bar visible again. Without the flag, only the header's back icon is
        // hidden.
        if (isBypassClicked){
            defaultVehicleView?.findViewById<TextView>(R.id.tv_bypass)?.visibility = View.GONE
            defaultVehicleView?.findViewById<RelativeLayout>(R.id.include_layout_header)
                ?.findViewById<ImageView>(R.id.iv_cancel)
                ?.setOnClickListener {
                    setNavigationVisible(false)
                    rootLayout?.removeView(defaultVehicleView)
                    rootLayout?.requestLayout()
                }
        }else{
            defaultVehicleView?.findViewById<RelativeLayout>(R.id.include_layout_header)?.findViewById<ImageView>(R.id.iv_back)?.visibility = View.GONE
        }

        // Bind views and adapter
        val rvVehicles: RecyclerView? =
            defaultVehicleView?.findViewById(R.id.rv_vehicles)
        val btnNext: Button? = defaultVehicleView?.findViewById(R.id.bt_next)

        // A null list becomes an empty one, so the adapter below can take it through the non-null
        // assertion.
        if (vehicles == null) {
            vehicles = mutableListOf()
        }

        // A new adapter is built on every call. It pre-selects the passed vehicle's id, or 0 when
        // no selection is passed.
        vehicleAdapter = VehicleAdapter(
            this,
            vehicles!!,
            selectedVehicle?.vehicleId ?: 0
        )
        rvVehicles?.layoutManager = LinearLayoutManager(this)
        rvVehicles?.setHasFixedSize(true)
        rvVehicles?.isNestedScrollingEnabled = true
        rvVehicles?.adapter = vehicleAdapter

        // Each tap hands the current list to the adapter again, enables Next and records the
        // position through setSelectedVehicleIndex, which the Next handler then reads.
        vehicleAdapter?.listener = (object :
            VehicleAdapter.OnVehicleSelectedListener {
            override fun onVehicleSelected(position: Int) {
                // Always refresh vehicle list before making selection
                vehicles?.let { vehiclesList ->
                    vehicleAdapter?.updateVehicles(vehiclesList)
                }
                btnNext?.isEnabled = true
                Log.d(logTag, "onSelectVehicle: $position")
                setSelectedVehicleIndex(position)
                Log.d(logTag, "items__: " + vehicleAdapter?.items?.size)
                Log.d(logTag, "items__: " + vehicles?.size)
            }
        })

        btnNext?.setOnClickListener {
            // This relies on a row having been tapped first: the button stays disabled until then.
            // The vehicle id is asserted non-null; a vehicle without a device has no serial number.
            val vehicle = vehicles?.get(selectedVehicleIndex)
            val vehicleId = vehicle?.consumerVehicleId!!
            val serial = vehicles?.get(selectedVehicleIndex)?.scannedSerialNumber

            // This block runs once saveVehiclesToDatabase finishes, whatever success flag it
            // receives. It closes the overlay, replaces the container with a new dashboard and
            // posts true to the account view model's shared data.
            selectVehicle(vehicleId, serial) {
                rootLayout?.removeView(defaultVehicleView)
                rootLayout?.requestLayout()
                setNavigationVisible(false)
                replaceFragment(containerId, DashBoardFragment())
                viewModel?.getSharedLiveData()?.postValue(true)

                // When background use is on, the detection permission chain starts now that a
                // vehicle has been chosen.
                if (ConsumerPreferences(this).isBackgroundEnabled) checkPermissionsAndStartDetection()
                else Logger.log("Background not enabled")
            }
        }
        rootLayout?.addView(defaultVehicleView)
        rootLayout?.requestLayout()
        // setNavigationVisible(true) runs 200 ms after the overlay is added and hides both the
        // bottom bar and the header.
        rootLayout?.postDelayed({ setNavigationVisible(true) }, 200)
    }

    fun selectVehicle(
        vehicleId: Int,
        serialNumber: String?,
        listener: (Boolean) -> Unit = {}
    ) {
        Log.d(logTag, "onVehicleListener")

        // selectVehicle requires loginResponse to be non-null; it is asserted and throws before
        // anything is stored. A missing serial number is stored as empty.
        Log.d(logTag, "LoginID: ${loginResponse!!.id}")
        // The chosen id goes onto the in-memory login first, because saveVehiclesToDatabase reads
        // it from there.
        loginResponse!!.selectedVehicleId = vehicleId

        // Id and serial are written to preferences before the database save, so they change even
        // if the save later reports failure.
        preferences.setSelectedVehicleId(vehicleId)
        preferences.setSerialNumber(serialNumber ?: "")

        // Every entry whose scanned serial equals the chosen one and whose NC1701 number is not
        // empty overwrites the stored NC1701 value, so with several matches the last one wins. A
        // null serial matches only entries whose scanned serial is also null.
        listSerialNumber?.let { elements ->
            elements.forEach {
                if (it.scannedSerialNumber == serialNumber && !TextUtils.isEmpty(
                        it.NC1701SerialNumber
                    )
                ) {
                    preferences.setNc1701SerialNumber(it.NC1701SerialNumber)
                }
            }
        }

        Log.d(logTag, "loginResponse.selectedVehicleId: ${loginResponse!!.selectedVehicleId}")
        // The listener receives the success flag from saveVehiclesToDatabase. switchVehicle passes
        // the default no-op listener.
        saveVehiclesToDatabase(loginResponse!!, listener)
    }

    /**
     * Permission checks and flows for detection
     */
    fun checkPermissionsAndStartDetection() {
        // DetectionActivitiesService.start is still skipped inside startDetectionService while the
        // service is already running.
        if (detectionPending) startDetectionService()
        if (ActivityUtils.hasPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) && ActivityUtils.hasPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        ) {
            // Activity recognition is a runtime permission only from Android 10 (Q). Older
            // versions therefore start detection as soon as location is granted. On Q and later a
            // missing grant is requested, and onRequestPermissionsResult calls this method again
            // after a grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ActivityUtils.hasPermission(this, Manifest.permission.ACTIVITY_RECOGNITION))
                    startDetectionService()
                else if (!ActivityUtils.hasPermission(this, Manifest.permission.ACTIVITY_RECOGNITION)) {
                    Logger.log("Missing Activity Recognition permission: Asking")
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
                        activityRecognitionRequestCode
                    )
                }
            } else startDetectionService()
        } else {
            // Both location permissions are requested together, and the answer returns under
            // locationPermissionRequestCode.
            Logger.log("Missing Location permission: Asking")
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), locationPermissionRequestCode
            )
        }
    }

    private fun startDetectionService() {
        // Marks detection as wanted before starting it, so later calls to
        // checkPermissionsAndStartDetection start it again.
        detectionPending = true
        Logger.log("startDetectionActivitiesService()")
        if (!ActivityUtils.isServiceRunning(this, DetectionActivitiesService::class.java))
            DetectionActivitiesService.start(this)
    }

    /**
     * Returns true only when no branch below needs a request. Each request returns false, and its
     * answer comes back through onRequestPermissionsResult, which calls checkBluetoothAndLocation
     * again. Only one request is made per call, in this order: scan and connect together (Android
     * 12, S, and up, when both are missing), then scan alone, connect alone, the legacy pair, and
     * finally location.
     */
    private fun checkBluetoothPermissions(
    ): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (!ActivityUtils.hasPermission(
                this, Manifest.permission.BLUETOOTH_SCAN
            )
                    && !ActivityUtils.hasPermission(
                this, Manifest.permission.BLUETOOTH_CONNECT
            ))
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
                ),
                bluetoothPermissionRequestCode
            )
            return false
        }

        // Example on Android 12 with scan granted and connect missing: the first check needs both
        // to be missing, so it fails; this branch is skipped; only BLUETOOTH_CONNECT is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !ActivityUtils.hasPermission(
                this, Manifest.permission.BLUETOOTH_SCAN
            )
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN
                ), bluetoothPermissionRequestCode
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !ActivityUtils.hasPermission(
                this, Manifest.permission.BLUETOOTH_CONNECT
            )
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.BLUETOOTH_CONNECT
                ), bluetoothPermissionRequestCode
            )
        } else if ((!ActivityUtils.hasPermission(
                this, Manifest.permission.BLUETOOTH
            ) && !ActivityUtils.hasPermission(
                this, Manifest.permission.BLUETOOTH_ADMIN
            ))
        ) {
            // The legacy pair is checked on every Android version, and the request is made only
            // when both are missing.
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN
                ), bluetoothPermissionRequestCode
            )
        } else if (!ActivityUtils.hasPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) && !ActivityUtils.hasPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION
            )
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), locationPermissionRequestCode
            )
        } else return true

        return false
    }

    /**
     * Returns true only when permissions are in place, the adapter is on and location is on.
     * Otherwise it starts one prompt and returns false, and the launchers' result handlers call it
     * again. That later re-check opens no screen itself, so callers such as
     * startInstallEasyDiagDevice do not continue on their own.
     */
    fun checkBluetoothAndLocation(): Boolean {
        if (checkBluetoothPermissions()) {

            bluetoothManager =
                getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

            if (!bluetoothManager!!.adapter.isEnabled) {
                Logger.log("Detected BT OFF, asking to enable")
                // Turning Bluetooth on is asked first. onBluetoothEnableResult then either
                // re-checks or opens location settings.
                bluetoothEnableLauncher.launch(
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                )
            } else if (!ConnectivityChecker.isLocationEnabled(this)) {
                Logger.log("Detected GPS OFF, asking to enable")
                // Only OK opens location settings, through settingsLauncher, whose handler
                // re-checks on both OK and cancel. Cancel just closes the dialog.
                ConfirmDialog.Builder(this).setTitle(getString(R.string.location_notification_title))
                  .setMessage(getString(R.string.location_notification_messages))
                  .setPositiveButton(
                              getString(R.string.ok),
                              object : ConfirmDialog.PositiveListener {
                                  override fun onDialogClick(dialog: AlertDialog) {
                                      super.onDialogClick(dialog)
                                      settingsLauncher.launch(
                                          Intent(
                                              Settings.ACTION_LOCATION_SOURCE_SETTINGS
                                          )
                                      )
                                  }
                              })
                  .setNegativeButton(
                              getString(R.string.cancel),
                              object : ConfirmDialog.NegativeListener {}).build().show()
            } else {
                // The earlier branches have already established both conditions, so reaching this
                // point returns true.
                if (bluetoothManager!!.adapter.isEnabled && ConnectivityChecker.isLocationEnabled(
                        this
                    )
                ) return true
            }
        }

        return false
    }


    /**
     * Launchers
     */
    private val locationSettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onLocationSettingsResult(result)
        }

    private fun onLocationSettingsResult(result: ActivityResult) {
        // A cancelled result ends this chain without a re-check.
        if (result.resultCode == RESULT_OK) checkBluetoothAndLocation()
    }

    /**
     * The launchers are registered as property initializers. These run while the activity is
     * constructed, before it starts, which is when registerForActivityResult must be called.
     */
    private val settingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onSettingsResult(result)
        }

    private fun onSettingsResult(result: ActivityResult) {
        // Re-checks on either result, so leaving the settings screen with back still runs
        // checkBluetoothAndLocation again.
        if (result.resultCode == RESULT_CANCELED || result.resultCode == RESULT_OK) checkBluetoothAndLocation()
    }

    private val bluetoothEnableLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onBluetoothEnableResult(result)
        }

    private fun onBluetoothEnableResult(result: ActivityResult) {
        // If the user declines, nothing further happens. If the user accepts and location is
        // already on, the check runs again; otherwise location settings open through
        // locationSettingsLauncher.
        if (result.resultCode == RESULT_OK) {
            if (ConnectivityChecker.isLocationEnabled(this)) checkBluetoothAndLocation() else locationSettingsLauncher.launch(
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            )
        }
    }

    /**
     * Dialogs and permissions
     */
    fun showPermissionDeniedDialog() {
        // The positive button opens this app's details page in system settings through
        // settingsLauncher, so returning from it runs checkBluetoothAndLocation again. Not now, or
        // tapping outside, only dismisses the dialog.
        ConfirmDialog.Builder(this)
            .setTitle(getString(R.string.permission_denied_title))
            .setMessage(getString(R.string.permission_denied_message))
            .setPositiveButton(getString(R.string.change_settings),
                object : ConfirmDialog.PositiveListener {
                    override fun onDialogClick(dialog: AlertDialog) {
                        super.onDialogClick(dialog)
                        settingsLauncher.launch(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(
                                    "package:com.octo.mbcd.consumer"
                                )
                            )
                        )
                    }
                })
            .setNegativeButton(
                getString(R.string.not_now),
                object : ConfirmDialog.NegativeListener {}).setCanceledOnTouchOutside(true).build().show()
    }

    /**
     * Networking
     */
    private fun fetchSerialNumbers() {
        val userAgent: String = "1.5.3 (build:61; ${ApiRepository.getOsVersion()}) on ${ApiRepository.getDeviceName()}"
        Logger.log("getRegisteredSerialNumbers with v.$userAgent")
        // The token check must finish before serial numbers are requested. Every non-null result
        // refreshes the service's tokens. Only a successful one stores the debug flag, initializes
        // the service and asks it to list serial numbers. The observer stays attached for this
        // activity's lifecycle, so each new value repeats these steps.
        validationRepository!!.validateToken(
            CommonRequest(
                preferences.getAccessToken()
            ), true
        ).observe(this) { validateResponse ->
            validateResponse?.let {
                val token = preferences.getToken(true)
                val accessToken = preferences.getAccessToken()
                EasyDiagConnectionService.refreshToken(this, token, accessToken)
                if (it.isSuccess == true) {
                    it.enableDiagnosticsDebug?.let { enabled ->
                        preferences.setEnableDiagnosticsDebug(enabled)
                        // The debug flag is stored and applied to the logger only when the
                        // response carries it; a missing flag leaves both unchanged.
                        Logger.setDebugEnabled(enabled)
                    }
                    EasyDiagConnectionService.initialize(
                        this,
                        token,
                        accessToken
                    )
                    EasyDiagConnectionService.listSerialNumbers(this, accessToken)
                } else Logger.log("unable to validate token, can't list serial numbers")
            }
        }
    }

    /**
     * Handles broadcasts with the action LIST_SERIAL_NUMBER_RESPONSE while it is registered
     * between onStart and onStop. A missing extra, or a payload that is not a ResponseWrapper, is
     * ignored.
     */
    private val serialNumberReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Get extra data included in the Intent
            if (intent?.hasExtra("LIST_SERIAL_NUMBER_RESPONSE") == true) {
                val responseWrapper =
                    intent.getSerializableExtra("LIST_SERIAL_NUMBER_RESPONSE") as? ResponseWrapper<*>
                if (responseWrapper != null) {
                    if (responseWrapper.ok()) {
                        // Valid response received
                        Log.d(logTag, responseWrapper.toString())
                        val response =
                            (responseWrapper.response as? ListSerialNumberResponse)

                        // Check if the response contains data
                        if (response?.isSuccess == true) {
                            // The in-memory list is replaced first, and its JSON copy in
                            // preferences follows. selectVehicle and onVehiclesDialoguesLoaded
                            // read these two copies.
                            setListSerialNumber(response.listSerialNumber)

                            preferences.setSerialNumberList(Gson().toJson(getListSerialNumber()!!))

                            // Check if the SerialNumber list is not empty
                            if (response.listSerialNumber
                                    .let { it != null && it.isNotEmpty() }
                            ) {

                                // Each entry is logged on its own line as its scanned serial and
                                // its NC1701 number.
                                val stringResult =
                                    response.listSerialNumber!!.joinToString("\n") {
                                        "${it.scannedSerialNumber} - ${it.NC1701SerialNumber}"
                                    }
                                Logger.log(stringResult)

                            } else Logger.log("SerialNumber list empty")
                        }
                    } else {
                        // Failed response
                        Logger.log(responseWrapper.responseMessage)
                        // A wrapper that is not ok logs its message and shows an error built from
                        // the wrapper by ErrorHelper.
                        showError(ErrorHelper.getErrorMessage(responseWrapper, this@MainActivity))
                    }
                }
            }
        }
    }

    override fun isBottomNavigationEnabled(): Boolean {
        return false
    }

    /**
     * Navigation helpers
     */
    fun showFragmentWithBackStack(
        fragment: BaseFragment,
        isLoginScenario: Boolean = false,
        doesNotHaveBackStack: Boolean = false
    ) {
        // Adds the fragment over the current one in the shared container, passing
        // doesNotHaveBackStack through by name.
        addFragment(containerId, fragment, isLoginScenario, doesNotHaveBackStack = doesNotHaveBackStack)
    }

    fun openGarageFragment() {
        // The garage screen is added over the current content with the same third flag that the
        // profile screen uses.
        addFragment(containerId, GarageFragment(), true)
    }

    fun showFragment(
        fragment: BaseFragment,
        addToBackStack: Boolean = false,
        cleanBackStack: Boolean = false
    ) {
        // Clearing happens first, so the new fragment replaces the container's content over an
        // emptied back stack.
        if (cleanBackStack) clearBackStack()
        replaceFragment(containerId, fragment, addToBackStack)
    }

    fun getAccountBiometric(): AccountBiometricEntity? {
        return accountBiometric
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later intent reads see this intent's extras instead of the launch
        // intent's.
        setIntent(intent)
        // A push opened while this activity runs shows the notifications as well
        if (intent.getBooleanExtra(IntentKeys.showNotificationKey, false))
            NotificationFragment().showModal(this.supportFragmentManager)
    }

    fun dismissModals() {
        // Every BaseModalFragment attached directly to this activity's fragment manager is
        // dismissed; fragments held in child managers are not reached.
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment is BaseModalFragment) fragment.dismissModal()
        }
    }

    /**
     * Lifecycle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        Logger.setDirectory(this@MainActivity.filesDir)
        // Preferences are cleared on every creation, before the login is loaded and any token is
        // read from them.
        preferences.clearPreferences()

        // A null tint list makes the bar draw each icon in its own drawable colours.
        findViewById<BottomNavigationView>(R.id.bn_menu).itemIconTintList = null
        
        containerId = R.id.container
        rootLayout = findViewById(R.id.rl_root_view)
        // Posting delays the dashboard transaction until after onCreate returns and the root view
        // is attached.
        rootLayout?.post {
            replaceFragment(containerId, DashBoardFragment(), isLoginScenario = false)
        }

        initViews()
        Log.d(logTag, "onCreate")
        viewModel = ViewModelProvider(this)[AccountViewModel::class.java]
        // Created before loadLoginFromIntent, because fetchSerialNumbers asserts this field is
        // non-null.
        validationRepository =
            ValidateTokenViewModel(ApiRepository(ApiService.Factory.create()), roomDatabase, this)

        loadLoginFromIntent()

        // Show notification fragment
        if (intent.getBooleanExtra(IntentKeys.showNotificationKey, false))
            // Same notification check as in onNewIntent, but for a launch that creates the
            // activity.
            NotificationFragment().showModal(this.supportFragmentManager)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(
            requestCode, permissions, grantResults
        )

        when (requestCode) {
            // Bluetooth needs every result granted. An empty result array, which a cancelled
            // request produces, counts as denied.
            bluetoothPermissionRequestCode -> if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                checkBluetoothAndLocation()
            } else {
                Logger.log("Missing Bluetooth Permission: Denied")
                showPermissionDeniedDialog()
            }

            locationPermissionRequestCode -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // After location is granted, detection is checked when background use is on, and
                // the Bluetooth chain runs again, so a grant made from either flow lets both
                // continue.
                if (ConsumerPreferences(this).isBackgroundEnabled)
                    checkPermissionsAndStartDetection() else Logger.log("Background not enabled")
                checkBluetoothAndLocation()
            } else {
                Logger.log("Missing Location Permission: Denied")
                showPermissionDeniedDialog()
            }

            // A recognition grant re-enters checkPermissionsAndStartDetection, which now reaches
            // startDetectionService.
            activityRecognitionRequestCode -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) checkPermissionsAndStartDetection() else {
                Logger.log("Missing Recognition Permission: Denied")
                showPermissionDeniedDialog()
            }
        }
    }

    override fun onRefreshDashboard() {

        // Refresh only if the dashboard fragment is active with selected menu
        supportFragmentManager.also {
            // Example: on the home tab with one fragment stacked, the count is 1 and nothing
            // refreshes. The dashboard is looked up by a tag equal to its class's simple name.
            if (selectedMenuId == R.id.home_menu && it.backStackEntryCount < 1) {
                it.findFragmentByTag(DashBoardFragment::class.java.simpleName)?.let { fragment ->
                    if (fragment.isVisible) {
                        (fragment as? DashBoardFragment)?.refreshCurrentPage()
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d(logTag, "onStart")
        // The receiver is registered in onStart and unregistered in onStop, once per visible
        // session.
        // Heard from the app's own service only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(
            serialNumberReceiver,
            IntentFilter("LIST_SERIAL_NUMBER_RESPONSE"),
            Context.RECEIVER_NOT_EXPORTED
        ) else registerReceiver(serialNumberReceiver, IntentFilter("LIST_SERIAL_NUMBER_RESPONSE"), IntentKeys.RECEIVER_PERMISSION, null)

    }

    override fun onStop() {
        super.onStop()
        Log.d(logTag, "onStop")
        // Clearing the flag lets the selected-vehicle observer act again when LiveData redelivers
        // its latest value after the restart.
        selectionLoaded = false
        // Pairs with the registration in onStart, so the receiver is registered exactly once while
        // the activity is started.
        unregisterReceiver(serialNumberReceiver)
    }

    override fun onBackPressed() {
        val backStackEntryCount = supportFragmentManager.backStackEntryCount
        if (backStackEntryCount > 0) {
            // With one entry left, the home tab is selected and the bar is shown before that entry
            // is popped.
            if (backStackEntryCount < 2) {
                findViewById<BottomNavigationView>(R.id.bn_menu).selectedItemId = R.id.home_menu
                setBottomNavigationVisible(true)
            }
            // This finds the last attached fragment that is visible and is a
            // BaseFragment. If none exists, the whole stack is unwound back to home.
            val fragment = supportFragmentManager.fragments.lastOrNull { it.isVisible && it is BaseFragment }
            if (fragment == null) {
                // Each pop is queued and runs later, so the loop makes one request per entry
                // counted beforehand; for example, 3 entries give 3 pops.
                for (index in 0 until backStackEntryCount) {
                    supportFragmentManager.popBackStack()
                }
                popBackStackTo(0)
                findViewById<BottomNavigationView>(R.id.bn_menu).selectedItemId = R.id.home_menu
                setBottomNavigationVisible(true)
                return
            }
            // Pop only when the visible fragment allows going back
            if ((fragment as BaseFragment).handleBackPressed()) {
                supportFragmentManager.popBackStack()
                popBackStackTo(supportFragmentManager.backStackEntryCount - 1)
            }
            return
        }
        super.onBackPressed()
    }

    /**
     * Vehicles and selection
     */
    @SuppressLint("NotifyDataSetChanged")
    fun loadVehicles(loginResponse: LoginResponse?) {
        // The request uses the stored access token and the login's email, and asserts the login is
        // non-null.
        loadingDialog?.show()
        val repository = ApiRepository(ApiService.Factory.create())
        val viewModel = VehiclesViewModel(repository, roomDatabase, this)
        viewModel.loadVehicles(
            VehiclesRequest(
                preferences.getAccessToken(),
                loginResponse!!.email
            ), this, this
        ).observe(this) { response ->

            loadingDialog?.dismiss()

            // A non-empty result replaces the list, runs the queued callbacks, refreshes the
            // adapter and then reads the saved selection keyed by the encrypted email. An empty
            // result that came from the cache changes nothing beyond dismissing the dialog.
            if (response.vehicles.isNotEmpty()) {
                vehicles = response.vehicles.toMutableList()
                updateVehicleList()
                vehicleAdapter?.items = vehicles!!
                vehicleAdapter?.notifyDataSetChanged()
                loadSelectedVehicle(loginResponse.encryptedEmail)
            } else if (!response.isCacheData) {
                // An empty fresh result disables the other tabs, finishes this screen and opens
                // device install when background use is on, or VIN scanning otherwise, both
                // without a back arrow.
                disableUnavailableMenuItems()
                finish()
                if (ConsumerPreferences(this).isBackgroundEnabled) {
                    startInstallEasyDiagDevice(false)
                } else startScanVinActivity(false)
                
            }
        }
    }

    /**
     * Hands the current vehicle list to the waiting callbacks
     */
    fun updateVehicleList() {
        // Callbacks run in the order they were queued, each getting the current list. That list
        // may still be null when this is called through runPendingVehicleCallbacks. The queue is
        // then emptied, so each callback runs at most once per flush.
        pendingVehicleCallbacks.forEach { it(vehicles) }
        pendingVehicleCallbacks.clear()
    }

    /**
     * The callback always runs at once with the current list. When that list is null, the callback
     * is also queued and runs again after loadVehicles fills the list, so callers must handle a
     * null first call.
     */
    fun whenVehiclesLoaded(callback: (List<Vehicle>?) -> Unit) {
        callback(vehicles)
        if (vehicles == null) {
            pendingVehicleCallbacks.add(callback)
        }
    }

    private fun saveVehiclesToDatabase(loginResponse: LoginResponse, callback: (Boolean) -> Unit){
        // The insert runs in a coroutine on the main dispatcher, and the callback receives its
        // success flag there, so the callback can touch views.
        GlobalScope.launch(Dispatchers.Main) {
            val viewModel = VehiclesViewModel(
                ApiRepository(ApiService.Factory.create()),
                roomDatabase,
                this@MainActivity
            )

            val success = viewModel.roomDatabase!!.insertSelectedVehicleId(
                loginResponse.encryptedEmail,
                loginResponse.selectedVehicleId
            )

            callback(success)
        }
    }
    fun startInstallEasyDiagDevice(isBackArrowVisible: Boolean = true) {
        // The install screen opens only if the check passes right now. When the check prompts
        // instead, the re-check that follows the prompts does not open it.
        val isBluetoothLocationEnabled = checkBluetoothAndLocation()
        if (isBluetoothLocationEnabled) {
            val intent = Intent(this, InstallEasyDiagDeviceActivity::class.java)
            intent.putExtra(IntentKeys.canGoBackKey, isBackArrowVisible)
            startActivity(intent)
        }
    }

    fun setSelectedVehicle(selectedVehicle: SelectedVehicleEntity?) {
        this.selectedVehicle = selectedVehicle
    }

    private fun startScanVinActivity(isBackArrowVisible: Boolean) {
        val intent = Intent(this, ScanVehicleVINActivity::class.java)
        intent.putExtra(IntentKeys.canGoBackKey, isBackArrowVisible)
        startActivity(intent)
    }

    /**
     * Login related
     */
    private fun loadLoginFromIntent() {
        // initialize the list value to avoid null pointer exception
        if (listSerialNumber == null) {
            this.listSerialNumber = ArrayList()
        }

        if (intent != null) {
            // A parcelable login in the intent is used directly. Otherwise the stored login entity
            // is read, and a null entity shows the invalid-token error.
            this.loginResponse =
                intent.getParcelableExtra(IntentKeys.loginResponseKey)

            if (this.loginResponse == null) {
                loadingDialog?.show()
                LoginViewModel(
                    ApiRepository(
                        ApiService.Factory.create()
                    ), roomDatabase, this
                ).getLoginEntity().observe(this) { loginEntity ->
                    loadingDialog?.dismiss()
                    if (loginEntity != null) {
                        loginResponse = loginEntity.toLoginResponse()
                        // Both branches start serial numbers, biometrics and vehicles in this
                        // order, and each one finishes through its own observer.
                        fetchSerialNumbers()
                        loadBiometricEntity(loginResponse!!)
                        loadVehicles(loginResponse!!)
                    } else showError(getString(R.string.invalid_token))
                }
            } else {
                fetchSerialNumbers()
                loadBiometricEntity(loginResponse!!)
                loadVehicles(loginResponse!!)
            }
        } else {
            // A start without an intent shows an error whose Close button goes back.
            loadingDialog?.dismiss()
            ConfirmDialog.Builder(this).setTitle(getString(R.string.error))
                .setMessage(getString(R.string.invalid_token))
                .setButton(getString(R.string.close), object : ConfirmDialog.DialogListener {
                    override fun onDialogClick(dialog: AlertDialog) {
                        super.onDialogClick(dialog)
                        goBack()
                    }
                }).build().show()
        }
    }

    private fun loadBiometricEntity(loginResponse: LoginResponse) {
        val accountBiometric = LoginViewModel(
            ApiRepository(
                ApiService.Factory.create()
            ), roomDatabase, this
        ).getBiometricByEmail(loginResponse.email)

        // The observer copies the stored biometric data onto the login only for fields that are
        // already non-empty there. A null entity leaves the login unchanged but sets
        // accountBiometric to null.
        accountBiometric!!.observe(this) { accountBiometricEntity ->
            this.accountBiometric = accountBiometricEntity

            accountBiometricEntity?.let {

                if (!TextUtils.isEmpty(loginResponse.biometricEncryption)) {
                    loginResponse.biometricEncryption = this.accountBiometric!!.biometricEncryption
                }

                if (!TextUtils.isEmpty(loginResponse.encryptedPassword)) {
                    loginResponse.encryptedPassword = this.accountBiometric!!.password
                }
            }

        }
    }

    /**
     * Reads the saved selection by the given key; loadVehicles passes the encrypted email.
     */
    private fun loadSelectedVehicle(usernameOrEmail: String) {
        VehiclesViewModel(
            ApiRepository(ApiService.Factory.create()), roomDatabase, this
        ).getSelectedVehicle(usernameOrEmail).observe(this) { selectedVehicleEntity ->
            onSelectedVehicleLoaded(this, selectedVehicleEntity)
        }
    }

    private fun onSelectedVehicleLoaded(activity: MainActivity, entity: SelectedVehicleEntity?) {
        activity.loadingDialog?.dismiss()
        Log.d(activity.logTag, "loadSelectedId in database")
        // Example: a saved vehicleId of 7 sets loginResponse.selectedVehicleId to 7 and, with
        // background use on, schedules onVehiclesDialoguesLoaded 5000 ms later. A vehicleId of -1,
        // or no entity at all, opens the picker instead.
        if (!activity.selectionLoaded) {
            if (entity != null) {
                activity.selectedVehicle = entity
                Log.d(activity.logTag, "selectedVehicleId from DB: ${entity.vehicleId}")
                if (entity.vehicleId != -1) {
                    activity.loginResponse!!.selectedVehicleId = entity.vehicleId
                    if (ConsumerPreferences(activity).isBackgroundEnabled){
                        val scanDelay = 5000L
                        // The delayed job is posted on the main looper and is not cancelled if the
                        // activity stops.
                        Handler(Looper.getMainLooper()).postDelayed({
                          onVehiclesDialoguesLoaded(activity)
                        }, scanDelay)
                    }
                    else Logger.log("Background not enabled")
                } else {
                    val fragment = activity.supportFragmentManager.findFragmentByTag(
                        DashBoardFragment::class.java.simpleName
                    )
                    // The selection screen is shown only when no fragment is stacked above the
                    // dashboard, or when the dashboard fragment is visible.
                    if (activity.supportFragmentManager.backStackEntryCount == 0 || (fragment?.isVisible == true)) {
                        activity.showDefaultVehicleSelection(entity)
                    }
                }
            } else {
                val fragment = activity.supportFragmentManager.findFragmentByTag(
                    DashBoardFragment::class.java.simpleName
                )
                // With no saved entity, the picker opens with no pre-selection, under the same
                // rule about what is on top of the dashboard.
                if (activity.supportFragmentManager.backStackEntryCount == 0 || (fragment?.isVisible == true)) {
                    activity.showDefaultVehicleSelection()
                }
            }
        }
        // Set even when nothing was done, so later results are ignored until onStop clears the
        // flag.
        activity.selectionLoaded = true
    }

    /**
     * Runs from the delayed job in onSelectedVehicleLoaded. It stores listSerialNumber as JSON in
     * preferences, asserting the list is non-null, and then enters the detection permission chain.
     */
    private fun onVehiclesDialoguesLoaded(activity: MainActivity) {

        // Save register serial numbers
        activity.preferences.setSerialNumberList(
            (Gson().toJson(activity.listSerialNumber!!))
        )
        activity.checkPermissionsAndStartDetection()
    }


    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.home_menu -> {
                val backStackEntryCount = supportFragmentManager.backStackEntryCount
                // Home pops every stacked entry, one request per entry counted before the loop.
                for (index in 0 until backStackEntryCount) {
                    supportFragmentManager.popBackStack()
                }
                popBackStackTo(0)
                // The dashboard scrolls to the top only if it is visible and the count read after
                // popping is 0.
                val backStackEntryCount1 = supportFragmentManager.backStackEntryCount
                supportFragmentManager.findFragmentByTag(DashBoardFragment::class.java.simpleName)?.let { fragment ->
                    if (fragment.isVisible && backStackEntryCount1 < 1) (fragment as? DashBoardFragment)?.scrollToTop()
                }
            }
            R.id.rewards_menu -> {
                // Other tabs react only when switching from a different tab: the back stack is
                // cleared and the tab's fragment is added. Tapping the current tab again does
                // nothing.
                if (item.itemId != selectedMenuId) {
                    clearBackStack()
                    addFragment(containerId, RewardsFragment(), true, false)
                }
            }
            R.id.appointments_menu -> {
                if (item.itemId != selectedMenuId) {
                    clearBackStack()
                    addFragment(containerId, AppointmentsFragment(), true, false)
                }
            }
            R.id.diagnostic_menu -> {
                if (item.itemId != selectedMenuId) {
                    clearBackStack()
                    addFragment(containerId, DiagnosticFragment(), true, false)

                }
            }
        }

        // The id is stored for every tab, home included. Returning true makes the bar show the
        // tapped item as selected.
        selectedMenuId = item.itemId

        return true
    }

    fun openHomeCarFragment(vehicle: Vehicle) {
        setHeaderVisible(false)
        // The header is hidden first, and the vehicle is passed in the fragment's arguments under
        // the key vehicle.
        addFragment(containerId, HomeCarFragment().apply {
            arguments = bundleOf("vehicle" to vehicle)
        }, true)
    }

    fun setNavigationVisible(visible: Boolean) {
        if (visible) {
            findViewById<BottomNavigationView>(R.id.bn_menu).visibility = View.GONE
            findViewById<View>(R.id.include_layout_header).visibility = View.GONE
        } else
            findViewById<BottomNavigationView>(R.id.bn_menu).visibility = View.VISIBLE
    }

    fun setHeaderVisible(isVisible: Boolean) {
        // Only hides: passing true leaves the header as it is.
        if (!isVisible) findViewById<View>(R.id.include_layout_header).visibility = View.GONE
    }

    fun setBottomNavigationVisible(isVisible: Boolean) {
        if (isVisible) findViewById<BottomNavigationView>(R.id.bn_menu).visibility =
            View.VISIBLE else findViewById<BottomNavigationView>(R.id.bn_menu).visibility =
            View.GONE
    }

    fun disableUnavailableMenuItems() {
        // Returns at once when vehicles has entries. With null or an empty list, the three
        // non-home tabs get disabled icons and can be neither selected nor checked.
        if (vehicles != null && vehicles?.isNotEmpty() == true) return
        findViewById<BottomNavigationView>(R.id.bn_menu).let { bottomNavigationView ->
            bottomNavigationView.menu.findItem(R.id.appointments_menu).icon =
                AppCompatResources.getDrawable(
                    this, R.drawable.ic_menu_appointment_disabled
                )
            bottomNavigationView.menu.findItem(R.id.diagnostic_menu).icon =
                AppCompatResources.getDrawable(
                    this, R.drawable.ic_menu_diagnostic_disabled
                )
            bottomNavigationView.menu.findItem(R.id.rewards_menu).icon = AppCompatResources.getDrawable(
                this, R.drawable.ic_menu_reward_disabled
            )
            bottomNavigationView.menu.findItem(R.id.appointments_menu).isEnabled = false
            bottomNavigationView.menu.findItem(R.id.diagnostic_menu).isEnabled = false
            bottomNavigationView.menu.findItem(R.id.rewards_menu).isEnabled = false
            bottomNavigationView.menu.findItem(R.id.rewards_menu).isCheckable = false
            bottomNavigationView.menu.findItem(R.id.appointments_menu).isCheckable = false
            bottomNavigationView.menu.findItem(R.id.diagnostic_menu).isCheckable = false
        }
    }

    /**
     * Shell actions asked for by the screens
     */
    fun switchVehicle(vehicleId: Int, serialNumber: String?) = selectVehicle(vehicleId, serialNumber)

    /**
     * Makes the same choice as loadVehicles between device install and VIN scanning, but keeps the
     * back arrow shown.
     */
    fun openAddVehicle() {
        if (ConsumerPreferences(this).isBackgroundEnabled) startInstallEasyDiagDevice()
        else startScanVinActivity(true)
    }

    /**
     * Goes through setSelectedNavigationItem, so the diagnostic tab opens only when it is not
     * already the current tab.
     */
    fun openDiagnostic() = setSelectedNavigationItem(R.id.diagnostic_menu)

    /**
     * openFragment and loadFragment both forward to showFragment without clearing the back stack.
     */
    fun openFragment(fragment: BaseFragment, addToBackStack: Boolean = false) = showFragment(fragment, addToBackStack)

    fun loadFragment(fragment: BaseFragment, addToBackStack: Boolean = false) = showFragment(fragment, addToBackStack)

    fun navigateBack() = goBack()

    /**
     * The dashboard reloads its data.
     */
    fun refreshState() {
        viewModel?.getRefreshEvent()?.postValue(true)
    }

    fun refreshFragments() = onRefreshDashboard()

    fun refreshSelectedVehicle() {
        // Without a login, nothing is read. Otherwise the saved selection replaces
        // selectedVehicle, even when it is null.
        val email = loginResponse?.encryptedEmail ?: return
        VehiclesViewModel(ApiRepository(ApiService.Factory.create()), roomDatabase, this)
            .getSelectedVehicle(email).observeOnce(this) { selectedVehicle = it }
    }

    /**
     * Runs and empties the queue with the current list, even if that list is still null.
     */
    fun runPendingVehicleCallbacks() = updateVehicleList()

    /**
     * The dashboard is shown when the home tab is.
     */
    fun setDashboardActive(active: Boolean) {
        // Passing false leaves the stored tab unchanged.
        if (active) selectedMenuId = R.id.home_menu
    }

    fun setScreenTag(tag: String) = trackScreen(tag)

    fun setVehicleViewVisible(visible: Boolean) {
        // Showing rebuilds the picker with the current selection. Hiding removes it and makes the
        // bottom bar visible again.
        if (visible) showDefaultVehicleSelection(selectedVehicle)
        else {
            rootLayout?.removeView(defaultVehicleView)
            setNavigationVisible(false)
        }
    }

    private val viewCache = HashMap<Int, View>()

    /**
     * A view that is found is cached for later calls. A missing id is not cached and is looked up
     * again each time. The cache lives as long as the activity, so a replaced view would still be
     * returned from it.
     */
    fun findCachedView(id: Int): View? =
        viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }

    /**
     * Replaces the reference; a null list is stored as null.
     */
    fun setListSerialNumber(listSerialNumber: ArrayList<SerialNumberModel>?) {
        this.listSerialNumber = listSerialNumber
    }

    fun getListSerialNumber(): ArrayList<SerialNumberModel>? {
        return listSerialNumber
    }

    fun getLoginResponse(): LoginResponse? {
        return loginResponse
    }

    /**
     * Replacing this view changes which view showDefaultVehicleSelection reuses and which one the
     * hide paths remove.
     */
    fun setDefaultVehicleView(defaultVehicleView: View?) {
        this.defaultVehicleView = defaultVehicleView
    }

    fun setSelectedVehicleIndex(selectedVehicleIndex: Int) {
        this.selectedVehicleIndex = selectedVehicleIndex
    }

    fun getSelectedVehicleIndex(): Int {
        return selectedVehicleIndex
    }

    fun setPendingIndex(pendingIndex: Int) {
        this.pendingIndex = pendingIndex
    }

    fun getPendingIndex(): Int {
        return pendingIndex
    }

    fun getVehicleAdapter(): VehicleAdapter? {
        return vehicleAdapter
    }        

    fun getContainerId(): Int {
        return containerId
    }        

    fun getViewModel(): AccountViewModel? {
        return viewModel
    }        

    fun getLogTag(): String {
        return logTag
    }        

    fun getSelectedVehicle(): SelectedVehicleEntity? {
        return selectedVehicle
    }        

    fun getRootLayout(): RelativeLayout? {
        return rootLayout
    }        

    /**
     * Setting the selected item id calls the listener registered in initViews, so the result is
     * the same as a tap on that item.
     */
    fun setSelectedNavigationItem(itemId:Int){
        findViewById<BottomNavigationView>(R.id.bn_menu).selectedItemId = itemId
    }

    fun getDefaultVehicleView(): View? {
        return defaultVehicleView
    }

    /**
     * Returns the same list object that this class fills and reads, not a copy.
     */
    fun getVehicles(): List<Vehicle>? {
        return vehicles
    }

}
