/*
 * Extension helpers that parse timestamps in the "yyyy-MM-dd'T'HH:mm:ss" shape and format them
 * using the user's stored date and hour options from ConsumerPreferences. They also encode bitmaps
 * to Base64, observe LiveData once and drive CalendarView paging and disabled days. Most
 * formatters return the input text, null or "" when parsing fails instead of throwing. The
 * calendar helpers step one day at a time from the page's date until the month changes, hand the
 * collected days to setDisabledDays and then call CalendarHelper.refreshDisabledDays. The
 * DateUtils object forwards to these for callers that use qualified names.
 */
package app.datetime

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.ui.CalendarHelper
import com.applandeo.materialcalendarview.CalendarView
import com.applandeo.materialcalendarview.listeners.OnCalendarPageChangeListener
import com.octo.mbcd.consumer.model.BookingDay
import com.octo.mbcd.consumer.model.Settings
import java.io.ByteArrayOutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Returns "" when parseDate fails; otherwise it joins the long weekday name and the localized
 * time, e.g. "2021-03-04T14:05:00" gives "Thursday, 14:05", or "Thursday, 02:05pm" in an English
 * locale with 12-hour output.
 */
fun String.formatDayAndTime(context: Context?): String {
    val date = this.parseDate()
    val calendar = Calendar.getInstance()
    return date?.let {
        calendar.time = it
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        val day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
        // The "HH:mm" text is parsed again by formatTimeLocalized with its default "HH:mm" input
        // pattern, so the two patterns must stay in step.
        val time = sdf.format(calendar.time).formatTimeLocalized(context)
        "$day, $time"
    } ?: ""
}

/**
 * Uses the device's default time zone and locale.
 */
fun formatMillis(timeInMillis: Long, format: String): String {
    val simpleDateFormat = SimpleDateFormat(format, Locale.getDefault())
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = timeInMillis
    return simpleDateFormat.format(calendar.time)
}

/**
 * In an English locale, "2021-03-04T14:05:00" with the defaults gives "Mar 04, 2021"; text that
 * doesn't match pattern comes back unchanged.
 */
fun String.reformatDate(
    format: String = "MMM dd, yyyy",
    pattern: String = "yyyy-MM-dd'T'HH:mm:ss"
): String {
    val simpleDateFormat = SimpleDateFormat(pattern, Locale.getDefault())
    val newFormat = SimpleDateFormat(format, Locale.getDefault())
    try {
        // DateFormat.parse(String) reports failure by throwing ParseException, so the elvis only
        // covers the nullable platform type.
        val date = simpleDateFormat.parse(this) ?: return this
        return newFormat.format(date)
    } catch (e: ParseException) {
        e.printStackTrace()
    }
    return this
}

/**
 * Only codes 1 and 2 have a unit; null and every other code give "".
 */
fun distanceUnit(unit: Int?): String {
    if (unit == null) return ""
    return when (unit) {
        1 -> "km"
        2 -> "mi"
        else -> ""
    }
}

/**
 * Parsing starts at the beginning of the text and may ignore trailing characters; a ParseException
 * gives null.
 */
fun String.parseDate(pattern: String = "yyyy-MM-dd'T'HH:mm:ss"): Date? {
    val simpleDateFormat = SimpleDateFormat(pattern, Locale.getDefault())
    return try {
        simpleDateFormat.parse(this)
    } catch (e: ParseException) {
        e.printStackTrace()
        null
    }
}

/**
 * Without a context the receiver comes back unchanged. YDM and YMD use fixed patterns that ignore
 * both output arguments. The result is lowercased, so "Mar 04, 2021" becomes "mar 04, 2021", and
 * any exception returns the receiver.
 */
fun String.formatDateLocalized(
    context: Context?,
    inputPattern: String = "yyyy-MM-dd'T'HH:mm:ss",
    outputmdy: String = "MMM dd, yyyy",
    outputdmy: String = "dd MMM, yyyy"
): String {
    val config = ConsumerPreferences(context ?: return this)
    return try {
        var output = outputmdy
        output = when (config.getDateOption()) {
            Settings.DateFormat.DMY.date -> outputdmy
            Settings.DateFormat.MDY.date -> outputmdy
            Settings.DateFormat.YDM.date -> "yyyy, dd MM"
            Settings.DateFormat.YMD.date -> "yyyy, MM dd"
            else -> outputmdy
        }
        val sdf = SimpleDateFormat(inputPattern, Locale.getDefault())
        val displayFormat = SimpleDateFormat(output, Locale.getDefault())
        // A null from parse fails the cast, and the catch below turns that into the unchanged
        // receiver.
        displayFormat.format(sdf.parse(this) as Date).lowercase(Locale.getDefault())
    } catch (e: Exception) {
        e.printStackTrace()
        this
    }
}

