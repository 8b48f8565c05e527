/*
 * Keeps the consumer's settings, sign-in values and device records in one private
 * SharedPreferences file. Reads go through the single prefs handle, and writes go through one
 * editor made at construction that every setter reuses. Each setter queues its change on that
 * editor and calls apply(), so any change left pending on it, such as removals queued through
 * getEditor(), is written by the next apply. E-mail reads go through two caches in the companion
 * object that all instances share, and only setEmail empties them. User id, serial number, session
 * token and the KEY_TOKEN value are written through TextFormatter.encrypt, and the first two and
 * KEY_TOKEN are read back through TextFormatter.decrypt.
 */
package app.datetime

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.octo.mbcd.consumer.model.ProfileResponse
import java.util.UUID

/**
 * The lint check on edit() without apply is silenced because the editor is created once in a field
 * initializer and applied later by each setter.
 */
@SuppressLint("CommitPrefEdits")
class ConsumerPreferences(context: Context) {
    /**
     * Getters that use prefs!! throw if this is null, while those using prefs?. fall back to their
     * empty default.
     */
    private var prefs: SharedPreferences? =
        context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
    /**
     * One editor for the object's whole life, so removals queued by clearMacAddresses or
     * clearPreferences and a setter's put all go out with whichever apply runs first.
     */
    private var editor: SharedPreferences.Editor? = prefs?.edit()

    companion object {
        // Cached values of the stored e-mail, shared by all instances
        private var cachedDecryptedEmail: String? = null
        private var cachedEmail: String? = null
        // Name of the preferences file; changing it would leave existing installs reading an empty
        // file.
        private const val PREFERENCE_KEY = "com.octo.mbcd.consumer"
        const val KEY_PASSWORD = "KEY_PASSWORD"
        const val KEY_EMAIL = "KEY_EMAIL"
        const val KEY_NEED_CONFIG_FILE_RESET = "KEY_NEED_CONFIG_FILE_RESET"
        const val KEY_FIRST_OPEN_APP = "KEY_FIRST_OPEN_APP"
        const val KEY_USER_ID = "KEY_USER_ID"
        const val KEY_BACKGROUND_ENABLED = "KEY_BACKGROUND_ENABLED"
        const val KEY_RUNNING_READ_BACKGROUND = "KEY_RUNNING_READ_BACKGROUND"
        private const val KEY_IS_CONNECTED_BLE = "KEY_IS_CONNECTED_BLE"
        const val SERIAL_NUMBER = "SERIAL_NUMBER"
        // Despite the trailing underscore, these three are used as complete keys, not as prefixes.
        const val DATE_OPTION_ = "DATE_OPTION_"
        const val HOUR_OPTION_ = "HOUR_OPTION_"
        const val DISTANCE_SETTING_ = "DISTANCE_SETTING_"
        const val PRIVACY_OPTION = "PRIVACY_OPTION"
        const val KEY_LOG_ENABLED = "KEY_LOG_ENABLED"
        private const val KEY_REFRESH_TOKEN = "KEY_REFRESH_TOKEN"
        const val LIST_SERIAL_NUMBER = "LIST_SERIAL_NUMBER"
        const val LOG_CREATION_DATE = "LOG_CREATION_DATE"
        const val CONSUMER_ID = "CONSUMER_ID"
        private const val KEY_TOKEN = "KEY_TOKEN"
        private const val KEY_LANGUAGE = "KEY_LANGUAGE"
        private const val KEY_LANGUAGE_CODE = "KEY_LANGUAGE_CODE"
        private const val KEY_LANGUAGE_DESC = "KEY_LANGUAGE_DESC"
        private const val KEY_SESSION_TOKEN = "KEY_SESSION_TOKEN"
        private const val KEY_SELECTED_VEHICLE_ID = "KEY_SELECTED_VEHICLE_ID"
        private const val KEY_TAG = "KEY_TAG"
        private const val KEY_DEVICE_ID = "KEY_DEVICE_ID"
        private const val KEY_DEALER_AVAILABLE = "KEY_DEALER_AVAILABLE"
        private const val KEY_AUTO_INSTALL = "KEY_AUTO_INSTALL"

        // Companion route to getUserId; it returns the value after TextFormatter.decrypt, not the
        // stored text.
        fun getUserIdOf(preferences: ConsumerPreferences): String = preferences.getUserId()
    }

