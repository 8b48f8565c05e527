/*
 * The README's start: the host's part only. Brings up the backend stand-in of stubs/server on
 * 127.0.0.1, points the app at it through the "mbcd.server" setting, runs the launcher activity
 * (LoginActivity) in Robolectric through the app's own classes and prints the texts the screen
 * shows. Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs.start

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val backend = BackendStandIn()
        System.setProperty("mbcd.server", backend.url)
        // A device with release keys: the app's root check passes, as on a user's phone.
        ShadowBuild.setTags("release-keys")
        val context = RuntimeEnvironment.getApplication()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<android.app.Activity>,
            Intent(launcher)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("backend stand-in at ${backend.url}")
        println("screen: ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
        backend.close()
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
