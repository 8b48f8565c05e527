/*
 * Calls EasyDiagConnectionService's companion helpers one at a time against DongleStandIn and the
 * shared backend. A test registers receivers for the actions it expects with listen and then calls
 * a helper. await delivers the queued service intents to the single service instance, idles the
 * main looper and checks what was heard. An EASY_DIAG_EXECUTE_FAILED broadcast, listened for from
 * setUp, makes the waiting test fail at once. Tests that talk to the dongle first call
 * connectDongle, and backend-only tests call initialize instead.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import android.app.Application
import testsupport.StandIns
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Looper
import app.ble.Logger
import com.galradex.nebualasdk.Data.APIResults.AnalyseVINResponse
import com.galradex.nebualasdk.Data.APIResults.ResponseWrapper
import com.galradex.nebualasdk.Data.SDKResults.FirmwareProgress
import com.galradex.nebualasdk.Data.SDKResults.ReadResult
import com.octo.mbcd.consumer.api.requestobject.AnalyseVINRequest
import com.octo.mbcd.consumer.api.requestobject.HealthCheckCloseRequest
import com.octo.mbcd.consumer.api.requestobject.HealthCheckOpenRequest
import com.octo.mbcd.consumer.api.requestobject.HealthCheckTelematicsDataRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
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
import java.util.concurrent.ConcurrentHashMap

/**
 * One job per test: each companion helper sends its action, the service runs it against the dongle
 * and gateway stand-ins, and the broadcast it sends is heard.
 */
@RunWith(RobolectricTestRunner::class)
class EasyDiagConnectionServiceTest {

    private lateinit var app: Application
    private lateinit var dongle: DongleStandIn
    private lateinit var service: EasyDiagConnectionService
    /**
     * Intents heard so far, keyed by action and kept in arrival order.
     */
    private val heard = ConcurrentHashMap<String, MutableList<Intent>>()
    /**
     * Every registered receiver is kept so tearDown can unregister it and later tests start
     * without old listeners.
     */
    private val receivers = mutableListOf<BroadcastReceiver>()

    @Before
    fun setUp() {
        ShadowBuild.setTags("release-keys")
        app = RuntimeEnvironment.getApplication()
        // ACCESS_TOKEN maps to TOKEN, and the account is keyed by TOKEN; putIfAbsent creates it
        // only once per process.
        backend.tokens[ACCESS_TOKEN] = TOKEN
        backend.accounts.putIfAbsent(TOKEN, BackendStandIn.Account(TOKEN, "Dana", "Driver"))
        dongle = DongleStandIn().install(app)
        service = Robolectric.buildService(EasyDiagConnectionService::class.java).create().get()
        // The failure broadcast is heard in every test so that await can stop early with its
        // message.
        listen("EASY_DIAG_EXECUTE_FAILED")
    }

    @After
    fun tearDown() {
        EasyDiagConnectionService.stopEasyDiagService(app)
        // deliver hands the queued stop intent to the service before the receivers are removed.
        deliver()
        receivers.forEach { app.unregisterReceiver(it) }
    }

    @Test
    fun connect() {
        val connected = connectDongle()
        // A successful connection reports firmware status OK and a non-blank NC1701 serial.
        assertEquals("OK", connected.getStringExtra("FIRMWARE_STATUS"))
        assertTrue(connected.getStringExtra("NC1701_SERIAL_NUMBER")!!.isNotBlank())
        assertTrue(EasyDiagConnectionService.isDeviceConnected())
    }

    @Test
    fun readVin() {
        connectDongle()
        listen("EASY_DIAG_READ_VIN")
        EasyDiagConnectionService.readVin(app, dongle.serial, ACCESS_TOKEN, TOKEN)
        val json = await("EASY_DIAG_READ_VIN").getStringExtra("EASY_DIAG_READ_VIN")!!
        assertTrue(json, json.contains(dongle.vin!!))
    }

    @Test
    fun analyseVin() {
        EasyDiagConnectionService.initialize(app, ACCESS_TOKEN, TOKEN)
        listen("ANALYSE_VIN_RESPONSE")
        // The call id 2 must come back unchanged in the reply's API_CALL_ID.
        EasyDiagConnectionService.analyseVin(app, AnalyseVINRequest(TOKEN, dongle.vin, "A1234", dongle.serial), 2)
        val reply = await("ANALYSE_VIN_RESPONSE")
        assertEquals(2, reply.getIntExtra("API_CALL_ID", -1))
        val wrapper = reply.getSerializableExtra("ANALYSE_VIN_RESPONSE") as ResponseWrapper<*>
        // AnalyseVIN must report Status 10, and the backend must then hold a vehicle with the
        // dongle's VIN.
        assertEquals(10, (wrapper.response as AnalyseVINResponse).Status)
        assertTrue(backend.accounts.getValue(TOKEN).vehicles.any { it.get("VIN").asString == dongle.vin })
    }

    @Test
    fun readParameters() {
        connectDongle()
        listen("EASY_DIAG_READ_PARAMETERS")
        EasyDiagConnectionService.readParameters(app)
        val result = await("EASY_DIAG_READ_PARAMETERS").getParcelableExtra<ReadResult>("EASY_DIAG_READ_PARAMETERS")!!
        // The parameter read must come back as a ReadResult marked successful.
        assertTrue(result.success)
    }

    @Test
    fun readDtcs() {
        connectDongle()
        listen("EASY_DIAG_OBD_READ_DTC")
        EasyDiagConnectionService.readObdDtc(app, ACCESS_TOKEN, TOKEN, 7)
        val json = await("EASY_DIAG_OBD_READ_DTC").getStringExtra("EASY_DIAG_OBD_READ_DTC")!!
        assertTrue(json, json.isNotBlank())
    }