    /**
     * A null argument is ignored, so the previous value stays and getHourOption still returns it,
     * or 1 if none was ever set.
     */
    fun setHourOption(hourOption: Int?) {
        if (hourOption != null) getEditor()?.putInt(HOUR_OPTION_, hourOption)?.apply()
    }
    /**
     * Three separate apply calls. Passing null for code or description removes that key, as
     * SharedPreferences does for a null string, so the matching getter then returns null.
     */
    fun saveLanguage(language: Int, languageCode: String?, languageDesc: String?) {
        editor!!.putInt(KEY_LANGUAGE, language).apply()
        editor!!.putString(KEY_LANGUAGE_CODE, languageCode).apply()
        editor!!.putString(KEY_LANGUAGE_DESC, languageDesc).apply()
    }

    /**
     * Queues removal of every key with the mac_ prefix that saveMacAddress uses. Removals take
     * effect only at apply, so the key set being iterated does not change under the loop.
     */
    fun clearMacAddresses() {
        prefs?.all?.keys?.forEach { key ->
            if (key.startsWith("mac_")) {
                getEditor()!!.remove(key)
            }
        }
        editor?.apply()
    }

    /**
     * Each profile field that is null leaves its stored value unchanged, because all three setters
     * skip null.
     */
    fun applyProfile(profile: ProfileResponse) {
        setDateOption(profile.dateFormat)
        setHourOption(profile.timeFormat)
        setDistanceSetting(profile.distanceFormat)
    }
    /**
     * The cache is shared by all instances and counts an empty string as unset. The first call
     * reads KEY_EMAIL and runs TextFormatter.decrypt on it; later calls return the cached result
     * until setEmail runs.
     */
    fun getDecryptedEmail(): String {
        if (cachedDecryptedEmail == null || cachedDecryptedEmail == "")
            cachedDecryptedEmail = TextFormatter.decrypt(prefs?.getString(KEY_EMAIL, "") ?: "")
        return cachedDecryptedEmail!!
    }

    /**
     * Returns the stored KEY_EMAIL text as written. Its cache is separate from the decrypted one,
     * and setEmail clears both.
     */
    fun getEmail(): String {
        if (cachedEmail == null || cachedEmail == "")
            cachedEmail = prefs?.getString(KEY_EMAIL, "") ?: ""
        return cachedEmail!!
    }

    /**
     * Only encrypted = true reads KEY_TOKEN. With the default false, the result is
     * getDecryptedEmail(), which token(), getProjectToken, the token property and toRequestToken
     * all use, while getAccessToken passes true.
     */
    fun getToken(encrypted: Boolean = false): String {
        return if (encrypted) {
            TextFormatter.decrypt(prefs?.getString(KEY_TOKEN, "") ?: "")
        } else
            getDecryptedEmail()
    }

    fun setDateOption(dateOption: Int?) {
        if (dateOption != null) getEditor()?.putInt(DATE_OPTION_, dateOption)?.apply()
    }

    fun setDistanceSetting(distanceSetting: Int?) {
        if (distanceSetting != null) getEditor()?.putInt(DISTANCE_SETTING_, distanceSetting)?.apply()
    }

    /**
     * Both caches are cleared before the write, and apply updates the in-memory map at once, so
     * the next getEmail reads the new address. A null address is stored as an empty string.
     */
    fun setEmail(address: String?) {
        cachedEmail = null
        cachedDecryptedEmail = null
        editor?.putString(KEY_EMAIL, address ?: "")?.apply()
    }

    fun setFirstOpenApp(firstOpenApp: Boolean) {
        editor?.putBoolean(KEY_FIRST_OPEN_APP, firstOpenApp)?.apply()
    }

