package app.ble

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's diagnostic log. Every line goes to logcat, to memory and, once [setDirectory] has been
 * called (MainActivity passes its files directory), to [LOG_FILE_NAME] in that directory, so the
 * diagnostic log screen can show, copy, share and clear it and the connection service can upload it.
 * Listeners hear each new line, and a reset with an empty text and `reset = true`.
 *
 * Callers reach the same object as `Logger`, `Logger.instance` and `Logger.LoggerInstance`.
 */
object Logger {
    private const val DEFAULT_TAG = "MBCD"
    private const val LOG_FILE_NAME = "diagnostic_log.txt"

    val instance: Logger get() = this
    val LoggerInstance: Logger get() = this

    private val lines = StringBuilder()
    private val listeners = mutableListOf<(String, Boolean) -> Unit>()
    /**
     * SimpleDateFormat is not thread-safe, so it is used only inside synchronized blocks.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private var logFile: File? = null

    // Debug-level lines are kept only while the server's diagnostics-debug flag allows them.
    private var debugEnabled = true

    fun setDirectory(directory: File) {
        synchronized(this) { logFile = File(directory, LOG_FILE_NAME) }
    }

    fun setDebugEnabled(enabled: Boolean) {
        debugEnabled = enabled
    }

    /**
     * setEnabled and setLogEnabled change only the debug flag. Info, warning and error lines are
     * always written.
     */
    fun setEnabled(enabled: Boolean) = setDebugEnabled(enabled)

    fun setLogEnabled(enabled: Boolean) = setDebugEnabled(enabled)

    fun debug(tag: String?, message: String?) {
        if (debugEnabled) write(Log.DEBUG, "D", tag, message)
    }

    fun log(tag: String?, message: String?) = debug(tag, message)

    fun log(message: String?) = debug(DEFAULT_TAG, message)

    fun i(tag: String?, message: String?) = info(tag, message)

    fun info(tag: String?, message: String?) = write(Log.INFO, "I", tag, message)

    fun info(message: String?) = info(DEFAULT_TAG, message)

    fun warning(tag: String?, message: String?) = write(Log.WARN, "W", tag, message)

    fun warn(tag: String?, message: String?) = warning(tag, message)

    fun error(tag: String?, message: String?) = write(Log.ERROR, "E", tag, message)

    fun logVerbose(tag: String?, message: String?) = debug(tag, message)

    fun Verbose(tag: String?, message: String?) = debug(tag, message)

    fun logDebug(tag: String?, message: String?) = debug(tag, message)

    fun logInfo(tag: String?, message: String?) = info(tag, message)

    fun logError(tag: String?, message: String?) = error(tag, message)

    fun logWithTag(tag: String?, message: String?) = info(tag, message)

    /** Records an intent action the connection service received. */
    fun logAction(action: String) = info("Action", action)

    /** The lines logged since the start or the last reset. */
    fun getLogs(): String = synchronized(this) { lines.toString() }

    /** The log file, when it has been written. */
    fun getLogFile(): File? = synchronized(this) { logFile?.takeIf { it.exists() } }

    /** The whole stored log: the file when there is one, else the lines in memory. */
    fun readLogs(): String = synchronized(this) {
        // Lines logged before setDirectory exist only in memory. Lines from earlier runs exist
        // only in the file.
        logFile?.takeIf { it.exists() }?.readText() ?: lines.toString()
    }

    /** Empties the log in memory and on file and tells the listeners. */
    fun reset() {
        val current = synchronized(this) {
            lines.setLength(0)
            logFile?.delete()
            listeners.toList()
        }
        // As in write, listeners hear the reset only after the lock is released.
        current.forEach { it("", true) }
    }

    fun clearLogs() = reset()

    fun addListener(listener: (text: String, reset: Boolean) -> Unit) {
        synchronized(this) { listeners.add(listener) }
    }

    /** Removes the listener added last. */
    fun removeListener() {
        synchronized(this) { listeners.removeLastOrNull() }
    }

    private fun write(priority: Int, level: String, tag: String?, message: String?) {
        val safeTag = tag ?: DEFAULT_TAG
        val text = message ?: "null"
        // Logcat gets every line, even one the file write later fails on.
        Log.println(priority, safeTag, text)
        val current = synchronized(this) {
            val line = "${timeFormat.format(Date())} $level/$safeTag: $text\n"
            lines.append(line)
            logFile?.let { file ->
                try {
                    file.appendText(line)
                } catch (e: Exception) {
                    // The failure goes to logcat only; logging it through write would try the same
                    // file again.
                    Log.e(DEFAULT_TAG, "Could not write the log file", e)
                }
            }
            listeners.toList() to line
        }
        // Listeners run after the lock is released and on a copy of the list. A listener can
        // therefore log, or add or remove listeners, without changing the list being walked.
        current.first.forEach { it(current.second, false) }
    }
}
