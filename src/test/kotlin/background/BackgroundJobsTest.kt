/*
 * Drives the app's background entry points under Robolectric and checks what they start or write.
 * The tests call broadcast receivers, the task service, the job service and the worker directly.
 * The service intents these queue on the shadow application are handed by deliver to one
 * EasyDiagConnectionService and one DetectionActivitiesService instance. setUp builds a fresh
 * account, vehicle, token and stored preferences for each test on the backend shared through the
 * companion object, and tearDown stops both services and removes the account. Asynchronous reads
 * are awaited with idleUntil, which repeatedly delivers intents, advances the main looper and
 * sleeps in real time until a condition holds or the timeout passes.
 */
package background

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobParameters
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.datetime.ConsumerPreferences
import app.datetime.IntentKeys
import app.datetime.TextFormatter
import com.galradex.nebualasdk.Data.APIResults.SerialNumberModel
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.gson.Gson
import com.octo.mbcd.consumer.api.Constants
import com.octo.mbcd.consumer.core.MBCDApplication
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import com.octo.mbcd.consumer.core.location_service.ActivityRecognitionReceiver
import com.octo.mbcd.consumer.core.location_service.ActivityTransitionReceiver
import com.octo.mbcd.consumer.core.location_service.BootCompleteReceiver
import com.octo.mbcd.consumer.core.location_service.DetectionActivitiesService
import com.octo.mbcd.consumer.core.location_service.LocationReceiver
import com.octo.mbcd.consumer.core.location_service.MyGSMTaskService
import com.octo.mbcd.consumer.utils.BTResetService
import com.octo.mbcd.consumer.work_background.ReadDataJobService
import com.octo.mbcd.consumer.work_background.ReadingBLEWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import stubs.dongle.DongleStandIn
import stubs.server.BackendStandIn
import stubs.server.DiagnosticsGateway
import stubs.server.int
import stubs.server.str
import testsupport.StandIns
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Background jobs against the backend, gateway and dongle stand-ins: the application's start,
 * detection started at boot, by the location receiver and by the GCM restart task, a driving
 * transition and an in-vehicle recognition result that start a background read, the worker's and
 * the job's read chains, and the Bluetooth reset.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {

    private lateinit var app: Application
    private lateinit var account: BackendStandIn.Account
    private lateinit var dongle: DongleStandIn
    private lateinit var service: EasyDiagConnectionService
    /**
     * Stays null until detection() builds it, and is then reused, so every detection intent in one
     * test reaches the same service instance.
     */
    private var detection: DetectionActivitiesService? = null
    /**
     * ConsumerVehicleId that the backend assigned in setUp, used to find the vehicle's condition
     * and passed to the worker and the job.
     */
    private var vehicleId = 0
    /**
     * JSON list with one SerialNumberModel carrying the dongle's serial, stored in preferences and
     * passed unchanged to the worker and the job.
     */
    private lateinit var serialList: String

    @Before
    fun setUp() {
        // Makes Build.TAGS report release-keys for this test run.
        ShadowBuild.setTags("release-keys")
        // The connection service keeps the time of the last read (an earlier test's) for 5 minutes.
        EasyDiagConnectionService::class.java.getDeclaredField("lastBackgroundReadTime")
            .apply { isAccessible = true }.setLong(null, 0L)
        // The lastBackgroundReadTime reset above uses setLong(null, ...), so that field is static
        // and would otherwise carry over between tests in the same process.
        app = RuntimeEnvironment.getApplication()
        account = BackendStandIn.Account(EMAIL, "Dana", "Driver")
        // The account is keyed by EMAIL on the shared backend, and tearDown removes it so the next
        // test starts from a new one.
        backend.accounts[EMAIL] = account
        dongle = DongleStandIn().install(app)
        // The vehicle as AnalyseVIN leaves it: with the serial scanned from the dongle
        vehicleId = backend.createVehicle(account, dongle.vin!!).apply { addProperty("ScannedSerialNumber", dongle.serial) }.int("ConsumerVehicleId")
        // A random token is mapped to EMAIL in backend.tokens, so requests that carry it can be
        // tied to this account.
        val token = UUID.randomUUID().toString().also { backend.tokens[it] = EMAIL }
        serialList = Gson().toJson(arrayListOf(SerialNumberModel().apply { scannedSerialNumber = dongle.serial }))
        // The email is stored encrypted through TextFormatter.encrypt, and the token is saved with
        // the same true flag that the driving test later passes to getToken.
        ConsumerPreferences(app).apply {
            setEmail(TextFormatter.encrypt(EMAIL))
            saveToken(token, true)
            setBackgroundEnabled(true)
            setSerialNumber(dongle.serial)
            setSerialNumberList(serialList)
        }
        // Bluetooth, location and activity-recognition permissions are granted up front, and the
        // warning test revokes ACTIVITY_RECOGNITION afterwards.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION
        )
        // Location is switched on with GPS as an enabled provider.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).apply {
            setLocationEnabled(true)
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        }
        // Created with no start intent; deliver later feeds it every queued intent addressed to
        // EasyDiagConnectionService.
        service = Robolectric.buildService(EasyDiagConnectionService::class.java).create().get()
    }

    @After
    fun tearDown() {
        // The stop helpers only start service intents, so deliver has to run after them for the
        // services to receive those intents.
        EasyDiagConnectionService.stopReadBackground(app)
        EasyDiagConnectionService.stopEasyDiagService(app)
        deliver()
        backend.accounts.remove(EMAIL)
    }

    @Test
    fun applicationStartsWithPreferencesAndNoBackgroundRead() {
        val application = app as MBCDApplication
        assertNotNull(application.settingsManager)
        assertNotNull(application.dataStore)
        assertEquals(application, MBCDApplication.instance)
        // The default of true means a missing key fails this check as well; only a stored false
        // passes.
        assertFalse(app.getSharedPreferences("com.octo.mbcd.consumer", Context.MODE_PRIVATE)
            .getBoolean(ConsumerPreferences.KEY_RUNNING_READ_BACKGROUND, true))
    }

    @Test
    fun bootRestartsDetection() {
        // The receiver is called directly with the boot action instead of going through a system
        // broadcast.
        BootCompleteReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertDetectionStarted()
    }

    @Test
    fun locationChangeRestartsDetection() {
        LocationReceiver().onReceive(app, Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        // Moves the main looper 2.5 s ahead so a start the receiver posted with a delay runs
        // before the check.
        idleFor(2500)
        assertDetectionStarted()
    }

    @Test
    fun restartTaskRestartsDetectionAndTheConnectionService() {
        val detection = detection()
        // Removing the task is expected to queue a start of MyGSMTaskService, which is read next
        // from the started-service queue.
        detection.onTaskRemoved(null)
        val task = shadowOf(app).nextStartedService
        assertEquals(MyGSMTaskService::class.java.name, task.component!!.className)
        // Running the task queues two intents in order: the connection service's ACTION_RESTART,
        // checked here, and the detection ACTION_START, which assertDetectionStarted reads next.
        Robolectric.buildService(MyGSMTaskService::class.java, task).create().startCommand(0, 1)
        assertEquals("ACTION_RESTART", shadowOf(app).nextStartedService.action)
        assertDetectionStarted()
    }

    @Test
    fun detectionWarnsAboutMissingMotionPermissionBesideTheBluetoothAlert() {
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The connection service's Bluetooth alert, which the reset action clears.
        notifications.notify(1994, android.app.Notification())
        DetectionActivitiesService.start(app)
        deliver()
        // Both ids must be present, so posting the permission warning must leave the Bluetooth
        // alert in place.
        assertNotNull(shadowOf(notifications).getNotification(1995))
        assertNotNull(shadowOf(notifications).getNotification(1994))
    }

    @Test
    fun drivingTransitionReadsTheDongleIntoTheVehicleCondition() {
        // The signed-in app has set up the connection service, as MainActivity does.
        val preferences = ConsumerPreferences(app)
        // deliver then hands the queued initialize intent to the connection service before the
        // transition arrives.
        EasyDiagConnectionService.initialize(app, preferences.getToken(true), preferences.getToken())
        deliver()
        val intent = Intent(app, ActivityTransitionReceiver::class.java).setAction("ActivityTransitionReceiver.TRANSITION_UPDATE")
        // An IN_VEHICLE enter event stamped with the current elapsed-realtime nanos, serialised
        // under the extra key that the Play services result parser reads.
        val enter = ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos())
        SafeParcelableSerializer.serializeToIntentExtra(ActivityTransitionResult(listOf(enter)), intent,
            "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        ActivityTransitionReceiver().onReceive(app, intent)
        // The receiver started detection; the platform now lists it as running.
        deliver()
        markRunning(DetectionActivitiesService::class.java)
        // LogBackgroundReading calls are counted before the read, so the wait below needs a new
        // call and not one made earlier.
        val logged = backend.calls.count { it.endsWith("Vehicles/LogBackgroundReading") }
        idleFor(3000)
        // Waits up to 60 s of wall time until the fault is in the vehicle's condition and at least
        // one more log call has reached the backend.
        idleUntil(60_000) { dtcsInCondition() && backend.calls.count { it.endsWith("Vehicles/LogBackgroundReading") } > logged }
        assertTrue(account.conditions[vehicleId].toString(), dtcsInCondition())
        // The background read must leave the vehicle's scanned serial as setUp stored it.
        assertEquals(dongle.serial, backend.vehicle(account, vehicleId).str("ScannedSerialNumber"))
    }

    @Test
    fun inVehicleRecognitionStartsABackgroundRead() {
        val intent = Intent(app, ActivityRecognitionReceiver::class.java).setAction("ActivityRecognitionReceiver.RECOGNITION_UPDATE")
        // A single IN_VEHICLE activity with confidence 90.
        val result = ActivityRecognitionResult(DetectedActivity(DetectedActivity.IN_VEHICLE, 90), System.currentTimeMillis(), SystemClock.elapsedRealtime())
        SafeParcelableSerializer.serializeToIntentExtra(result, intent, "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT")
        // The detection service is listed as running before the receiver is called.
        markRunning(DetectionActivitiesService::class.java)
        ActivityRecognitionReceiver().onReceive(app, intent)
        // The receiver first starts detection; after 3 s of looper time it queues the read, tagged
        // with FROM set to AR.
        assertEquals(DetectionActivitiesService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        idleFor(3000)
        val read = shadowOf(app).nextStartedService
        assertEquals("ACTION_READ_BACKGROUND", read.action)
        assertEquals("AR", read.getStringExtra("FROM"))
    }

    @Test
    fun workerRunsTheReadChain() {
        // Worker input with the same serial, vehicle id and serial list as setUp, and an empty
        // nc1701 serial.
        val input = Data.Builder()
            .putString(IntentKeys.serialNumberKey, dongle.serial)
            .putInt(IntentKeys.consumerVehicleIdKey, vehicleId)
            .putString(IntentKeys.nc1701SerialNumberKey, "")
            .putString(IntentKeys.listSerialNumberKey, serialList)
            .build()
        // One single-thread executor is used both as the worker's background executor and as its
        // task executor.
        val executor = Executors.newSingleThreadExecutor()
        // The progress and foreground updaters return futures that are never completed.
        val parameters = WorkerParameters(
            UUID.randomUUID(), input, listOf(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> SettableFuture.create() },
            ForegroundUpdater { _, _, _ -> SettableFuture.create() }
        )
        // doWork runs directly on the test thread; idleUntil then delivers the intents it queued
        // until the fault appears.
        ReadingBLEWorker(app, parameters).doWork()
        idleUntil(60_000) { dtcsInCondition() }
        assertTrue(account.conditions[vehicleId].toString(), dtcsInCondition())
    }

    @Test
    fun jobRunsTheReadChain() {
        val job = Robolectric.buildService(ReadDataJobService::class.java).create().get()
        val extras = PersistableBundle().apply {
            putString(Constants.KEY_SERIAL_NUMBER, dongle.serial)
            putInt(Constants.KEY_CONSUMER_VEHICLE_ID, vehicleId)
            putString(Constants.KEY_LIST_SERIAL_NUMBER, serialList)
        }
        // A JobParameters with job id 1 and the extras above; the other arguments are left null,
        // zero or false.
        val parameters = JobParameters(null, null, 1, extras, null, null, 0, false, false, false, null, null, null)
        // onStartJob returning true means the job keeps working after it returns, so the test
        // waits until the shadow reports jobFinished.
        assertTrue(job.onStartJob(parameters))
        idleUntil(60_000) { shadowOf(job).isJobFinished }
        assertTrue(account.conditions[vehicleId].toString(), dtcsInCondition())
    }

    @Test
    fun bluetoothResetClearsItsNotification() {
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifications.notify(1994, android.app.Notification())
        // The saved intent inside the reset PendingIntent is passed straight to onReceive, and 600
        // ms of looper time lets any delayed cancel run.
        val reset = BTResetService.getResetPendingIntent(app)
        BTResetService().onReceive(app, shadowOf(reset).savedIntent)
        idleFor(600)
        assertNull(shadowOf(notifications).getNotification(1994))
    }

    /** The present fault the dongle holds, once in the vehicle's condition (whose lists the app joins). */
    private fun dtcsInCondition(): Boolean =
        account.conditions[vehicleId]!!.entrySet().flatMap { it.value.asJsonArray }.count {
            // Flattens every array in the condition object and counts the entries whose
            // Description starts with the gateway's text for the dongle's first present DTC.
            // Exactly 1 match is required, so a missing entry and a duplicated one both fail.
            it.asJsonObject.str("Description").startsWith(DiagnosticsGateway.dtc(dongle.presentDtcs.first()))
        } == 1

    private fun assertDetectionStarted() {
        // Consumes the next queued start, so it must be called when the detection start is at the
        // head of the queue.
        val start = shadowOf(app).nextStartedService
        assertEquals(DetectionActivitiesService::class.java.name, start.component!!.className)
        assertEquals("ACTION_START", start.action)
        // The intent is handed to the service by hand, and a foreground notification must follow.
        detection().onStartCommand(start, 0, 1)
        assertNotNull(shadowOf(detection()).lastForegroundNotification)
        // From Android 14 startForeground needs the service's declared type and that type's permission.
        val info = app.packageManager.getServiceInfo(start.component!!, 0)
        // The declared foreground type must be HEALTH, and the package must request
        // FOREGROUND_SERVICE_HEALTH below.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH, info.foregroundServiceType)
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(Manifest.permission.FOREGROUND_SERVICE_HEALTH in requested)
    }

    /**
     * Builds and caches the service on first use, so later calls return the same instance.
     */
    private fun detection(): DetectionActivitiesService =
        detection ?: Robolectric.buildService(DetectionActivitiesService::class.java).create().get().also { detection = it }

    /** Lists [serviceClass] as running, as ActivityManager reports a started service. */
    private fun markRunning(serviceClass: Class<*>) {
        // setServices replaces the whole list, so only serviceClass is listed afterwards and a
        // second call replaces the first.
        val info = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, serviceClass) }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(info))
    }

    /** Hands the intents the app started to the services, as the system would. */
    private fun deliver() {
        // Drains the queue until it is empty. Intents for any other component, such as
        // MyGSMTaskService, are consumed and dropped.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            when (intent.component?.className) {
                EasyDiagConnectionService::class.java.name -> service.onStartCommand(intent, 0, 1)
                DetectionActivitiesService::class.java.name -> detection().onStartCommand(intent, 0, 1)
            }
        }
    }

    private fun idleFor(ms: Long) {
        // Advances the looper's clock by ms and runs the tasks that become due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /**
     * timeoutMs is wall-clock time; each round delivers intents, moves the looper 50 ms ahead and
     * sleeps 20 ms, so 60_000 allows roughly 850 rounds at most.
     */
    private fun idleUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            deliver()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        // Runs once more whether or not the condition held, so the caller's assertion reports a
        // timeout as a failure.
        deliver()
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        private const val EMAIL = "dana.background@example.com"

        /**
         * Read from StandIns on each access, so all tests in the process share one backend.
         */
        private val backend: BackendStandIn get() = StandIns.backend
    }
}