    fun setBleConnected(connected: Boolean) {
        editor?.putBoolean(KEY_IS_CONNECTED_BLE, connected)?.apply()
    }

    fun setRunningReadBackground(running: Boolean) {
        editor?.putBoolean(KEY_RUNNING_READ_BACKGROUND, running)?.apply()
    }

    fun setSerialNumberList(listSNString: String) {
        editor?.putString(LIST_SERIAL_NUMBER, listSNString)?.apply()
    }

    /**
     * Uses editor!!, so it throws instead of skipping when no editor exists.
     */
    fun setLogCreationDate(logCreationDate: Long) {
        editor!!.putLong(LOG_CREATION_DATE, logCreationDate).apply()
    }

    fun setLogEnabled(logEnabled: Boolean) {
        editor?.putBoolean(KEY_LOG_ENABLED, logEnabled)?.apply()
    }

    /**
     * The key is mac_ followed by the serial number. getMacAddress reads the same key and
     * clearMacAddresses removes it.
     */
    fun saveMacAddress(serialNumber: String, macAddress: String) {
        editor?.putString("mac_$serialNumber", macAddress)?.apply()
    }

    /**
     * This literal key is repeated in the getter and in clearPreferences; all three copies must
     * stay identical.
     */
    fun setNc1701SerialNumber(NC1701SerialNumber: String) {
        editor?.putString("NC1701_SERIAL_NUMBER", NC1701SerialNumber)?.apply()
    }

    fun setNeedConfigFileReset(needReset: Boolean) {
        editor?.putBoolean(KEY_NEED_CONFIG_FILE_RESET, needReset)?.apply()
    }

    /**
     * A null password removes the key, so the password property then reads null.
     */
    fun setPassword(password: String?) {
        editor?.putString(KEY_PASSWORD, password)?.apply()
    }

    fun setPrivacyOption(privacyOption: Boolean) {
        editor?.putBoolean(PRIVACY_OPTION, privacyOption)?.apply()
    }

    fun setRefreshToken(refreshToken: String?) {
        editor?.putString(KEY_REFRESH_TOKEN, refreshToken)?.apply()
    }

    /**
     * Stored through TextFormatter.encrypt; getSerialNumber decrypts it, and saveSerialNumber
     * delegates here.
     */
    fun setSerialNumber(serialNumber: String) {
        editor?.putString(SERIAL_NUMBER, TextFormatter.encrypt(serialNumber))?.apply()
    }

    /**
     * Writes only when encrypted is true and the token is not null; otherwise nothing is stored
     * and any earlier KEY_TOKEN stays.
     */
    fun saveToken(token: String?, encrypted: Boolean = false) {
        if (encrypted && token != null)
            editor?.putString(KEY_TOKEN, TextFormatter.encrypt(token))?.apply()
    }

    fun setUserId(userId: String) {
        editor?.putString(KEY_USER_ID, TextFormatter.encrypt(userId))?.apply()
    }
    /**
     * Afterwards getLanguage returns 23, and the language code and description return null.
     */
    fun clearLanguage() {
        editor?.remove(KEY_LANGUAGE)
            ?.remove(KEY_LANGUAGE_CODE)
            ?.remove(KEY_LANGUAGE_DESC)
            ?.apply()
    }
    /**
     * Returns 2 when no date option was ever stored.
     */
    fun getDateOption(): Int {
        return prefs!!.getInt(DATE_OPTION_, 2)
    }

    fun getDistanceSetting(): Int {
        return prefs!!.getInt(DISTANCE_SETTING_, 2)
    }

    /**
     * Hands out the shared editor. A put made through it without apply stays pending until any
     * setter's apply writes it.
     */
    fun getEditor(): SharedPreferences.Editor? {
        return editor
    }

    fun getHourOption(): Int {
        return prefs!!.getInt(HOUR_OPTION_, 1)
    }
    /**
     * Returns 23 when unset. Code and description return null when unset or when saved as null.
     */
    fun getLanguage(): Int = prefs!!.getInt(KEY_LANGUAGE, 23)
    fun getLanguageCode(): String? = prefs?.getString(KEY_LANGUAGE_CODE, null)
    fun getLanguageDesc(): String? = prefs?.getString(KEY_LANGUAGE_DESC, null)

