/*
 * Judges whether the device is rooted from three signals: build tags containing test-keys, an su
 * file at any of several fixed paths, and a which lookup for su that prints something. isRooted
 * ORs them in that order (tags, which, files) and stops at the first hit. Each check logs under
 * RootUtils when it fires. isEmulator separately matches build properties against known emulator
 * markers.
 */
package app.datetime

import android.os.Build
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.Locale

class RootDetector {
    companion object Checks {
        fun hasTestKeys(): Boolean {
            @Suppress("DEPRECATION")
            val buildTags = Build.TAGS
            
            // A null Build.TAGS counts as not rooted.
            val hasTestKeys = buildTags != null && buildTags.contains("test-keys")
            if (hasTestKeys) {
                Log.d("RootUtils", "Failed test keys check")
            }
            return hasTestKeys
        }

        fun hasSuBinaryFile(): Boolean {
            // The first entry is an app package rather than a binary. Any single existing path is
            // enough to return true.
            val binaryPaths = arrayOf(
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "/su/bin/su"
            )
            
            for (file in binaryPaths) {
                if (File(file).exists()) {
                    Log.d("RootUtils", "Failed file path checks")
                    return true
                }
            }

            return false
        }

        @Suppress("DEPRECATION")
        fun hasSuCommand(): Boolean {
            var process: Process? = null
            return try {
                // Runs which by its absolute path. If that file is absent, exec throws and the
                // catch reports false.
                process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
                // Only the first output line is read. When which prints nothing, readLine gives
                // null and the result is false.
                val line = BufferedReader(InputStreamReader(process.inputStream)).readLine()
                process.destroy()
                
                if (line == null) {
                    false
                } else {
                    Log.d("RootUtils", "Failed runtime checks")
                    true
                }
            } catch (t: Throwable) {
                // Any Throwable counts as not rooted, and a process that was started is still
                // destroyed.
                process?.destroy()
                false
            }
        }

        fun isRooted(): Boolean {
            // The emulator check does not change the result; both paths run the same root checks.
            if (isEmulator()) {
                return hasTestKeys() || hasSuCommand() || hasSuBinaryFile()
            }
            return hasTestKeys() || hasSuCommand() || hasSuBinaryFile()
        }

        @Suppress("DEPRECATION")
        fun isEmulator(): Boolean = with(Build.PRODUCT) {
            // Inside with, this is Build.PRODUCT, so the bare this comparisons test the product
            // name. Any single match returns true, but the last test needs both brand and device
            // to start with generic.
            Build.MANUFACTURER.contains("Genymotion") ||
                    Build.MODEL.contains("google_sdk") ||
                    Build.MODEL.lowercase(Locale.getDefault()).contains("droid4x") ||
                    Build.MODEL.contains("Emulator") ||
                    Build.MODEL.contains("Android SDK built for x86") ||
                    Build.HARDWARE == "goldfish" ||
                    Build.HARDWARE == "vbox86" ||
                    Build.HARDWARE.lowercase(Locale.getDefault()).contains("nox") ||
                    Build.FINGERPRINT.startsWith("generic") ||
                    this == "sdk" ||
                    this == "google_sdk" ||
                    this == "sdk_x86" ||
                    this == "vbox86p" ||
                    this.lowercase(Locale.getDefault()).contains("nox") ||
                    Build.BOARD.lowercase(Locale.getDefault()).contains("nox") ||
                    (
                            Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith(
                                "generic"
                            )
                            )
        }
    }
}
