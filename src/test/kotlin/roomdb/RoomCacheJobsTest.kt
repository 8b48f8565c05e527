/*
 * Checks RoomDataBaseImplementation's write and read jobs against Room on Robolectric's SQLite.
 * Before each test the key store is installed, and before and after each the RoomDataBase
 * singleton is closed, cleared by reflection and its file deleted, so every test writes into an
 * empty database. Writes are suspend calls inside runBlocking or plain calls; reads come back as
 * LiveData, which awaitValue observes while idling the main looper until a test-specific condition
 * holds. Rows are keyed by an email string, and a read for another key returns an empty list.
 */
package roomdb

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.datetime.TextFormatter
import app.roomdb.RoomDataBaseImplementation
import com.octo.mbcd.consumer.model.Booking
import com.octo.mbcd.consumer.model.GetVehicleServicesResponseItem
import com.octo.mbcd.consumer.model.HealthItem
import com.octo.mbcd.consumer.model.LoginResponse
import com.octo.mbcd.consumer.model.ProfileResponse
import com.octo.mbcd.consumer.model.Vehicle
import com.octo.mbcd.consumer.model.VehicleDetailResponse
import com.octo.mbcd.consumer.roomdatabase.RoomDataBase
import com.octo.mbcd.consumer.roomdatabase.entities.AccountBiometricEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * Each local cache job writes rows through RoomDataBaseImplementation into Robolectric's SQLite
 * and reads them back through the DAO's LiveData.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoomCacheJobsTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val cache by lazy { RoomDataBaseImplementation(context) }

    @Before
    fun installKeyStore() {
        // Session tokens are stored encrypted.
        AndroidKeyStoreStandIn.install()
    }

    /**
     * Runs both before and after each test, so neither rows from earlier classes nor this class's
     * own rows survive.
     */
    @Before
    @After
    fun closeDatabase() {
        // The database is a process-wide singleton, which other test classes leave open with their
        // rows; each test starts from a fresh one.
        val field = RoomDataBase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as RoomDataBase?)?.close()
        // Clearing the field leaves no closed instance behind in it.
        field.set(null, null)
        // Deletes the file under the package prefix plus the class's simple name.
        context.deleteDatabase("com.octo.mbcd.consumer" + RoomDataBase::class.java.simpleName)
    }

    /** Observes until [done] holds for the value, idling the main looper while Room works. */
    private fun <T> LiveData<T>.awaitValue(done: (T?) -> Boolean): T? {
        // Stays null until the first emission, so done decides whether null counts as finished.
        var value: T? = null
        val observer = Observer<T> { value = it }
        // observeForever makes the LiveData active without a lifecycle owner, which Room needs
        // before it runs the query.
        observeForever(observer)
        val deadline = System.currentTimeMillis() + 10_000
        // Up to 10 s: each pass runs posted main-thread work, where Room delivers values, then
        // sleeps 10 ms for its background thread.
        while (!done(value) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The observer is removed even on timeout, and the last seen value, possibly null, is
        // returned for the caller's assertion.
        removeObserver(observer)
        return value
    }

    @Test
    fun loginRowPerEmailAndSessionTokenUpdate() {
        val login = LoginResponse().apply {
            encryptedEmail = "enc-dana@example.com"
            token = "first-token"
            encryptedPassword = "enc-password"
            enableDiagnosticsDebug = true
        }
        // insertLoginData suspends, so runBlocking waits for the row to be written.
        runBlocking { cache.insertLoginData(login) }

        val stored = cache.getLoginDataById("enc-dana@example.com").awaitValue { it != null }
        // After the insert the session token reads back as given; after updateSessionToken it
        // reads back only through TextFormatter.decrypt.
        assertEquals("first-token", stored!!.sessionToken)
        assertEquals("enc-password", stored.encryptedPassword)
        // The next sign-in starts from the stored row
        assertTrue(stored.toLoginResponse().enableDiagnosticsDebug)

        // Not a suspend call, so the read below waits until the value differs from "first-token".
        cache.updateSessionToken("enc-dana@example.com", "second-token")
        val updated = cache.getLoginDataById("enc-dana@example.com")
            .awaitValue { it != null && it.sessionToken != "first-token" }
        assertEquals("second-token", TextFormatter.decrypt(updated!!.sessionToken))
        // Updating the token leaves the password column as it was.
        assertEquals("enc-password", updated.encryptedPassword)
    }

    @Test
    fun profileSaveLoadAndPhoneUpdate() {
        val profile = ProfileResponse().apply {
            firstName = "Dana"
            lastName = "Driver"
            phone = "0100"
        }
        runBlocking { cache.insertProfileData(profile, "dana@example.com") }
        assertEquals("Dana", cache.getProfileData("dana@example.com").awaitValue { it != null }!!.firstName)

        runBlocking { cache.updatePhoneNumber("dana@example.com", "0200") }
        // The first emission may still hold "0100", so the wait is on the new phone.
        assertEquals("0200", cache.getProfileData("dana@example.com").awaitValue { it?.phone == "0200" }!!.phone)
    }

    @Test
    fun vehiclesAndSelectedVehicle() {
        cache.insertVehicleListData(listOf(vehicle(7, "Roadster"), vehicle(8, "Van")), "dana@example.com")
        val vehicles = cache.getVehicles("dana@example.com").awaitValue { it?.size == 2 }
        // Sorted because the order of the two rows is not part of the check.
        assertEquals(listOf(7, 8), vehicles!!.map { it!!.vehicle!!.consumerVehicleId!! }.sorted())

        runBlocking { cache.insertSelectedVehicleId("dana@example.com", 8) }
        assertEquals(8, cache.getSelectedVehicle("dana@example.com").awaitValue { it != null }!!.vehicleId)
    }

    @Test
    fun vehicleDetailServicesAndConditions() {
        cache.insertVehicleListData(listOf(vehicle(7, "Roadster")), "dana@example.com")
        // Waits until the vehicle row is readable before detail, services and conditions are
        // linked to id 7.
        cache.getVehicles("dana@example.com").awaitValue { it?.size == 1 }

        cache.insertVehicleDetailData(VehicleDetailResponse().apply {
            consumerVehicleId = 7
            vin = "WDB0000000000007"
        }, "dana@example.com")
        // Services and conditions join the vehicle through consumerVehicleId 7, not through the
        // email.
        cache.insertServiceListData(listOf(GetVehicleServicesResponseItem().apply { consumerVehicleId = 7 }), "dana@example.com")
        cache.insertConditionListData(listOf(HealthItem().apply { consumerVehicleId = 7; category = "Brakes" }), "dana@example.com")

        assertEquals("WDB0000000000007", cache.getVehicleDetailData(7).awaitValue { it != null }!!.vin)
        // These inserts are not awaited, so the relation is polled until detail, services and
        // conditions are all present.
        val complete = cache.getVehicles("dana@example.com").awaitValue {
            it?.firstOrNull()?.let { v -> v.services!!.isNotEmpty() && v.conditions!!.isNotEmpty() && v.detail != null } == true
        }!!.first()!!
        assertEquals(7, complete.services!!.first()!!.consumerVehicleId)
        assertEquals("Brakes", complete.conditions!!.first()!!.category)
        // toVehicle carries the joined detail into the Vehicle model.
        assertEquals("WDB0000000000007", complete.toVehicle().detail!!.vin)
    }

    @Test
    fun appointments() {
        cache.insertAppointmentListData(listOf(Booking().apply {
            consumerBookingId = 31
            bookingType = "Service"
        }), "dana@example.com")
        val appointments = cache.getAppointments("dana@example.com").awaitValue { it?.isNotEmpty() == true }
        assertEquals(31, appointments!!.single()!!.consumerBookingId)
        assertEquals("Service", appointments.single()!!.bookingType)
        // An email with no rows emits an empty list, not null.
        assertEquals(0, cache.getAppointments("sam@example.com").awaitValue { it != null }!!.size)
    }

    @Test
    fun biometricAccountSaveAndUpdate() {
        cache.insertAccount(AccountBiometricEntity("dana@example.com", "enc-password", "bio"))
        val account = cache.getAccountBiometricById("dana@example.com").awaitValue { it != null }
        assertNotNull(account)
        assertEquals("bio", account!!.biometricEncryption)

        cache.updateAccount(AccountBiometricEntity("dana@example.com", "enc-new", "bio2"))
        // The read without an id returns the updated row here because it is the only one.
        assertEquals("enc-new", cache.getAccountBiometric().awaitValue { it?.password == "enc-new" }!!.password)

        // Another account's sign-in removed the row, and fingerprint was turned on again: a new id
        val rows = RoomDataBase.getDatabase(context).accountBiometricDAO
        // Goes to the DAO directly on the IO dispatcher; the reinserted row keeps the user id and
        // the next update is matched by that id.
        runBlocking(Dispatchers.IO) {
            rows.deleteByUserId("dana@example.com")
            rows.insert(AccountBiometricEntity("dana@example.com", "enc-new", "bio3"))
        }
        cache.updateAccount(AccountBiometricEntity("dana@example.com", "enc-newer", "bio3"))
        assertEquals("enc-newer", cache.getAccountBiometricById("dana@example.com").awaitValue { it?.password == "enc-newer" }?.password)
    }

    /**
     * Plate numbers are derived from the id, e.g. 7 gives "P-7".
     */
    private fun vehicle(id: Int, name: String) = Vehicle().apply {
        consumerVehicleId = id
        vehicleName = name
        plateNumber = "P-$id"
    }
}