/**
 * 24-hour output is used when either the stored hour option is H24 or the device is set to 24-hour
 * time, e.g. "14:05" stays "14:05"; otherwise it becomes "02:05pm". Failures return the receiver
 * with no log.
 */
fun String.formatTimeLocalized(
    context: Context?,
    inputPattern: String = "HH:mm",
    output12: String = "hh:mma"
): String {
    context ?: return this
    val config = ConsumerPreferences(context)
    val is24HourFormat = android.text.format.DateFormat.is24HourFormat(context)
    return try {
        var output = output12
        output = if (config.getHourOption() == Settings.TimeFormat.H24.time || is24HourFormat) {
            "HH:mm"
        } else {
            output12
        }
        val sdf = SimpleDateFormat(inputPattern, Locale.getDefault())
        val displayFormat = SimpleDateFormat(output, Locale.getDefault())
        displayFormat.format(sdf.parse(this) as Date).lowercase(Locale.getDefault())
    } catch (e: Exception) {
        this
    }
}

/** The time of a full timestamp, e.g. "2021-03-04T14:05:00", in the user's hour format. */
fun String.toDisplayTime(context: Context?): String = formatTimeLocalized(context, "yyyy-MM-dd'T'HH:mm:ss")

/** A token as it goes into a request body, without surrounding whitespace or line breaks. */
fun String.formatToken(): String = trim()

/**
 * Ignores the user's preferences and always converts to 12-hour text with the default locale, e.g.
 * "09:30" gives "09:30am"; on failure the receiver is returned.
 */
