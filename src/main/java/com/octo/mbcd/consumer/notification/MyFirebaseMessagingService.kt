/*
 * Turns Firebase Cloud Messaging events into app behaviour: a message carrying a notification
 * payload becomes a system notification that opens MainActivity, and a refreshed registration
 * token is sent to the backend. onMessageReceived hands the payload to showNotification, which on
 * Android O and later makes sure the channel exists before posting. onNewToken calls the API only
 * when ConsumerPreferences.getToken(true) holds a non-empty value, on a detached IO coroutine
 * whose errors are dropped.
 */
package com.octo.mbcd.consumer.notification

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import app.datetime.ConsumerPreferences
import app.datetime.IntentKeys
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.RecordFMCRequest
import com.octo.mbcd.consumer.ui.activity.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private fun showNotification(notification: RemoteMessage.Notification?) {
        val channelIdS = getString(R.string.default_notification_channel_id)
        val channelNameS = getString(R.string.notification_name)
        val channelDescriptionS = getString(R.string.default_notification_description)
        val channelId = channelIdS
        val channelName: CharSequence = channelNameS.toString()
        val channelDescription = channelDescriptionS
        // Truncating the millisecond clock to Int keeps its low 32 bits, so the id may be
        // negative; it only has to differ between posts so that each notification is shown on its
        // own rather than replacing the previous one.
        val notificationId = System.currentTimeMillis().toInt()
        val barImportance: Int = NotificationManager.IMPORTANCE_HIGH
        val title = notification?.title
        val message = notification?.body

        // Create an explicit intent for an Activity in your app
        val intent = Intent(applicationContext, MainActivity::class.java)
        // Sets a boolean extra under IntentKeys.showNotificationKey that the launched activity can
        // read.
        intent.putExtra(IntentKeys.showNotificationKey, true)
        // Android 12 (S) and later require every PendingIntent to declare its mutability, so
        // FLAG_IMMUTABLE is added there; FLAG_ONE_SHOT lets the intent be sent only once.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_ONE_SHOT
        }
        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, flag)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notificationBuilder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = notificationManager.getNotificationChannel(channelId)
            // The channel is created only when it is not yet registered, because the app cannot
            // change a channel's importance after creation.
            if (null == notificationChannel) {
                val channel = NotificationChannel(channelId, channelName, barImportance)
                channel.description = channelDescription
                channel.enableVibration(true)
                channel.lightColor = Color.GREEN
                notificationManager.createNotificationChannel(channel)
            }
            // On O and later the channel's IMPORTANCE_HIGH decides how the notification is shown,
            // and the builder priority is ignored, so PRIORITY_LOW has no effect here.
            notificationBuilder = NotificationCompat.Builder(this, channelId)
            notificationBuilder.setContentTitle(title)
                .setSmallIcon(R.mipmap.icon)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
        } else {
            // Below O there are no channels, so PRIORITY_MAX and the default sound decide how
            // prominently the notification appears.
            notificationBuilder = NotificationCompat.Builder(this)
            notificationBuilder.setContentTitle(title)
                .setSmallIcon(R.mipmap.icon)
                .setContentText(message)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
        }
        val notification1 = notificationBuilder.build()
        notificationManager.notify(notificationId, notification1)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val notification = message.notification
        // Data-only messages, which have no notification block, are ignored.
        if (null != notification) showNotification(notification)
    }

    @SuppressLint("CheckResult")
    override fun onNewToken(token: String) {
        Log.d(MyFirebaseMessagingService::class.simpleName, "refresh token")
        super.onNewToken(token)
        // The preferences are read again inside the coroutine, so a value cleared in between is
        // sent as whatever getToken(true) then returns.
        if(!ConsumerPreferences(this).getToken(true).isNullOrEmpty())
            // A terminal collect is needed because the flow is cold and the request only runs once
            // it is collected. The empty catch drops any failure, so a failed upload is not
            // retried here.
            CoroutineScope(Dispatchers.IO).launch {
                ApiRepository(ApiService.create())
                    .recordFbToken(RecordFMCRequest(token, ConsumerPreferences(this@MyFirebaseMessagingService).getToken(true)))
                    .catch { }
                    .collect { }
            }
    }


}
