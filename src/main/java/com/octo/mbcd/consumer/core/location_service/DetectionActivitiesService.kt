/*
 * Keeps a foreground service alive that watches the conditions the app's motion detection depends
 * on. It also registers activity-recognition and in-vehicle transition updates with Google Play
 * Services. Callers reach it only through the companion helpers, each of which sends an intent
 * whose action selects a branch in onStartCommand: start, refresh, rebuild notifications or log
 * out. onCreate posts the foreground notification and registers two receivers, and the start
 * branch connects a GoogleApiClient whose onConnected callback then requests the updates. Three
 * boolean flags record which problem notifications are posted, so the check methods add or cancel
 * each one only on a change.
 */
package com.octo.mbcd.consumer.core.location_service

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import app.ble.Logger
import app.datetime.ConnectivityChecker
import app.datetime.LocaleHelper
import notification.NotificationHelper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener
import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.tasks.Task
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.ui.activity.MainActivity

/**
 * Implements the GoogleApiClient callbacks itself, so this instance is passed as both listener
 * objects when the client is built in the start branch.
 */
class DetectionActivitiesService : Service(), ConnectionCallbacks, OnConnectionFailedListener {
    /**
     * Replaced by a fresh client on every ACTION_START when Play Services is available; null until
     * then, which the teardown and reconnect paths check for.
     */
    private var googleApiClient: GoogleApiClient? = null
    private var locationReceiver: LocationReceiver? = null
    private var networkConnectionReceiver: NetworkConnectionReceiver? = null
    /**
     * True while the matching problem notification is posted; set by the check methods and read by
     * the show methods, so these three flags are the only record of what is on screen.
     */
    private var locationNotificationShown: Boolean = false
    private var motionNotificationShown: Boolean = false
    private var connectionNotificationShown: Boolean = false
    private var context: Context? = null
    /**
     * Set only by the log-out action; onDestroy reads it to choose between full teardown and
     * merely unregistering receivers.
     */
    private var loggedOut: Boolean = false

    override fun onBind(intent: Intent?): IBinder? {
        // We don't provide binding, so return null
        return null
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Logger.log("DetectionActivityService - onTaskRemoved()")
        // The restart task brings detection and the connection service back after the app's task
        // is gone.
        GcmNetworkManager.getInstance(this).schedule(MyGSMTaskService::class.java, MyGSMTaskService.restartAction)
    }

