/*
 * Drives the device code end to end under Robolectric. setUp installs DongleStandIn on the
 * application and builds a NebulaDeviceManager as DeviceApi, whose callbacks fill the found and
 * statuses lists. Most tests begin with connect, which scans, connects and waits for the tool
 * info, then check callback results against what the dongle received or what the backend logged in
 * its calls. Results arrive through the main looper, so await and waitFor poll while idling it.
 * Two tests go below DeviceApi, to BleDeviceManager and DeviceManager.
 */
package app.ble

import android.app.Application
import testsupport.StandIns
import android.os.Looper
import app.ble2.BleDeviceManager
import app.obd.DeviceManager
import com.galradex.nebualasdk.Data.CommandResponse
import com.galradex.nebualasdk.Data.ConnectionStatus
import com.galradex.nebualasdk.Data.DeviceConnectionStatus
import com.galradex.nebualasdk.Data.FirmwareStatusType
import com.galradex.nebualasdk.Data.NebulaDevice
import com.galradex.nebualasdk.Data.SDKResults.ConfigurationFileDownloadResult
import com.galradex.nebualasdk.Data.SDKResults.IgnitionReadStatusResult
import com.galradex.nebualasdk.Data.SDKResults.MotionReadStatusResult
import com.galradex.nebualasdk.Data.SDKResults.OBD2ReadDTCsResult
import com.galradex.nebualasdk.Data.SDKResults.ParametersReadResult
import com.galradex.nebualasdk.Data.SDKResults.VINReadResult
import com.galradex.nebualasdk.Data.ToolInfo
import com.galradex.nebualasdk.Data.Values.CommandResponseCode
import com.galradex.nebualasdk.Data.Values.IgnitionStatus
import com.galradex.nebualasdk.Data.Values.MotionStatus
import com.octo.mbcd.consumer.R
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.dongle.DongleStandIn
import stubs.server.BackendStandIn
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/**
 * The device jobs, run through the app's own classes (NebulaDeviceManager as DeviceApi,
 * DeviceManager, CommManager, BleDeviceManager) against the dongle stand-in at the Bluetooth
 * boundary and the diagnostics gateway of the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceJobsTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var dongle: DongleStandIn
    /**
     * The scan callback adds each device found here; connect uses the first, so tests that connect
     * twice clear the list in between.
     */
    private val found = CopyOnWriteArrayList<NebulaDevice>()
    /**
     * Every status reported, in order; tests count its Disconnected entries to check that a drop
     * is reported once.
     */
    private val statuses = CopyOnWriteArrayList<DeviceConnectionStatus>()
    private lateinit var api: DeviceApi

    @Before
    fun setUp() {
        dongle = DongleStandIn().install(context)
        // Takes the customer id and API key from resources, three callbacks (the first ignored,
        // the second collecting devices, the third collecting statuses), the context, and a token
        // that login registers with the backend for EMAIL.
        api = NebulaDeviceManager(
            context.resources.getInteger(R.integer.nebula_customer_id),
            context.getString(R.string.nebula_api_key),
            {}, { found.add(it) }, { statuses.add(it) },
            context, backend.login(EMAIL), EMAIL
        )
    }

    /**
     * Each test ends disconnected, including tests that have already disconnected on their own.
     */
    @After
    fun tearDown() = api.disconnect()

    /** Waits (idling the main looper) until the app's callback delivers its result. */
    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        // The callback passed to start stores the value and opens the latch; waitFor then idles
        // the main looper until the latch reaches zero, so a result posted to the main thread can
        // arrive.
        val result = AtomicReference<T>()
        val done = CountDownLatch(1)
        start { result.set(it); done.countDown() }
        waitFor { done.count == 0L }
        return result.get()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Each wait gets 60 s. The condition is checked before each idle, so one that is already
        // true returns at once; otherwise each round idles the looper, fails past the deadline and
        // sleeps 20 ms to let other threads move on.
        val deadline = System.currentTimeMillis() + 60000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > deadline) fail("timed out")
            Thread.sleep(20)
        }
    }

    private fun connect(): ToolInfo {
        api.scan()
        waitFor { found.isNotEmpty() }
        api.connect(found.first())
        // A Connected status alone is not enough: the wait also needs tool info data in it, so
        // that toolInfo() is read only after the info has arrived; the !! ends the test if it is
        // still null.
        waitFor { statuses.any { it.status == ConnectionStatus.Connected && it.toolInfo.commandResponse.data.isNotEmpty() } }
        return api.toolInfo()!!
    }

    @Test
    fun scansConnectsAndReadsToolInfoAndConnectsAgainAfterADisconnect() {
        val toolInfo = connect()
        assertEquals("EZD12345678", found.first().deviceName)
        assertEquals(FirmwareStatusType.OK, toolInfo.firmwareStatus)
        assertEquals("3.7", toolInfo.firmwareVersionFormatted)
        assertEquals("E12345678", toolInfo.serialNumber)
        // Checks the first frame the dongle got after connecting against these exact four bytes.
        assertArrayEquals(byteArrayOf(0x4D, 0x01, 0x14, 0x14), dongle.received.first())
        assertEquals(ConnectionStatus.Connected, api.connectionStatus().status)

        api.disconnect()
        assertEquals(ConnectionStatus.Disconnected, api.connectionStatus().status)
        // A command on the dropped link fails without the drop being reported a second time.
        waitFor { statuses.any { it.status == ConnectionStatus.Disconnected } }
        assertFalse(await<IgnitionReadStatusResult> { api.readIgnition(it) }.success)
        // Gives a second Disconnected report time to arrive before the count is checked.
        Thread.sleep(200)
        assertEquals(1, statuses.count { it.status == ConnectionStatus.Disconnected })
        // Clearing these makes the second connect wait for a new device, new statuses and a new
        // first frame instead of finding the old ones.
        found.clear()
        statuses.clear()
        dongle.received.clear()
        assertEquals("E12345678", connect().serialNumber)
        assertArrayEquals(byteArrayOf(0x4D, 0x01, 0x14, 0x14), dongle.received.first())
    }

    @Test
    fun aDroppedLinkIsReportedOnce() {
        val states = CopyOnWriteArrayList<Int>()
        val link = BleDeviceManager(context) { states.add(it) }
        link.connect(dongle.device)
        waitFor { link.isConnected() }
        link.disconnectGatt()
        // A later scan or connect disconnects first: the link already down is not reported again.
        link.disconnectGatt()
        // BleDeviceManager reports plain ints, so the count compares against the state value of
        // Disconnected.
        assertEquals(1, states.count { it == ConnectionStatus.Disconnected.state })
    }

    @Test
    fun readsVinIgnitionAndMotion() {
        connect()
        val vin = await<VINReadResult> { api.readVin(it) }
        assertTrue(vin.success)
        assertEquals("WDD2050041R123456", vin.vin)
        assertEquals(IgnitionStatus.On, await<IgnitionReadStatusResult> { api.readIgnition(it) }.ignitionStatus)
        assertEquals(MotionStatus.Stationary, await<MotionReadStatusResult> { api.readMotion(it) }.motionStatus)
        // With the ignition off, the same VIN read now fails.
        dongle.ignitionOn = false
        assertFalse(await<VINReadResult> { api.readVin(it) }.success)
    }

    @Test
    fun readsTheThreeDtcListsAndUploadsThem() {
        connect()
        val present = await<OBD2ReadDTCsResult> { api.readObdDtcs(HEALTH_CHECK, it) }
        assertArrayEquals(arrayOf("P0123 - ?"), present.dtcs)
        val historic = await<OBD2ReadDTCsResult> { api.readObdHistoricDtcs(HEALTH_CHECK, it) }
        assertArrayEquals(arrayOf("P0420 - ?"), historic.dtcs)
        val pending = await<OBD2ReadDTCsResult> { api.readObdPendingDtcs(HEALTH_CHECK, it) }
        assertArrayEquals(arrayOf("P0300 - ?", "P0171 - ?"), pending.dtcs)
        // One upload per list read: three backend calls ending in ProcessOBDDTC.
        assertEquals(3, backend.calls.count { it.endsWith("Diagnostics/ProcessOBDDTC") })
    }

    @Test
    fun readsParameters() {
        connect()
        // An empty PID array returns as many parameters as the dongle holds; the error message is
        // shown if the read fails.
        val result = await<ParametersReadResult> { api.readParameters(arrayOf(), it) }
        assertTrue(result.errorMessage, result.success)
        assertEquals(dongle.parameters.size, result.parameters.size)
        assertEquals(62, result.parameters.first { it.pid == 0x2F }.valueRaw)
        assertEquals(0, result.parameters.first { it.pid == 0x05 }.valueRaw)
    }

    @Test
    fun installsConfigFile() {
        connect()
        // On success the dongle's config status is 2, the backend got a Diagnostics/Verify call,
        // and its gateway lists this dongle's name as verified.
        val result = await<ConfigurationFileDownloadResult> { done -> api.installConfigFile(true, dongle.name, false, false, {}, done) }
        assertTrue(result.errorMessage, result.success)
        assertEquals(2, dongle.configStatus)
        assertTrue(backend.calls.any { it.endsWith("Diagnostics/Verify") })
        assertTrue(backend.gateway.verified.contains(dongle.name))
    }

    @Test
    fun updatesFirmware() {
        connect()
        val before = dongle.activePartition
        val progress = CopyOnWriteArrayList<Int>()
        // The progress callback collects blocksFlashed. Success must switch the dongle's active
        // partition, leave its firmware status at OK and report progress at least once.
        val done = await<Boolean> { api.updateFirmware({ progress.add(it.blocksFlashed) }, it) }
        assertTrue(done)
        assertNotEquals(before, dongle.activePartition)
        assertEquals(FirmwareStatusType.OK.value, dongle.firmwareStatus)
        assertTrue(progress.isNotEmpty())
    }

    @Test
    fun rejectsAReplyWithABadCrc() {
        val states = CopyOnWriteArrayList<ConnectionStatus>()
        // Uses DeviceManager directly with the token "access", outside NebulaDeviceManager.
        val manager = DeviceManager(context, "access", EMAIL)
        manager.onConnectionChangeListener = { states.add(it) }
        manager.connectDevice(dongle.device)
        waitFor { states.contains(ConnectionStatus.Connected) }
        // Only the next reply is corrupted: that read fails with CRCError, and the read right
        // after it succeeds.
        dongle.corruptNextReply = true
        val response = manager.readToolInfo()
        assertFalse(response.isSuccess)
        assertEquals(CommandResponseCode.CRCError, response.errorCode)
        assertTrue(manager.readToolInfo().isSuccess)
        manager.disconnect()
        // A negative reply cut to two bytes is a failure too.
        assertFalse(CommandResponse(listOf(0x4C)).apply { data = listOf(0x7F.toByte(), 0x4C) }.isSuccess)
    }

    companion object {
        private const val EMAIL = "driver@example.com"
        private const val HEALTH_CHECK = 41

        /** One backend stand-in for the class; the app's hosts point at it. */
        private val backend get() = StandIns.backend

        /**
         * Maps the class-wide token to the email and adds the account only if none exists, so
         * repeated calls keep one account and return the same token.
         */
        private fun BackendStandIn.login(email: String): String =
            UUID_TOKEN.also { tokens[it] = email; accounts.putIfAbsent(email, BackendStandIn.Account(email, "Dana", "Driver")) }

        /**
         * Created once when the companion object is initialised, so every test in the class signs
         * in with the same token.
         */
        private val UUID_TOKEN = java.util.UUID.randomUUID().toString()
    }
}
