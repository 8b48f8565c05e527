/*
 * Shows messages as rows with their text, a localized creation time and, for unread ones, a dot
 * and a white background. Tapping a row marks that message read in place, redraws the list and
 * then hands the message to the click callback.
 */
package app.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.datetime.formatDateLocalized
import app.ui.setVisible
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.MessageItem

class NotificationAdapter : RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {

    var messages: List<MessageItem> = emptyList()
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            // Replacing the list redraws every row; no per-item change is computed.
            field = value
            notifyDataSetChanged()
        }

    var onItemClickListener: (MessageItem) -> Unit = { }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.notification_item_view, parent, false)
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        val item = messages[position]
        val context = holder.itemView.context

        holder.itemView.findViewById<TextView>(R.id.tv_message_content).text = item.message
        // A missing creation date gives null, which leaves the time text empty.
        holder.itemView.findViewById<TextView>(R.id.tv_message_time).text = item.creationDate?.formatDateLocalized(context)

        val notificationDot = holder.itemView.findViewById<View>(R.id.new_ic)
        // Read state drives both the dot and the background, so both change together on the next
        // bind.
        notificationDot.setVisible(!item.isRead)

        if (item.isRead) {
            holder.itemView.setBackgroundResource(R.color.color_et_bg)
        } else {
            holder.itemView.setBackgroundResource(R.color.white)
        }

        holder.itemView.setOnClickListener { view -> onNotificationClicked(item, view) }
    }

    private fun onNotificationClicked(item: MessageItem, view: View) {
        // The flag is set on the shared model before the callback runs, so the callback already
        // sees the message as read.
        item.isRead = true
        notifyDataSetChanged()
        onItemClickListener(item)
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
