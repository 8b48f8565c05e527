package testsupport

import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.BackendStandIn

/**
 * The stand-ins all tests share. The app reads its "mbcd.server" setting once (ServerHost) and
 * keeps one ApiService, so one backend stand-in serves the whole run.
 */
object StandIns {
    val backend: BackendStandIn by lazy {
        AndroidKeyStoreStandIn.install()
        BackendStandIn().also { System.setProperty("mbcd.server", it.url) }
    }
}