fun String.to12HourFormat(): String {
    var formattedTime: String = this
    val sdf = SimpleDateFormat("HH:mm")
    try {
        val date = sdf.parse(this) as Date
        val sdf2 = SimpleDateFormat("hh:mma")
        formattedTime = sdf2.format(date).lowercase(Locale.getDefault())
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return formattedTime
}

/**
 * JPEG drops any alpha channel, and Base64.DEFAULT puts line breaks into the output, which callers
 * may need to strip.
 */
fun Bitmap.encodeBitmapToBase64(quality: Int = 100): String {
    val bs = ByteArrayOutputStream()
    this.compress(Bitmap.CompressFormat.JPEG, quality, bs)
    return Base64.encodeToString(bs.toByteArray(), Base64.DEFAULT)
}

// Strips an "am"/"pm" suffix and returns the hour part of "hh:mm"; 0 if it cannot be parsed.
fun String.parseHours(): Int {
    // "02:30pm" becomes "02:30p" after removal, and the text before ":" gives 2.
    val l = this.lowercase(Locale.getDefault()).replace("a", "").replace("m", "").lowercase(Locale.getDefault())
        .split(":")
    return try {
        l.first().toInt()
    } catch (e: Exception) {
        0
    }
}

// Strips an "am"/"pm" suffix and returns the minute part of "hh:mm"; 0 if it cannot be parsed.
fun String.parseMinutes(): Int {
    // "02:30pm" becomes "02:30", and the text after ":" gives 30; text without ":" throws on the
    // index and gives 0.
    val l = this.lowercase(Locale.getDefault()).replace("a", "").replace("p", "").replace("m", "").lowercase(Locale.getDefault())
        .split(":")
    return try {
        l[1].toInt()
    } catch (e: Exception) {
        0
    }
}

/**
 * The listener runs only for a non-null, non-empty receiver.
 */
fun String?.ifNotEmpty(listener: (String) -> Unit) {
    this?.let {
        if (it.isNotEmpty()) listener.invoke(it)
    }
}

// Delivers a single value to the observer, then stops observing.
fun <T> LiveData<T>.observeOnce(
    lifecycleOwner: LifecycleOwner,
    observer: Observer<T>
) {
    // If the owner is destroyed before any value arrives, LiveData removes the wrapper and the
    // observer is never called.
    this.observe(
        lifecycleOwner,
        object : Observer<T> {
            override fun onChanged(value: T) {
                observer.onChanged(value)
                // Removes the wrapper, since that is the instance that was registered.
                removeObserver(this)
            }
        }
    )
}

/**
 * Forward and backward paging both report the new page's month as a zero-based Calendar.MONTH
 * value, so January is 0.
 */
fun CalendarView.onPageChange(listener: (Int) -> Unit) {
    this.setOnForwardPageChangeListener(object : OnCalendarPageChangeListener { override fun onChange() = notifyPageChanged(listener, this@onPageChange) })
    this.setOnPreviousPageChangeListener(object : OnCalendarPageChangeListener { override fun onChange() = notifyPageChanged(listener, this@onPageChange) })
}

fun setOnPageChangeListener(calendarView: CalendarView, listener: (Int) -> Unit) = calendarView.onPageChange(listener)

/**
 * Reads currentPageDate after the page has changed, so the month is the one now shown.
 */
private fun notifyPageChanged(listener: (Int) -> Unit, view: CalendarView) {
    val calendar: Calendar = view.currentPageDate
    val newMonth = calendar.get(Calendar.MONTH)
    listener.invoke(newMonth)
}

/**
 * Null and 0 both become 1, e.g. 0 gives 1 and 5 gives 5; negative values pass through.
 */
fun valueOrOne(value: Int?): Int {
    return if ((value == null) || (value == 0)) {
        1
    } else value
}

/**
 * Disables every day from the page's date to the end of its month.
 */
fun CalendarView.disableAllDaysInPage() {
    val calendar = currentPageDate
    val displayedMonth = currentPageDate[Calendar.MONTH]
    val selectedMonthDays = mutableListOf<Calendar>()

    // The Calendar is advanced in place, so each day is copied into its own instance; adding the
    // shared one would leave every entry on the final date.
    do{
        val day = Calendar.getInstance()
        day.time = calendar.time
        selectedMonthDays.add(day)
        calendar.add(Calendar.DAY_OF_MONTH, 1)

    }while (calendar[Calendar.MONTH] == displayedMonth)

    setDisabledDays(selectedMonthDays)
    CalendarHelper.refreshDisabledDays(this)
}

/**
 * A day is disabled unless some BookingDay with the same day-of-month is available. Items are
 * matched by day number only, not by month. The selected date, matched on day, month and year, is
 * never disabled.
 */
fun CalendarView.disableUnavailableDays(items: List<BookingDay>, selected: Calendar?) {
    val calendar = currentPageDate
    val displayedMonth = currentPageDate[Calendar.MONTH]
    val selectedMonthDays = mutableListOf<Calendar>()

    do{
        val day = Calendar.getInstance()
        day.time = calendar.time
        val isSelectedDay = selected?.let {
            it.isSameField(calendar, Calendar.DAY_OF_MONTH) &&
            it.isSameField(calendar, Calendar.MONTH) &&
            it.isSameField(calendar, Calendar.YEAR)

        } ?: false
        if (!isSelectedDay) {
            // With an available item for day 5, the 5th stays enabled; if the day-5 item is
            // unavailable or missing, the 5th is disabled.
            if (items.filter { it.day == day.get(Calendar.DAY_OF_MONTH) && it.isAvailable }.isEmpty()) {
                selectedMonthDays.add(day)
            }
        }
        calendar.add(Calendar.DAY_OF_MONTH, 1)
    }while (calendar[Calendar.MONTH] == displayedMonth)

    setDisabledDays(selectedMonthDays)
    CalendarHelper.refreshDisabledDays(this)
}

fun Calendar.isSameField(other: Calendar, field: Int): Boolean {
    return this.get(field) == other.get(field)
}

/**
 * The helpers above for callers that name them through `DateUtils.`, with the receiver as the first
 * argument.
 */
object DateUtils {
    /**
     * Only format can be set; the input pattern stays at the extension's default.
     */
    fun reformatDate(text: String, format: String = "MMM dd, yyyy"): String = text.reformatDate(format)

    fun formatMillis(timeInMillis: Long, format: String): String = app.datetime.formatMillis(timeInMillis, format)

    fun formatDayAndTime(text: String, context: Context?): String = text.formatDayAndTime(context)

    /**
     * A null text becomes "", which comes back as "" whether or not a context is given.
     */
    fun formatDateLocalized(text: String?, context: Context?): String = text.orEmpty().formatDateLocalized(context)

    fun parseDate(text: String?): Date? = text?.parseDate()

    fun valueOrOne(value: Int?): Int = app.datetime.valueOrOne(value)

    fun <T> observeOnce(liveData: LiveData<T>, owner: LifecycleOwner, observer: Observer<T>) =
        liveData.observeOnce(owner, observer)

    /** Observes every value the LiveData delivers while the owner is active. */
    fun <T> observeLiveData(liveData: LiveData<T>, owner: LifecycleOwner, observer: Observer<T>) =
        liveData.observe(owner, observer)

    /**
     * Both formats use the default locale. originalSdf is built outside the try, so a null or
     * invalid originalFormat throws to the caller. Failures after that, such as unparseable text,
     * give "".
     */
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
