/*
 * Switches the language a Context shows. It uses the stored languageCode when one is present and
 * the system's first locale otherwise. wrapContext and applySystemLocale both end in applyLocale,
 * which also changes the process-wide default locale.
 */
package app.datetime

import android.content.Context
import android.content.res.Resources
import android.os.Build
import androidx.core.os.ConfigurationCompat
import java.util.Locale

object LocaleHelper {
    /**
     * Keeps the last system locale seen, so it is returned unchanged when the system list is
     * empty.
     */
    private var currentLocale: Locale = Locale.getDefault()

    /** The same helper, for callers that reach it as `LocaleHelper.shared`. */
    val shared: LocaleHelper get() = this

    private fun resolveSystemLocale(): Locale {
        // Reads the device-wide configuration, not this app's, so a locale applied here does not
        // feed back into the result.
        val locales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
        if (locales.size() > 0 && locales.get(0) != null) {
            currentLocale = locales.get(0)!!
        }
        return currentLocale
    }

    private fun applyLanguageTag(context: Context?, tag: String?): Context? {
        if (tag == null || context == null) return context
        // The tag is taken as a bare language, so "fr" becomes a French locale with no country.
        return applyLocale(context, Locale(tag))
    }

    private fun applyLocale(context: Context?, locale: Locale?): Context? {
        if (locale == null || context == null) return context
        Locale.setDefault(locale)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val configuration = context.resources.configuration
            configuration.setLocale(locale)
            configuration.setLayoutDirection(locale)
            // From API 24 the locale is carried by the new Context, so callers must use the
            // returned one. Older releases update the resources in place and return the same
            // context.
            context.createConfigurationContext(configuration)
        } else {
            val resources = context.resources
            resources.configuration.locale = locale
            resources.configuration.setLayoutDirection(locale)
            resources.updateConfiguration(resources.configuration, resources.displayMetrics)
            context
        }
    }

    fun wrapContext(context: Context?): Context? {
        val languageTag = context?.let { ConsumerPreferences(it).languageCode ?: resolveSystemLocale().language }
        return applyLanguageTag(context, languageTag)
    }

    fun applySystemLocale(context: Context?): Context? {
        // clearLanguage runs before the system locale is applied; wrapContext falls back to the
        // system locale only when languageCode is null.
        context?.let { ConsumerPreferences(it).clearLanguage() }
        return applyLocale(context, resolveSystemLocale())
    }
}