    /**
     * Every resource lookup through this service's own context goes through the base context
     * wrapped by LocaleHelper.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.wrapContext(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleHelper.wrapContext(this)
    }

    /**
     * Runs once per service instance, before the first onStartCommand, so the foreground
     * notification and the static notificationHelper exist before any branch builds a problem
     * notification.
     */
    override fun onCreate() {
        super.onCreate()
        // Called first because services started with startForegroundService must call
        // startForeground promptly; it also assigns notificationHelper, which the check and show
        // methods dereference with !!.
        startForegroundNotification()

        context = this
        locationReceiver = LocationReceiver()
        networkConnectionReceiver = NetworkConnectionReceiver()
        // A failed registration is only printed; the service keeps running without that receiver,
        // and onDestroy later tolerates unregistering it.
        try {
            registerReceiver(locationReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
            registerReceiver(
                networkConnectionReceiver, IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every companion helper funnels into here. The intent action picks the work, and an unknown
     * action does nothing. A null intent, as delivered when the system recreates a sticky service,
     * skips all branches, so only onCreate's setup runs.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && intent.action != null) {
            val action: String = intent.action ?: "ACTION_UNKNOWN"
            Logger.log("DetectionActivityService - $action")
            // Matches the same literal action strings the companion helpers put on their intents;
            // the two sides must stay in sync.
            when (intent.action) {
                "ACTION_START" -> {
                    Log.d(TAG, "ACTION_START")
                    Logger.log("--- Stability check start ---")
                    // Without Play Services no client is built, so onConnected never fires and no
                    // recognition or transition updates are requested; the rest of this branch
                    // still runs.
                    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                        googleApiClient = GoogleApiClient.Builder(this)
                            .addApi(ActivityRecognition.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build()
                        googleApiClient?.connect()
                    } else {
                        val message = "Google Play Services not installed"
                        Log.d(TAG, message)
                        Logger.log(message)
                    }

                    // The expected permission set grows with the API level. Android 12 (S) and up
                    // checks five, including the two Bluetooth ones; Android 10 (Q) and 11 check
                    // three, adding activity recognition; older releases check only the two
                    // location ones. For example, on API 29 with activity recognition denied, the
                    // log reads "Missing permissions: android.permission.ACTIVITY_RECOGNITION".
                    val permissions = if (SDK_INT >= Build.VERSION_CODES.S) {
                        listOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACTIVITY_RECOGNITION,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                        )
                    } else if (SDK_INT >= Build.VERSION_CODES.Q) {
                        listOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACTIVITY_RECOGNITION
                        )
                    } else {
                        listOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    }
                    // Only logs what is missing; nothing here requests permissions or stops the
                    // start sequence.
                    val notGrantedPermissions = permissions.filter {
                        ContextCompat.checkSelfPermission(
                            this, it
                        ) != PackageManager.PERMISSION_GRANTED
                    }
                    if (notGrantedPermissions.isNotEmpty()) {
                        val message = "Missing permissions: " + notGrantedPermissions.joinToString()
                        Log.d(TAG, message)
                        Logger.log(message)
                    }

                    // The checks from here to the end marker only write to the log; the
                    // user-facing notifications come from the three check methods called
                    // afterwards.
                    if (!ConnectivityChecker.isNetworkAvailable(this)) {
                        val message = "No internet connection available"
                        Log.d(TAG, message)
                        Logger.log(message)
                    }

                    if (!ConnectivityChecker.isLocationEnabled(this)) {
                        val message = "GPS not available"
                        Log.d(TAG, message)
                        Logger.log(message)
                    }

                    val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager
                    val bluetoothAdapter = bluetoothManager?.adapter
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                        val message = "Bluetooth adapter not available or turned OFF"
                        Log.d(TAG, message)
                        Logger.log(message)
                    }

                    val powerManager = getSystemService(POWER_SERVICE) as? PowerManager
                    if (powerManager == null || powerManager.isPowerSaveMode) {
                        val message = "Power saving mode enabled"
                        Log.d(TAG, message)
                        Logger.log(message)
                    }

                    Logger.log("--- Stability check end ---")
                    // Runs after the log block so the initial state of location,
                    // activity-recognition permission and network is turned into notifications
                    // right at start.
                    checkGpsState()
                    checkMotionState()
                    checkNetworkState()
                }
                "ACTION_UPDATE_NOTIFICATIONS" -> {
                    Log.d(TAG, "ACTION_UPDATE_NOTIFICATIONS")
                    // Re-posts the foreground notification and then any problem notification whose
                    // flag is set, rebuilding each through a freshly wrapped context; cleared
                    // problems stay cancelled.
                    startForegroundNotification()
                    showLocationNotification()
                    showMotionNotification()
                    showConnectionNotification()
                }
                "ACTIVITY_LOG_OUT" -> {
                    Log.d(TAG, "ACTIVITY_LOG_OUT")
                    // Must be set before stopSelf, since onDestroy reads it to decide whether to
                    // remove updates and cancel notifications.
                    loggedOut = true
                    stopSelf()
                }
                "ACTION_REFRESH" -> {
                    Log.d(TAG, "ACTION_REFRESH")
                    // Same three checks as at start, without the log block or a new client; each
                    // one changes a notification only if its state differs from its flag.
                    checkGpsState()
                    checkMotionState()
                    checkNetworkState()
                }
            }
        }
        // Asks the system to recreate the service after it is killed; the recreated instance gets
        // onCreate and a null intent.
        return Service.START_STICKY
    }

    @SuppressLint("RestrictedApi", "MissingPermission")
    override fun onDestroy() {
        Logger.log("DetectionActivityService - onDestroy")

        // Only a log-out removes recognition and transition updates, disconnects the client and
        // cancels the location, motion and network notifications; any other destroy leaves them in
        // place. Removal passes freshly built PendingIntents, which match the registered ones
        // because they use the same request code, component and action.
        if (loggedOut) {
            stopForeground(true)
            // Updates are removed only when the client is connected; otherwise this block is
            // skipped.
            if (googleApiClient != null && googleApiClient?.isConnected == true) {
                ActivityRecognition.getClient(this).removeActivityUpdates(
                    createActivityRecognitionIntent()
                )
                ActivityRecognition.getClient(this).removeActivityTransitionUpdates(
                    createActivityTransitionIntent()
                )
                googleApiClient?.disconnect()
            }

            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(
                1992
            )
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(
                1995
            )
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(
                1993
            )
        }
        // Unregisters on every destroy. A null receiver, or one that was never registered, throws;
        // the exception is caught and printed so super.onDestroy still runs.
        try {
            unregisterReceiver(locationReceiver!!)
            unregisterReceiver(networkConnectionReceiver!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    /**
     * Builds the ongoing foreground notification whose tap opens MainActivity as a new, cleared
     * task, and sets the shared notificationHelper as a side effect. If wrapContext returns null,
     * nothing in the block runs.
     */
    private fun startForegroundNotification() {
        val context = LocaleHelper.wrapContext(this)
        context?.let {
            notificationHelper = NotificationHelper(it)
            val startForegroundIntent = Intent(it, MainActivity::class.java)
            startForegroundIntent.action = Intent.ACTION_MAIN
            startForegroundIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Request code 0 with FLAG_IMMUTABLE on Android 12 and up, where an explicit
            // mutability flag is required; older releases pass no flags.
            val pendingIntent = PendingIntent.getActivity(
                it, 0, startForegroundIntent, if (SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_IMMUTABLE
                else 0
            )
            // Throws if the helper returns null, since startForeground needs a real notification.
            val notification: Notification = it.let { context ->
                notificationHelper?.buildForegroundNotification(
                    context,
                    context.getString(R.string.app_name), pendingIntent
                )
            }!!
            // These flags keep the user from clearing the notification while the service is in the
            // foreground.
            notification.flags = notification.flags or Notification.FLAG_NO_CLEAR or Notification.FLAG_ONGOING_EVENT
            // Uses the helper's fixed foreground id, so repeated calls from start and
            // ACTION_UPDATE_NOTIFICATIONS replace the same notification instead of adding another.
            startForeground(NotificationHelper.foregroundId, notification)
        }
    }

    /**
     * Re-posts the motion notification under id 1995 only if checkMotionState last found the
     * permission missing. Unlike checkMotionState, it neither changes the flag nor plays a sound.
     * The tap opens this app's settings page.
     */
    private fun showMotionNotification() {
        val notificationManager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (motionNotificationShown) {
            val flags = if (SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_IMMUTABLE
            } else {
                0
            }
            val context = LocaleHelper.wrapContext(this)
            context?.let {
                notificationHelper!!.buildNotification(
                    it,
                    it.getString(R.string.app_name) + " - " + it.getString(R.string.motion_notification_title),
                    it.getString(
                        R.string.motion_notification_messages
                    ),
                    PendingIntent.getActivity(
                        it, 2, Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", it.packageName, null)
                        ).also { intent ->
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }, flags
                    )
                ).let { notification ->
                    notificationManager.notify(1995, notification)
                }
            }
        }
    }

    /**
     * Same pattern as showMotionNotification for location: re-posts id 1992 when
     * locationNotificationShown is set, with a tap that opens the system location settings.
     */
    private fun showLocationNotification() {
        val notificationManager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (locationNotificationShown) {
            val flags = if (SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_IMMUTABLE
            } else {
                0
            }
            val context = LocaleHelper.wrapContext(this)
            context?.let {
                notificationHelper!!.buildNotification(
                    it,
                    it.getString(R.string.app_name) + " - " + it.getString(R.string.location_notification_title),
                    it.getString(
                        R.string.location_notification_messages
                    ),
                    PendingIntent.getActivity(
                        it, 2, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                        flags
                    )
                ).let { notification ->
                    notificationManager.notify(1992, notification)
                }
            }
        }
    }

    /**
     * Same pattern for the network problem: re-posts id 1993 when connectionNotificationShown is
     * set, opening wireless settings on tap.
     */
    private fun showConnectionNotification() {
        val notificationManager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (connectionNotificationShown) {
            val flags = if (SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_IMMUTABLE
            } else {
                0
            }
            val context = LocaleHelper.wrapContext(this)
            context?.let {
                notificationHelper!!.buildNotification(
                    it,
                    it.getString(R.string.app_name) + " - " + it.getString(R.string.connection_notification_title),
                    it.getString(
                        R.string.connection_notification_messages
                    ),
                    PendingIntent.getActivity(
                        it, 2,
                        Intent(Settings.ACTION_WIRELESS_SETTINGS),
                        flags
                    )
                ).let { notification ->
                    notificationManager.notify(1993, notification)
                }
            }
        }
    }

    /**
     * Reconciles the motion notification (id 1995) with the activity-recognition permission. If
     * granted, it cancels and clears the flag, logging only if a notification had been up. If
     * missing, it posts, sets the flag and plays the default notification sound, but only on the
     * first detection. For example, permission revoked, then three refreshes, then granted gives
     * one post and one sound, then a single cancel.
     */
    private fun checkMotionState() {
        val notificationManager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val motionGranted = ConnectivityChecker.isActivityRecognitionGranted(this)
        if (motionGranted) {
            if (motionNotificationShown) {
                Logger.log("Solved problem with AR (permission), removing notification")
            }
            // Cancel runs even when the flag is false; cancelling an id with nothing posted has no
            // effect.
            notificationManager.cancel(1995)
            motionNotificationShown = false
        } else {
            // The flag stops a repeated check from re-posting and re-sounding while the problem
            // persists.
            if (!motionNotificationShown) {
                val flags = if (SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_IMMUTABLE
                } else {
                    0
                }
                Logger.log("Detected problem with AR (permission), showing notification")
                val context = LocaleHelper.wrapContext(this)
                context?.let {
                    notificationHelper!!.buildNotification(
                        it, it.getString(R.string.app_name) + " - " + it.getString(
                            R.string.motion_notification_title
                        ), it.getString(R.string.motion_notification_messages), PendingIntent.getActivity(
                            it, 2, Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", it.packageName, null)
                            ).also { intent ->
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }, flags
                        )
                    ).let { notification ->
                        notificationManager.notify(1995, notification)
                    }

                    // Set inside the let block, so it stays false if wrapContext returns null and
                    // the next check will try again.
                    motionNotificationShown = true
                    // getRingtone may return null, which the safe call skips without sound.
                    val audioNotification: Uri =
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    RingtoneManager.getRingtone(it, audioNotification)?.play()
                }
            }
        }
    }

    /**
     * Same state machine as checkMotionState, driven by ConnectivityChecker.isLocationEnabled and
     * notification id 1992; the tap opens location source settings.
     */
    private fun checkGpsState() {
        val notificationManager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val gpsEnabled = ConnectivityChecker.isLocationEnabled(this)
        if (gpsEnabled) {
            if (locationNotificationShown) {
                Logger.log(
                    "Solved problem with GPS (toggle and/or permission)"
                            + ", removing notification"
                )
            }
            notificationManager.cancel(1992)
            locationNotificationShown = false
        } else {
            // Logged and posted once per transition into the disabled state; later checks while
            // still disabled do nothing.
            if (!locationNotificationShown) {
                val flags = if (SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_IMMUTABLE
                } else {
                    0
                }
                Logger.log(
                    "Detected problem with GPS (toggle and/or permission)"
                            + ", showing notification"
                )
                val context = LocaleHelper.wrapContext(this)
                context?.let {
                    notificationHelper!!.buildNotification(
                        it,
                        it.getString(R.string.app_name) + " - " + it.getString(R.string.location_notification_title),
                        it.getString(
                            R.string.location_notification_messages
                        ),
                        PendingIntent.getActivity(
                            it, 2, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                            flags
                        )
                    ).let { notification ->
                        notificationManager.notify(1992, notification)
                    }

                    locationNotificationShown = true
                    val audioNotification: Uri =
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    RingtoneManager.getRingtone(it, audioNotification)?.play()
                }
            }
        }
    }

    /**
     * Same state machine for connectivity: ConnectivityChecker.isNetworkAvailable decides, id 1993
     * is posted or cancelled, and the tap opens wireless settings.
     */
    private fun checkNetworkState() {
        val notificationManager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val networkAvailable = ConnectivityChecker.isNetworkAvailable(this)
        if (networkAvailable) {
            if (connectionNotificationShown) {
                Logger.log("Solved problem with NETWORK (toggle), removing notification")
            }
            notificationManager.cancel(1993)
            connectionNotificationShown = false
        } else {
            // As with the other checks, the flag makes the post and sound happen once until the
            // network comes back.
            if (!connectionNotificationShown) {
                val flags = if (SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_IMMUTABLE
                } else {
                    0
                }
                Logger.log("Detected problem with NETWORK (toggle), showing notification")
                val context = LocaleHelper.wrapContext(this)
                context?.let {
                    notificationHelper!!.buildNotification(
                        it,
                        it.getString(R.string.app_name) + " - " + it.getString(R.string.connection_notification_title),
                        it.getString(
                            R.string.connection_notification_messages
                        ),
                        PendingIntent.getActivity(
                            it, 2, Intent(Settings.ACTION_WIRELESS_SETTINGS),
                            flags
                        )
                    ).let { notification ->
                        notificationManager.notify(1993, notification)
                    }

                    connectionNotificationShown = true
                    val audioNotification: Uri =
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    RingtoneManager.getRingtone(it, audioNotification)?.play()
                }
            }
        }
    }

    /**
     * Subscribes to two transitions for the IN_VEHICLE activity, entering and leaving, delivered
     * as broadcasts to ActivityTransitionReceiver. Success and failure are only logged.
     */
    @SuppressLint("RestrictedApi")
    private fun requestActivityTransitions() {
        val transactions = mutableListOf<ActivityTransition>()
        transactions += ActivityTransition.Builder()
            .setActivityType(DetectedActivity.IN_VEHICLE)
            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
            .build()
        transactions += ActivityTransition.Builder()
            .setActivityType(DetectedActivity.IN_VEHICLE)
            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
            .build()

        // The request holds exactly the two transitions built above.
        val request = ActivityTransitionRequest(transactions)
        val task = ActivityRecognition.getClient(this).requestActivityTransitionUpdates(
            request, createActivityTransitionIntent()
        )
        task.addOnSuccessListener { onTransitionSuccess(it) }
        task.addOnFailureListener { onTransitionFailure(it) }
    }

    /**
     * Invoked by GoogleApiClient after connect() succeeds; both update requests are made here, so
     * no updates exist until this runs.
     */
    @SuppressLint("RestrictedApi")
    override fun onConnected(bundle: Bundle?) {
        if (googleApiClient != null && googleApiClient?.isConnected == true) {
            Logger.log("GoogleApi - onConnected")
            // Asks for activity recognition results about every 5000 milliseconds, delivered to
            // ActivityRecognitionReceiver through the broadcast PendingIntent.
            val requestUpdatesTask: Task<Void> =
                ActivityRecognition.getClient(this)
                    .requestActivityUpdates(
                        5000,
                        createActivityRecognitionIntent()
                    )
            requestUpdatesTask.addOnSuccessListener { onActivityRecognitionSuccess(it) }
            requestUpdatesTask.addOnFailureListener { logException(it) }
            // The transition request goes out straight away, without waiting for the first
            // request's result.
            requestActivityTransitions()
        } else {
            Logger.log("GoogleApi is not connect")
        }
    }

    /**
     * Reconnects only when the client is neither connected nor connecting, returning after the
     * connect call; otherwise it logs and leaves the client alone.
     */
    override fun onConnectionSuspended(cause: Int) {
        Logger.log("GoogleApi - onConnectionSuspended")
        googleApiClient?.let { client ->
            if (!client.isConnected && !client.isConnecting) {
                client.connect()
                Logger.log("GoogleApi is not connect")
                return
            }
        }
        Logger.log("GoogleApi is connect")
    }

    /**
     * Handles a failed connection the same way as a suspension: a new connect() attempt when the
     * client is idle.
     */
    override fun onConnectionFailed(arg0: ConnectionResult) {
        Logger.log("GoogleApi - onConnectionFailed")
        googleApiClient?.let { client ->
            if (!client.isConnected && !client.isConnecting) {
                client.connect()
                Logger.log("GoogleApi is not connect")
                return
            }
        }
        Logger.log("GoogleApi is connect")
    }

    /**
     * The static helpers build the intents that drive onStartCommand. On Android 8 (O) and up they
     * use startForegroundService, which is why onCreate calls startForeground immediately.
     */
    companion object {
        private val TAG = DetectionActivitiesService::class.java.simpleName

        /**
         * Static, so it outlives any one instance; replaced on every startForegroundNotification
         * and read by the check and show methods.
         */
        private var notificationHelper: NotificationHelper? = null
        /**
         * Sends ACTION_START, which runs the log block, builds a new client and performs the three
         * checks.
         */
        fun start(context: Context) {
            val startIntent = Intent(context, DetectionActivitiesService::class.java)
            startIntent.action = "ACTION_START"
            if (SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(startIntent)
            } else {
                context.startService(startIntent)
            }
        }

        /** Boot and the GCM restart task bring detection back the same way the app starts it. */
        fun startAfterBoot(context: Context) = start(context)

        /**
         * Same start path as startAfterBoot.
         */
        fun restart(context: Context) = start(context)

        /**
         * A null context returns early; otherwise the service rebuilds its visible notifications.
         */
        fun updateNotifications(context: Context?) {
            if (context == null) return
            val serviceIntent = Intent(context, DetectionActivitiesService::class.java)
            serviceIntent.action = "ACTION_UPDATE_NOTIFICATIONS"
            if (SDK_INT >= Build.VERSION_CODES.O) {
                context?.startForegroundService(serviceIntent)
            } else {
                context?.startService(serviceIntent)
            }
        }

        /**
         * Requests only the three state checks. On Android 8 and up, a failing start is logged
         * with its message and stack trace and then rethrown, so the caller still sees the
         * exception.
         */
        fun refresh(context: Context) {
            val serviceIntent = Intent(context, DetectionActivitiesService::class.java)
            serviceIntent.action = "ACTION_REFRESH"
            if (SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    context.startForegroundService(serviceIntent)
                } catch (e: Exception) {
                    e.message?.let { Logger.log(it) }
                    Logger.log(e.stackTraceToString())
                    throw e
                }
            } else {
                context.startService(serviceIntent)
            }
        }

        /**
         * Sends ACTIVITY_LOG_OUT, which makes the service flag the log-out and stop itself, so
         * onDestroy runs its full teardown.
         */
        fun logOut(context: Context) {
            val serviceIntent = Intent(context, DetectionActivitiesService::class.java)
            serviceIntent.action = "ACTIVITY_LOG_OUT"
            if (SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        }

        /**
         * Task callbacks for the update requests; they only log and never retry.
         */
        private fun onTransitionSuccess(taskResult: Void?) {
            Logger.log("ActivityTransitionClient: successfully!")
            Logger.logWithTag(TAG, "ActivityTransitionClient: successfully!")
        }

        private fun onTransitionFailure(e: Exception) {
            Logger.log(e.stackTraceToString())
            e.printStackTrace()
            Logger.logWithTag(TAG, e.message + e.stackTraceToString())
        }

        private fun onActivityRecognitionSuccess(taskResult: Void?) {
            Logger.log("ActivityRecognitionClient: successfully!")
        }

        private fun logException(e: Exception) {
            Logger.log(e.stackTraceToString())
            e.printStackTrace()
        }
    }

    /**
     * Builds the broadcast PendingIntent that carries activity recognition results; onConnected
     * uses it to subscribe and onDestroy to unsubscribe. FLAG_UPDATE_CURRENT reuses one
     * PendingIntent per action. FLAG_MUTABLE on Android 12 and up lets Play Services add its
     * results to the intent's extras.
     */
    private fun createActivityRecognitionIntent() = PendingIntent.getBroadcast(
        this, 0, Intent(
            this,
            ActivityRecognitionReceiver::class.java
        ).apply {
            addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            action = "ActivityRecognitionReceiver.RECOGNITION_UPDATE"
        },
        if (SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
    )

    /**
     * Same construction as createActivityRecognitionIntent, for transitions. Request code 0 is
     * shared, but the different component and action keep the two PendingIntents distinct.
     */
    private fun createActivityTransitionIntent() = PendingIntent.getBroadcast(
        this,
        0,
        Intent(this, ActivityTransitionReceiver::class.java).apply {
            addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            action = "ActivityTransitionReceiver.TRANSITION_UPDATE"
        },
        if (SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
    )
}
