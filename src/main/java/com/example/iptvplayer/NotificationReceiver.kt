/*
 * Shows a high-priority watch-reservation notification when a scheduled broadcast arrives, and
 * tapping it opens MainActivity to play the reserved channel. The broadcast extras carry the
 * channel name, programme title, channel URL and reservation ID. Name and title fall back to fixed
 * text, while a missing URL drops the broadcast without notifying. The notification channel is
 * created on each delivery before posting.
 */
package com.example.iptvplayer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.UUID

class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val channelName = intent.getStringExtra("channel_name") ?: "알 수 없는 채널"
        val programTitle = intent.getStringExtra("programme_title") ?: "알 수 없는 프로그램"
        val channelUrl = intent.getStringExtra("channel_url")
        // Without a reservation ID a random one is used, so such notifications never replace an
        // earlier one.
        val reservationId = intent.getStringExtra("reservation_id") ?: UUID.randomUUID().toString()

        if (channelUrl == null) {
            Log.e("NotificationReceiver", "Channel URL is missing.")
            return
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "watch_reservation_channel"
        val channel = NotificationChannel(
            channelId,
            "시청 예약 알림",
            NotificationManager.IMPORTANCE_HIGH
        )
        // Creating a channel that already exists leaves it as it is, so calling this on every
        // broadcast is harmless and guarantees the channel exists before notify.
        notificationManager.createNotificationChannel(channel)

        val playerIntent = Intent(context, MainActivity::class.java).apply {
            action = PLAY_CHANNEL_ACTION
            putExtra("channel_url", channelUrl)
            putExtra("channel_name", channelName)
            // These flags start MainActivity in a fresh task, clearing whatever task was there
            // before.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        
        val pendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            playerIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("📺 시청 예약 알림")
            .setContentText("'$channelName'에서 곧 '$programTitle'이(가) 시작됩니다.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // The ID comes from the reservation ID's hash, so a second broadcast for the same
        // reservation replaces its notification instead of adding another.
        notificationManager.notify(reservationId.hashCode(), notification)
    }
}
