/*
 * Shows bookings in a RecyclerView, one appointment_list_item row per booking. setBookings
 * replaces the whole list and rebinds every row. onBindViewHolder parses each booking's
 * appointment string into a Calendar to fill the day and month fields. It also attaches a click
 * listener that hands the booking back through onItemClick.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.attrs.ResourceIds
import app.datetime.formatDayAndTime
import app.datetime.parseDate
import app.ui.setVisible
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.Booking
import com.octo.mbcd.consumer.ui.view.NoPaddingTextView
import java.util.Calendar
import java.util.Locale

class AppointmentAdapter(private var bookings: List<Booking> = ArrayList()) :
    RecyclerView.Adapter<AppointmentAdapter.ViewHolder>() {

    /**
     * Click callback that does nothing by default; callers replace it to receive the tapped
     * booking.
     */
    var onItemClick: (Booking) -> Unit = { _ -> }

    fun getBookings(): List<Booking> = bookings

    fun setBookings(value: List<Booking>) {
        bookings = value
        // Full rebind, since the new list may differ from the old one in any way.
        notifyDataSetChanged()
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {

    }

    private fun notifyItemClicked(index: Int, view: View) {
        // Reads the booking at click time, so the index must still be in range of the current
        // list; the view argument is not used.
        onItemClick.invoke(bookings[index])
    }

    override fun onCreateViewHolder(parent: ViewGroup, p1: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.appointment_list_item, parent, false))
    }

    override fun getItemCount(): Int {
        return bookings.size
    }

    /**
     * A booking with no appointment or an unparsable one is shown with blank date and time fields.
     */
    override fun onBindViewHolder(holder: ViewHolder, p1: Int) {
        val booking = bookings[p1]
        val appointmentDate = booking.appointment?.parseDate()
        // If the date is missing or unparsable, the calendar keeps the current time, but every
        // field below checks appointmentDate and stays blank, so that time is never shown.
        val calendar = Calendar.getInstance()
        if (appointmentDate != null) {
            calendar.time = appointmentDate
        }
        with(holder.itemView) {
            // The day is zero-padded to two digits, so the 7th shows as 07.
            findViewById<View>(ResourceIds.calendar_layout).findViewById<NoPaddingTextView>(ResourceIds.day_tv).text =
                if (appointmentDate == null) "" else "%02d".format(calendar.get(Calendar.DAY_OF_MONTH))
            findViewById<View>(ResourceIds.calendar_layout).findViewById<NoPaddingTextView>(ResourceIds.month_tv).text =
                if (appointmentDate == null) "" else calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
            findViewById<View>(ResourceIds.calendar_layout).findViewById<TextView>(ResourceIds.booking_type_tv).text =
                booking.bookingType
            // The pending marker is visible only for a bookingStatus below 3: a status of 2 shows
            // it and 3 hides it.
            findViewById<View>(ResourceIds.calendar_layout).findViewById<TextView>(ResourceIds.pending_new_tv)
                .setVisible(booking.bookingStatus < 3)
            findViewById<View>(ResourceIds.calendar_layout).findViewById<TextView>(ResourceIds.appointment_time_tv).text =
                if (appointmentDate == null) "" else booking.appointment?.formatDayAndTime(holder.itemView.context)
        }
        // The listener captures the position from this bind, so it reports the row's position as
        // of its last bind.
        holder.itemView.setOnClickListener { notifyItemClicked(p1, it) }
    }
}