    fun getSerialNumberList(): String {
        return prefs!!.getString(LIST_SERIAL_NUMBER, "")!!
    }

    /**
     * Returns 0L when no creation date was stored.
     */
    fun getLogCreationDate(): Long {
        return prefs!!.getLong(LOG_CREATION_DATE, 0L)
    }

    /**
     * Returns an empty string when no address was saved for that serial number.
     */
    fun getMacAddress(serialNumber: String): String {
        return prefs?.getString("mac_$serialNumber", "") ?: ""
    }
    fun getNc1701SerialNumber(): String {
        return prefs!!.getString("NC1701_SERIAL_NUMBER", "")!!
    }

    fun isNeedConfigFileReset(): Boolean {
        return prefs!!.getBoolean(
            KEY_NEED_CONFIG_FILE_RESET, false
        )
    }
    fun isPrivacyOption(): Boolean {
        return prefs!!.getBoolean(PRIVACY_OPTION, false)
    }
    fun getSerialNumber(): String {
        return TextFormatter.decrypt(
            prefs?.getString(SERIAL_NUMBER, "") ?: ""
        )
    }
    /**
     * Backs getConsumerId, getAccountId, getUserIdOf and the userId property, so all of them
     * return this decrypted value.
     */
    fun getUserId(): String {
        return TextFormatter.decrypt(
            prefs?.getString(KEY_USER_ID, "") ?: ""
        )
    }
    fun isBackgroundEnabled(): Boolean {
        return prefs!!.getBoolean(KEY_BACKGROUND_ENABLED, false)
    }

    fun isLogEnabled(): Boolean {
        return prefs!!.getBoolean(KEY_LOG_ENABLED, false)
    }

    fun setBackgroundEnabled(enabled: Boolean) {
        editor?.putBoolean(KEY_BACKGROUND_ENABLED, enabled)?.apply()
    }

    fun setConsumerId(consumerId: Int) {
        editor?.putInt(CONSUMER_ID, consumerId)?.apply()
    }

    // The consumer id callers read is the identity service's user id, kept under KEY_USER_ID.
    fun getConsumerId(): String = getUserId()

    fun getAccountId(): String = getUserId()

    // The access token is the one the API interceptor sends as bearer: KEY_TOKEN, encrypted.
    fun getAccessToken(): String = getToken(true)

    /**
     * A null session token is ignored and the earlier value stays.
     */
    fun saveSessionToken(sessionToken: String?) {
        if (sessionToken != null)
            editor?.putString(KEY_SESSION_TOKEN, TextFormatter.encrypt(sessionToken))?.apply()
    }

    // The consumer's request token: the decrypted e-mail, as getToken() gives it.
    fun token(): String = getToken()

    fun getProjectToken(): String = getToken()

    fun readEmail(): String = getDecryptedEmail()

    fun setEnableDiagnosticsDebug(enabled: Boolean) = setLogEnabled(enabled)

    /**
     * A null id is ignored; clearPreferences removes the stored one.
     */
    fun setSelectedVehicleId(vehicleId: Int?) {
        if (vehicleId != null) editor?.putInt(KEY_SELECTED_VEHICLE_ID, vehicleId)?.apply()
    }

    fun saveSerialNumber(serialNumber: String) = setSerialNumber(serialNumber)

    /**
     * A null tag removes the key.
     */
    fun saveTag(tag: String?) {
        editor?.putString(KEY_TAG, tag)?.apply()
    }

    // Nothing in the app writes these two keys yet; unset, they read false.
    fun isDealerAvailable(): Boolean = prefs!!.getBoolean(KEY_DEALER_AVAILABLE, false)

    fun isAutoInstall(): Boolean = prefs!!.getBoolean(KEY_AUTO_INSTALL, false)

