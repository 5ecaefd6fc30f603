package io.selvetec.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Tiny foreground service kept alive for the whole call, showing an ongoing notification
 * that leads back to the call screen.
 */
class Hold : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel that already exists changes nothing, so doing this on every start is
        // harmless.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("call", "FaceCall in progress", NotificationManager.IMPORTANCE_LOW))
        // Tapping the notification brings the call back into view.
        val open = PendingIntent.getActivity(this, 5, Intent(this, Face::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_IMMUTABLE)
        // Notification id 6 is reused on every start, so a later start replaces this notification
        // instead of adding a second one.
        val note = Notification.Builder(this, "call")
            .setSmallIcon(R.drawable.ic_link)
            .setContentTitle("FaceCall with ${intent?.getStringExtra(EXTRA_WHO).orEmpty()}")
            .setContentText("Tap to go back to the call")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // Declare the microphone service type where the platform supports it.
        try {
            if (Build.VERSION.SDK_INT >= 30) startForeground(6, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            else startForeground(6, note)
        } catch (e: Exception) {
            // If startForeground throws, the service cannot stay in the foreground, so it stops
            // rather than keep running without the notification.
            stopSelf()
        }
        // The service is not restarted after the process dies.
        return START_NOT_STICKY
    }

    companion object {
        private const val EXTRA_WHO = "who"

        /** Keep the call running. Returns silently when this may not start right now. */
        fun on(ctx: Context, who: String) {
            // startForegroundService can throw when the app may not start a foreground service at
            // this moment; the request is then dropped.
            try { ctx.startForegroundService(Intent(ctx, Hold::class.java).putExtra(EXTRA_WHO, who)) }
            catch (_: Exception) {}
        }

        fun off(ctx: Context) {
            ctx.stopService(Intent(ctx, Hold::class.java))
        }
    }
}
