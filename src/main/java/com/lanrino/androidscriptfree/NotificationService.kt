/*
 * Started service that promotes itself to a foreground service, showing a notification whose
 * ticker, title and text come from the nTicker, nTitle and nText extras of the start intent;
 * tapping the notification opens AndroidScriptFree.
 */
package com.lanrino.androidscriptfree

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

class NotificationService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        val ticker = intent.getStringExtra("nTicker")
        val title = intent.getStringExtra("nTitle")
        val text = intent.getStringExtra("nText")

        val notificationIntent =
            Intent(this, AndroidScriptFree::class.java)
        // CLEAR_TOP with SINGLE_TOP brings a running AndroidScriptFree instance to the front
        // instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        )

        val notification: Notification =
            NotificationCompat.Builder(this, Constants.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setTicker(ticker)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_stat_gauge)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                .setContentIntent(pendingIntent)
                .build()

        // Notification ID cannot be 0.
        startForeground(1, notification)

        // If the system kills the service, it is not recreated until something starts it again.
        return Service.START_NOT_STICKY
    }
}
