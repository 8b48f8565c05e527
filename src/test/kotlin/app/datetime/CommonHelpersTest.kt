package app.datetime

import android.app.Application
import app.ble.HexUtils
import app.ble.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.keystore.AndroidKeyStoreStandIn
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The shared helpers every area calls: the diagnostic Logger, HexUtils, the session preferences
 * (encrypted through the keystore stand-in), the IntentKeys names and DateUtils' object form.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommonHelpersTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
    }

    @After
    fun tearDown() {
        Logger.removeListener()
        Logger.reset()
    }

    @Test
    fun loggerKeepsLinesInMemoryAndInTheFileAndTellsTheListener() {
        Logger.setDirectory(context.filesDir)
        Logger.reset()
        val heard = CopyOnWriteArrayList<Pair<String, Boolean>>()
        Logger.addListener { text, reset -> heard.add(text to reset) }

        Logger.info("TAG", "first line")
        Logger.instance.error("TAG", "second line")
        Logger.LoggerInstance.debug("TAG", "third line")

        val logs = Logger.getLogs()
        assertTrue(logs.contains("I/TAG: first line"))
        assertTrue(logs.contains("E/TAG: second line"))
        assertTrue(logs.contains("D/TAG: third line"))
        assertEquals(logs, Logger.readLogs())
        assertNotNull(Logger.getLogFile())
        assertEquals(3, heard.size)
        assertTrue(heard[0].first.contains("first line") && !heard[0].second)

        Logger.clearLogs()
        assertEquals("", Logger.getLogs())
        assertNull(Logger.getLogFile())
        assertEquals("" to true, heard.last())
        assertSame(Logger, Logger.instance)
    }

    @Test
    fun debugLinesFollowTheDiagnosticsDebugFlag() {
        Logger.reset()
        Logger.setDebugEnabled(false)
        Logger.debug("TAG", "hidden")
        Logger.info("TAG", "shown")
        Logger.setLogEnabled(true)
        Logger.log("TAG", "shown again")
        val logs = Logger.getLogs()
        assertTrue(!logs.contains("hidden"))
        assertTrue(logs.contains("shown") && logs.contains("shown again"))
    }

    @Test
    fun hexUtilsConvertsBytesAndCodes() {
        val bytes = byteArrayOf(0x22, 0xF1.toByte(), 0x90.toByte())
        assertEquals("22 F1 90", HexUtils.toHexString(bytes))
        assertEquals("22F190", HexUtils.ToHexStringNoSpace(bytes.toList()))
        assertEquals("22 F1 90", HexUtils.formatHex(HexUtils.toHex(bytes.toList())))
        assertEquals(0xF1, HexUtils.toUnsigned(0xF1.toByte()))
        assertEquals(0x22F1, HexUtils.readUInt(bytes.toList().subList(0, 2)))
        assertEquals(0x0C0D, HexUtils.readUInt(HexUtils.pidBytes(0x0C0D)))
        assertEquals("P0133", HexUtils.toDtcString(0x0133))
        assertEquals("C0123", HexUtils.toDtcString(0x4123))
        assertEquals("U3FFF", HexUtils.toDtcString(0xFFFF))
        assertEquals("A1", HexUtils.toAscii(byteArrayOf(0x41, 0x31), ""))
    }

    @Test
    fun accessTokenUserIdAndEmailAreStoredEncryptedAndReadUnderEveryName() {
        val prefs = ConsumerPreferences(context)
        prefs.saveToken("access-1", true)
        assertEquals("access-1", prefs.getAccessToken())
        assertEquals("access-1", prefs.getToken(true))

        prefs.setEmail(TextFormatter.encrypt("driver@example.com"))
        assertEquals("driver@example.com", prefs.readEmail())
        assertEquals("driver@example.com", prefs.token())
        assertEquals("driver@example.com", prefs.decryptedEmail)
        assertEquals("driver@example.com", TextFormatter.format(prefs.email))

        prefs.userId = "user-7"
        assertEquals("user-7", prefs.getConsumerId())
        assertEquals("user-7", prefs.getAccountId())
        assertEquals("user-7", ConsumerPreferences.getUserIdOf(prefs))
    }

    @Test
    fun clearPreferencesDropsTheVehicleAndDeviceButKeepsTheSession() {
        val prefs = ConsumerPreferences(context)
        prefs.saveToken("access-2", true)
        prefs.setSerialNumber("SN-1")
        prefs.saveMacAddress("SN-1", "AA:BB")
        prefs.clearPreferences()
        assertEquals("", prefs.getSerialNumber())
        assertEquals("", prefs.getMacAddress("SN-1"))
        assertEquals("access-2", prefs.getAccessToken())
    }

    @Test
    fun intentKeyNamesMeetOnOneValue() {
        assertEquals(IntentKeys.titleKey, IntentKeys.TITLE)
        assertEquals(IntentKeys.descriptionKey, IntentKeys.DESCRIPTION)
        assertEquals(IntentKeys.descriptionKey, IntentKeys.accessor.descriptionKey)
        assertEquals(IntentKeys.diagnosticErrorTypeKey, IntentKeys.DIAGNOSTIC_ERROR_TYPE)
    }

    @Test
    fun dateUtilsObjectFormMatchesTheExtensions() {
        assertNotNull(DateUtils.parseDate("2021-03-04T09:30:00"))
        assertNull(DateUtils.parseDate("not a date"))
        assertEquals("03-04-2021", DateUtils.reformatDate("2021-03-04T09:30:00", "MM-dd-yyyy"))
        assertEquals(1, DateUtils.valueOrOne(0))
    }
}
