package testsupport

import org.robolectric.android.internal.AndroidTestEnvironment
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.ShadowProvider
import org.robolectric.pluginapi.Sdk
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import javax.inject.Named

/**
 * Robolectric's test environment with one step of the platform's process start added: the
 * manifest's content providers are installed (by initOrder) before Application.onCreate, as
 * ActivityThread does; Robolectric leaves that off unless asked. FirebaseInitProvider needs it.
 * Chosen through META-INF/services (Robolectric's plugin lookup), so every test class gets it.
 */
class HostEnvironment(
    @Named("runtimeSdk") runtimeSdk: Sdk,
    @Named("compileSdk") compileSdk: Sdk,
    shadowProviders: Array<ShadowProvider>,
    lifecyclePlugins: Array<TestEnvironmentLifecyclePlugin>
) : AndroidTestEnvironment(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins) {
    init {
        // Set in init, before Robolectric builds the application for a test, so the providers are
        // installed ahead of Application.onCreate.
        setInstallContentProviders(true)
    }
}

/**
 * The spec the plugin lookup loads; it names HostEnvironment as the environment each sandbox
 * builds.
 */
class HostEnvironmentSpec : AndroidSandbox.TestEnvironmentSpec(HostEnvironment::class.java)
