package app.storage

import android.content.Context
import java.io.File

/**
 * Keeps the downloaded PID descriptions (serialised JSON) in a file under the app's files
 * directory, so they survive restarts.
 */
class DescriptionStorage {

    /**
     * save and load both use this one path under filesDir.
     */
    private fun file(context: Context) = File(context.filesDir, FILE_NAME)

    fun save(serialisedDescriptions: String, context: Context) {
        // Replaces the whole file each time, written as UTF-8.
        file(context).writeText(serialisedDescriptions)
    }

    /** The stored descriptions, or "" when none have been saved. */
    fun load(context: Context): String {
        val file = file(context)
        return if (file.exists()) file.readText() else ""
    }

    companion object {
        private const val FILE_NAME = "descriptions.json"
    }
}
