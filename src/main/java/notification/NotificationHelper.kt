package notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.octo.mbcd.consumer.R

/**
 * Builds the notifications of the background services: the ongoing one that keeps activity
 * detection in the foreground, and the alerts about a missing service or permission. The channels
 * are created with the helper; "99" also carries the Bluetooth alert of the connection service.
 */
class NotificationHelper(context: Context) {

    /**
     * Channels exist only from Android O. Below it NotificationCompat ignores the channel id.
     * Creating an existing channel again does not reset the user's settings for it.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(foregroundChannelId, context.getString(R.string.detection_channel_name), NotificationManager.IMPORTANCE_LOW)
            )
            manager.createNotificationChannel(
                NotificationChannel(alertChannelId, context.getString(R.string.alert_channel_name), NotificationManager.IMPORTANCE_HIGH)
            )
        }
    }

    /**
     * Ongoing, so the user cannot swipe it away while detection runs. The low priority matters
     * below O, where channels do not exist.
     */
    fun buildForegroundNotification(context: Context, title: String, pendingIntent: PendingIntent): Notification {
        return NotificationCompat.Builder(context, foregroundChannelId)
            .setContentTitle(title)
            .setSmallIcon(R.drawable.icon_notification)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Big text shows the whole message instead of one cut line. Sound and high priority apply
     * below O; from O the channel's importance decides.
     */
    fun buildNotification(context: Context, title: String, message: String, pendingIntent: PendingIntent): Notification {
        return NotificationCompat.Builder(context, alertChannelId)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.drawable.icon_notification)
            .setContentIntent(pendingIntent)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
    }

    companion object {
        /** Id of the ongoing detection notification; 1992-1995 are the alerts. */
        const val foregroundId = 1991
        /**
         * Changing a channel id makes a new channel, and the old one stays in the system settings.
         */
        private const val foregroundChannelId = "98"
        private const val alertChannelId = "99"
    }
}
