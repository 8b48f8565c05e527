package testsupport

import app.datetime.ConsumerPreferences
import app.datetime.TextFormatter
import com.octo.mbcd.consumer.model.LoginResponse
import org.robolectric.RuntimeEnvironment
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.BackendStandIn
import java.util.UUID

/**
 * The stand-ins all tests share. The app reads its "mbcd.server" setting once (ServerHost) and
 * keeps one ApiService, so one backend stand-in serves the whole run.
 */
object StandIns {
    /**
     * The first access installs the key store, starts the backend and sets "mbcd.server". Every
     * setUp touches backend before starting any activity, so the setting is in place when the app
     * reads it.
     */
    val backend: BackendStandIn by lazy {
        AndroidKeyStoreStandIn.install()
        BackendStandIn().also { System.setProperty("mbcd.server", it.url) }
    }

    /**
     * What LoginActivity stores and hands over once [email] has signed in: a token the backend
     * issued and the encrypted e-mail in the preferences, and the login response for MainActivity.
     */
    fun signIn(email: String): LoginResponse {
        // A fresh random token per call, registered so the backend ties its requests to [email].
        val token = UUID.randomUUID().toString().also { backend.tokens[it] = email }
        val login = LoginResponse().apply {
            this.token = token
            this.email = email
            encryptedEmail = TextFormatter.encrypt(email)
        }
        ConsumerPreferences(RuntimeEnvironment.getApplication()).apply {
            setEmail(login.encryptedEmail)
            saveToken(token, true)
        }
        return login
    }
}
