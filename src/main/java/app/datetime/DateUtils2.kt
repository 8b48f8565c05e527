package app.datetime

import android.annotation.SuppressLint

import java.text.SimpleDateFormat

class DateUtils2 {

    companion object Companion {

        @SuppressLint("SimpleDateFormat")
        fun formatDate(originalDateString: String?, originalFormat: String?, targetFormat: String?): String {
            val originalSdf = SimpleDateFormat(originalFormat)
            return try {
                val targetSdf = SimpleDateFormat(targetFormat)
                val originalDate = originalSdf.parse(originalDateString)
                targetSdf.format(originalDate!!).toString()
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }
    }
}