    @Test
    fun healthCheckOpen() {
        EasyDiagConnectionService.initialize(app, ACCESS_TOKEN, TOKEN)
        listen("HEALTH_CHECK_OPEN_RESPONSE")
        EasyDiagConnectionService.openHealthCheck(app, HealthCheckOpenRequest(TOKEN, 1), 2)
        // The health-check tests check only that the call id they sent is echoed in the reply.
        assertEquals(2, await("HEALTH_CHECK_OPEN_RESPONSE").getIntExtra("API_CALL_ID", -1))
    }

    @Test
    fun healthCheckTelematics() {
        EasyDiagConnectionService.initialize(app, ACCESS_TOKEN, TOKEN)
        listen("HEALTH_CHECK_TELEMATICS_DATA_RESPONSE")
        EasyDiagConnectionService.sendHealthCheckTelematicsData(app, HealthCheckTelematicsDataRequest(TOKEN, 1, ReadResult()), 2)
        assertEquals(2, await("HEALTH_CHECK_TELEMATICS_DATA_RESPONSE").getIntExtra("API_CALL_ID", -1))
    }

    @Test
    fun healthCheckClose() {
        EasyDiagConnectionService.initialize(app, ACCESS_TOKEN, TOKEN)
        listen("HEALTH_CHECK_CLOSE_RESPONSE")
        EasyDiagConnectionService.closeHealthCheck(app, HealthCheckCloseRequest(TOKEN, 1), 2)
        assertEquals(2, await("HEALTH_CHECK_CLOSE_RESPONSE").getIntExtra("API_CALL_ID", -1))
    }

    @Test
    fun installConfigFile() {
        connectDongle()
        listen("EASY_DIAG_INSTALL_CONFIG_FILE_STEP", "EASY_DIAG_INSTALL_CONFIG_FILE")
        EasyDiagConnectionService.requestInstallConfigFile(app, false)
        assertTrue(await("EASY_DIAG_INSTALL_CONFIG_FILE").getBooleanExtra("EASY_DIAG_INSTALL_CONFIG_FILE", false))
        // At least one step broadcast must arrive in addition to the final true result.
        assertTrue(heard["EASY_DIAG_INSTALL_CONFIG_FILE_STEP"].orEmpty().isNotEmpty())
    }

    @Test
    fun firmwareUpdate() {
        connectDongle()
        listen("EASY_DIAG_UPDATE_PROGRESS", "EASY_DIAG_UPDATE_FINISH")
        EasyDiagConnectionService.requestFirmwareUpdate(app)
        // The firmware update gets 60 s instead of the default 20 s, and at least one progress
        // broadcast must carry a FirmwareProgress.
        assertTrue(await("EASY_DIAG_UPDATE_FINISH", 60000).getBooleanExtra("EASY_DIAG_UPDATE_FINISH", false))
        assertTrue(heard["EASY_DIAG_UPDATE_PROGRESS"].orEmpty().any {
            it.getSerializableExtra("EASY_DIAG_UPDATE_PROGRESS") is FirmwareProgress
        })
    }

    @Test
    fun submitLog() {
        EasyDiagConnectionService.initialize(app, ACCESS_TOKEN, TOKEN)
        // The line is logged before submitting, so it must appear in the logs the gateway
        // received.
        Logger.info("TEST", "a line to upload")
        listen("SUBMIT_LOG_RESPONSE")
        EasyDiagConnectionService.submitLogsAndClear(app, 3)
        val reply = await("SUBMIT_LOG_RESPONSE")
        assertEquals(3, reply.getIntExtra("API_CALL_ID", -1))
        assertTrue(reply.getSerializableExtra("SUBMIT_LOG_RESPONSE") is ResponseWrapper<*>)
        assertTrue(backend.gateway.logs.any { it.contains("a line to upload") })
    }

    /**
     * Returns the connected broadcast so callers can read its extras.
     */
    private fun connectDongle(): Intent {
        listen("EASY_DIAG_DEVICE_CONNECTED")
        EasyDiagConnectionService.scanAndConnect(app, dongle.serial, ACCESS_TOKEN, TOKEN)
        return await("EASY_DIAG_DEVICE_CONNECTED")
    }

    private fun listen(vararg actions: String) {
        actions.forEach { action ->
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent) {
                    heard.getOrPut(intent.action!!) { mutableListOf() }.add(intent)
                }
            }
            // The flag argument exists from API 33; NOT_EXPORTED limits each receiver to
            // broadcasts sent from inside the app.
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
            } else {
                app.registerReceiver(receiver, IntentFilter(action))
            }
            receivers.add(receiver)
        }
    }

    /** Hands the intents the companion helpers started to the service, as the system would. */
    private fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            // Every queued intent goes to the one service instance, whatever component it names.
            service.onStartCommand(intent, 0, 1)
        }
    }

    /**
     * Returns the first intent heard for action. A success already heard is returned before the
     * failure check, so it takes priority over a later failure.
     */
    private fun await(action: String, timeoutMs: Long = 20000): Intent {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            deliver()
            shadowOf(Looper.getMainLooper()).idle()
            heard[action]?.firstOrNull()?.let { return it }
            heard["EASY_DIAG_EXECUTE_FAILED"]?.firstOrNull()?.let {
                fail("$action: EASY_DIAG_EXECUTE_FAILED ${it.getStringExtra("EASY_DIAG_EXECUTE_FAILED")}")
            }
            Thread.sleep(20)
        }
        // fail always throws; the throw after it only satisfies the Intent return type.
        fail("$action was not broadcast")
        throw AssertionError()
    }

    companion object {
        private const val ACCESS_TOKEN = "access-token"
        private const val TOKEN = "service.driver@example.com"

        private val backend: BackendStandIn get() = StandIns.backend
    }
}
