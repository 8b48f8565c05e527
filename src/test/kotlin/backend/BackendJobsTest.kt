/*
 * Runs the app's REST client and identity client against the shared backend. background runs each
 * request on a worker thread while the test thread idles the main looper, because the interceptor
 * waits on Room's LiveData. setUp deletes the test account, so each test registers from scratch.
 * registerAndSignIn walks through the app's sign-up flow and leaves the access token and the
 * encrypted email in ConsumerPreferences, where later requests pick them up.
 */
package backend

import android.os.Looper
import app.attrs.AuthConfig
import app.datetime.ConsumerPreferences
import app.datetime.TextFormatter
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.ChangePasswordRequest
import com.octo.mbcd.consumer.api.requestobject.ProfileRequest
import com.octo.mbcd.consumer.api.requestobject.RegisterAccountRequest
import com.octo.mbcd.consumer.api.requestobject.UpdateProfileRequest
import com.octo.mbcd.consumer.model.LoginResponse
import com.octo.mbcd.consumer.roomdatabase.RoomDataBase
import com.octo.mbcd.consumer.roomdatabase.entities.LoginEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import retrofit2.HttpException
import testsupport.StandIns
import java.time.Duration
import kotlin.concurrent.thread

/**
 * The app's REST client (ApiRepository, ApiService and its interceptor) and the identity client
 * (AuthConfig) against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {

    private val backend = StandIns.backend
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new ApiService and repository.
     */
    private val repository get() = ApiRepository(ApiService.create())

    @Before
    fun setUp() {
        ShadowBuild.setTags("release-keys")
        // Without the old account, registration and the mailed temporary password start over in
        // every test.
        backend.accounts.remove(EMAIL)
    }

    /** Runs [block] off the main thread (the interceptor waits on Room's LiveData), idling the looper. */
    private fun <T> background(block: () -> T): T {
        var result: Result<T>? = null
        // A failure inside block is caught as a Result and rethrown on the test thread by
        // getOrThrow.
        val worker = thread { result = runCatching(block) }
        val end = System.currentTimeMillis() + 20_000
        // Stops when the worker ends or after 20 s; if the worker is still running, result is null
        // and the !! fails the test.
        while (worker.isAlive && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        return result!!.getOrThrow()
    }

    /** Registers, changes the mailed temporary password and signs in, as the app's screens do. */
    private fun registerAndSignIn(): String = background {
        val preferences = ConsumerPreferences(context)
        // Registration goes out with a token from fetchAccessToken, saved before the call.
        preferences.saveToken(AuthConfig.fetchAccessToken(), true)
        val registered = runBlocking {
            repository.registerAccountApi(RegisterAccountRequest("Dana", "Driver", EMAIL), false).first()
        }
        assertTrue(registered.isSuccess)
        // The temporary password the backend mailed on registration; getValue throws if none was
        // sent.
        val temporary = backend.outbox.getValue(EMAIL)
        val userId = AuthConfig.fetchUserId(EMAIL, AuthConfig.clientId)
        // Signing in with the temporary password gives no token and records this error code, which
        // the password change below clears.
        assertEquals("", AuthConfig.extractAccessToken(AuthConfig.requestToken(userId, temporary)))
        assertTrue(AuthConfig.errorDescription.contains("HPDAA0295E"))
        runBlocking {
            repository.changePasswordApi(ChangePasswordRequest(EMAIL, EMAIL, temporary, PASSWORD), false).first()
        }
        val token = AuthConfig.extractAccessToken(AuthConfig.requestToken(userId, PASSWORD))
        // The new token and the encrypted email are stored as the app stores them, so later
        // requests are sent as this user.
        preferences.saveToken(token, true)
        preferences.setEmail(TextFormatter.encrypt(EMAIL))
        token
    }

    @Test
    fun registerSignInAndReadBackTheProfile() {
        registerAndSignIn()
        val profile = background {
            runBlocking {
                repository.updateProfileApi(UpdateProfileRequest(EMAIL, "Dana", "Roe", EMAIL, addressLine1 = "1 Main St",
                    addressLine2 = "", city = "Springfield", postCode = "12345", dateFormat = 1, timeFormat = 2, distanceFormat = 1), false).first()
                // Runs right after the update in the same coroutine, so the profile read back
                // shows the new last name, city and time format.
                repository.getProfileApi(ProfileRequest(EMAIL), false).first()
            }
        }
        assertEquals("Roe", profile.lastName)
        assertEquals("Springfield", profile.city)
        assertEquals(2, profile.timeFormat)
    }

    @Test
    fun anExpiredTokenIsRefreshedOnceAndTheRequestSucceeds() {
        val token = registerAndSignIn()
        background {
            runBlocking {
                // Stores the email and encrypted password, the credentials the interceptor uses to
                // sign in again.
                RoomDataBase.getDatabase(context).loginDAO.insert(LoginEntity(LoginResponse().apply {
                    email = ConsumerPreferences(context).getEmail()
                    encryptedPassword = TextFormatter.encrypt(PASSWORD)
                }))
            }
        }
        // With its token revoked, the next request gets a 401.
        backend.tokens.remove(token)
        val exchanges = backend.calls.count { it == "/identity/exchange" }

        // refresh = true: the request lets the interceptor sign in again on a 401
        val profile = background { runBlocking { repository.getProfileApi(ProfileRequest(EMAIL), true).first() } }

        assertEquals(EMAIL, profile.email)
        // Exactly one more token exchange: the interceptor signs in again once, then the request
        // succeeds.
        assertEquals(exchanges + 1, backend.calls.count { it == "/identity/exchange" })
        // The refreshed token replaces the revoked one in preferences.
        assertNotEquals(token, ConsumerPreferences(context).getToken(true))
    }

    @Test
    fun aRequestWithATokenTheServerDidNotIssueIsRefused() {
        ConsumerPreferences(context).saveToken("not-issued", true)
        val error = runCatching {
            // With refresh false nothing signs in again, so the 401 comes back as an HttpException
            // thrown by background.
            background { runBlocking { repository.getProfileApi(ProfileRequest(EMAIL), false).first() } }
        }.exceptionOrNull()
        assertEquals(401, (error as HttpException).code())
    }

    companion object {
        private const val EMAIL = "backend.owner@example.com"
        private const val PASSWORD = "Secret-123"
    }
}
