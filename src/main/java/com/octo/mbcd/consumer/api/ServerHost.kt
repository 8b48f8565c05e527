package com.octo.mbcd.consumer.api

/**
 * The one setting that points every backend of the app (ApiService, the diagnostics client of
 * app/remote and the identity service of AuthConfig) at another machine: the system property
 * "mbcd.server", for example http://127.0.0.1:8080. Unset, the hosts the code names are used.
 */
object ServerHost {
    private val server: String? = System.getProperty("mbcd.server")

    /** Replaces the scheme, host and port of [url] with the setting's, keeping its path. */
    fun resolve(url: String): String =
        server?.let { url.replaceFirst(Regex("^https?://[^/]+"), it.trimEnd('/')) } ?: url
}