    /** An id for this installation, created on first use and kept from then on. */
    fun getDeviceId(): String {
        // Returns the stored id when present. Otherwise it makes a random UUID, stores it and
        // returns it, and apply makes it visible to the next call at once.
        prefs?.getString(KEY_DEVICE_ID, null)?.let { return it }
        val deviceId = UUID.randomUUID().toString()
        editor?.putString(KEY_DEVICE_ID, deviceId)?.apply()
        return deviceId
    }

    /**
     * Clears what belongs to the current vehicle and device: selected vehicle, serial numbers,
     * device addresses and connection flag. Sign-in, language and display settings stay.
     */
    fun clearPreferences() {
        // Mac entries are removed and applied first; the remaining keys go in a second apply.
        clearMacAddresses()
        editor?.remove(KEY_SELECTED_VEHICLE_ID)
            ?.remove(SERIAL_NUMBER)
            ?.remove(LIST_SERIAL_NUMBER)
            ?.remove("NC1701_SERIAL_NUMBER")
            ?.remove(KEY_IS_CONNECTED_BLE)
            ?.remove(KEY_TAG)
            ?.apply()
    }

    /** Removes the stored sign-in: token, user id, refresh token and password. The e-mail stays. */
    fun clearSignIn() {
        // The e-mail caches are not touched, in line with the e-mail being kept.
        editor?.remove(KEY_TOKEN)
            ?.remove(KEY_USER_ID)
            ?.remove(KEY_REFRESH_TOKEN)
            ?.remove(KEY_PASSWORD)
            ?.apply()
    }

    // Property forms of the accessors above, for the callers that read them as properties.
    val email: String
        /**
         * JvmName gives each getter a JVM name that differs from the explicit getEmail() function,
         * which would otherwise have the same signature.
         */
        @JvmName("emailValue") get() = getEmail()

    val decryptedEmail: String
        @JvmName("decryptedEmailValue") get() = getDecryptedEmail()

    val token: String
        @JvmName("tokenValue") get() = getToken()

    var userId: String
        @JvmName("userIdValue") get() = getUserId()
        @JvmName("userIdAssign") set(value) = setUserId(value)

    /**
     * Returns the raw stored string, or null when unset. Only the setter needs a JvmName, because
     * setRefreshToken(String?) already exists.
     */
    var refreshToken: String?
        get() = prefs?.getString(KEY_REFRESH_TOKEN, null)
        @JvmName("refreshTokenAssign") set(value) = setRefreshToken(value)

    var password: String?
        get() = prefs?.getString(KEY_PASSWORD, null)
        @JvmName("passwordAssign") set(value) = setPassword(value)

    /**
     * Typed as nullable so that a null assignment can pass through, where setDateOption ignores
     * it. The getter never yields null and gives 2 when unset.
     */
    var dateOption: Int?
        @JvmName("dateOptionValue") get() = getDateOption()
        @JvmName("dateOptionAssign") set(value) = setDateOption(value)

    var hourOption: Int?
        @JvmName("hourOptionValue") get() = getHourOption()
        @JvmName("hourOptionAssign") set(value) = setHourOption(value)

    /**
     * Read-only; setDistanceSetting does the writes.
     */
    val distanceSetting: Int
        @JvmName("distanceSettingValue") get() = getDistanceSetting()

    val language: Int
        @JvmName("languageValue") get() = getLanguage()

    val languageCode: String?
        @JvmName("languageCodeValue") get() = getLanguageCode()

    val isBackgroundEnabled: Boolean
        @JvmName("isBackgroundEnabledValue") get() = isBackgroundEnabled()

    val isLogEnabled: Boolean
        @JvmName("isLogEnabledValue") get() = isLogEnabled()

    val isPrivacyOption: Boolean
        @JvmName("isPrivacyOptionValue") get() = isPrivacyOption()
}

/**
 * Same value as getDecryptedEmail, including its shared cache.
 */
fun ConsumerPreferences.currentEmail(): String = getDecryptedEmail()

/** The token a request body carries: the consumer's e-mail, as getToken() gives it. */
fun ConsumerPreferences.toRequestToken(): String = getToken()
