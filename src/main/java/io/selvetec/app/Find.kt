package io.selvetec.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.BatteryManager
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.selvetec.core.Core
import io.selvetec.core.Keep

/**
 * Find my phone: ring it, and tell whoever asked where it is, sealed to
 * their public key.
 */
object Find {
    /**
     * Only touched inside posts to main, so always on the main thread.
     */
    private var player: MediaPlayer? = null
    /** The alarm volume before ringing turned it up, put back when the ringing stops; -1 when none. */
    private var volume = -1
    private val main = Handler(Looper.getMainLooper())

    // ── the subscription ───────────────
    /** The mailbox the phone is answering on, or null when asking is off. */
    fun slot(ctx: Context): String? = Keep.get(ctx, "find.slot")

    /** They asked: here is the mailbox and what to seal to. */
    fun on(ctx: Context, slot: String, public: String) {
        // The key is stored before the slot and off clears the slot first, so a saved slot is
        // never left without its key.
        Keep.put(ctx, "find.public", public)
        Keep.put(ctx, "find.slot", slot)
    }

    /** Forget the mailbox and the key to seal to. */
    fun off(ctx: Context) {
        Keep.put(ctx, "find.slot", null)
        Keep.put(ctx, "find.public", null)
    }

    // ── ringing ────────────────────────
    /** Ring at full volume until stopped, for at most two minutes. */
    fun ring(ctx: Context): Boolean {
        // The result says only whether the block was queued, not whether any sound played.
        return main.post {
            // Ends any earlier ringing, along with its pending auto-stop, before starting again.
            stopNow(ctx)
            // The alarm sound, on the alarm stream turned up to full.
            try {
                // If the sound fails, the notification is still shown.
                val a = ctx.getSystemService(AudioManager::class.java)
                volume = a.getStreamVolume(AudioManager.STREAM_ALARM)
                a.setStreamVolume(AudioManager.STREAM_ALARM,
                    a.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                MediaPlayer().also { player = it }.apply {
                    setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM).build())
                    setDataSource(ctx, uri)
                    isLooping = true
                    prepare()
                    start()
                }
            } catch (e: Exception) { player?.release(); player = null }

            val n = ctx.getSystemService(NotificationManager::class.java)
            n.createNotificationChannel(NotificationChannel(CHANNEL, "Find my phone",
                NotificationManager.IMPORTANCE_HIGH))
            // Tapping the notification stops the sound through FindStop.
            val stop = PendingIntent.getBroadcast(ctx, 0,
                Intent(ctx, FindStop::class.java),
                PendingIntent.FLAG_IMMUTABLE)
            // Id 3 is the one stopNow cancels.
            n.notify(3, Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_link)
                .setContentTitle("Here I am")
                .setContentText("You asked on your account page to find this phone. Tap to stop the sound.")
                .setContentIntent(stop)
                .setAutoCancel(true)
                .build())
            // Stop by itself after two minutes.
            main.postAtTime({ stopNow(ctx) }, this, SystemClock.uptimeMillis() + RING_MS)
        }
    }

    /** Stop the ringing. */
    fun stop(ctx: Context): Boolean = main.post { stopNow(ctx) }

    private fun stopNow(ctx: Context) {
        // Clears only the pending auto-stop, the one posted with Find as its token.
        main.removeCallbacksAndMessages(this)
        try { player?.stop(); player?.release() } catch (e: Exception) {}
        player = null
        if (volume >= 0) ctx.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, volume, 0)
        volume = -1
        ctx.getSystemService(NotificationManager::class.java).cancel(3)
    }

    // ── locating ─────────────────────────────────
    /** Whether the app may use fine location, also in the background. */
    fun located(ctx: Context): Boolean =
        listOf(android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            .all { ctx.checkSelfPermission(it) == android.content.pm.PackageManager.PERMISSION_GRANTED }

    /**
     * Work out where the phone is and hand [done] the answer sealed to
     * whoever asked, or null.
     */
    @Throws(org.json.JSONException::class)
    fun locate(ctx: Context, done: (String?) -> Unit) {
        // The battery level goes with every answer, errors too.
        val left = ctx.getSystemService(BatteryManager::class.java)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // The error still goes out sealed, with the battery level.
        if (!located(ctx)) {
            say(ctx, done, left,
                org.json.JSONObject().put("error",
                    "The phone may not use its location with the app closed. In the Veloria app on the phone, allow location “all the time”."))
            return
        }
        try {
            val locations = ctx.getSystemService(android.location.LocationManager::class.java)
            // The first provider in this order that exists and is enabled.
            val provider = listOf(
                android.location.LocationManager.FUSED_PROVIDER,
                android.location.LocationManager.GPS_PROVIDER,
                android.location.LocationManager.NETWORK_PROVIDER,
            ).firstOrNull { it in locations.allProviders && locations.isProviderEnabled(it) }
            if (provider == null) {
                say(ctx, done, left, org.json.JSONObject().put("error", "Location is turned off on the phone."))
                return
            }
            // Below 30 there is no way to ask for a current fix, only the
            // last known one.
            if (android.os.Build.VERSION.SDK_INT < 30) {
                place(ctx, done, left, locations.getLastKnownLocation(provider)); return
            }
            // Only the first of the fix and the timeout answers.
            val cancel = CancellationSignal()
            // The fix arrives on mainExecutor and the fallback runs on main, both on the main
            // thread, so the flag needs no lock.
            var answered = false
            val fallback = Runnable {
                if (!answered) {
                    answered = true; cancel.cancel()
                    place(ctx, done, left, locations.getLastKnownLocation(provider))
                }
            }
            // After forty seconds, answer with the last known location.
            main.postDelayed(fallback, 40_000)
            // fix is null when no current location could be had.
            locations.getCurrentLocation(provider, cancel, ctx.mainExecutor) { fix ->
                if (answered) return@getCurrentLocation
                answered = true
                // With no fix, fall back to the last known location.
                place(ctx, done, left, fix ?: locations.getLastKnownLocation(provider))
            }
        } catch (e: SecurityException) {
            say(ctx, done, left, org.json.JSONObject().put("error", "The phone may not use its location."))
        }
    }

    /**
     * within is the accuracy in metres, cut to a whole number (12.7 becomes 12); fixed is the
     * fix's time in milliseconds.
     */
    private fun place(ctx: Context, done: (String?) -> Unit, left: Int, at: android.location.Location?) {
        if (at == null) {
            say(ctx, done, left,
                org.json.JSONObject().put("error", "The phone could not work out where it is. Try again in a minute."))
            return
        }
        say(ctx, done, left, org.json.JSONObject()
            .put("lat", at.latitude).put("lon", at.longitude)
            .put("within", at.accuracy.toInt()).put("fixed", at.time))
    }

    // ── sealing ───────────────────────────────────
    /**
     * Add the version, battery level and time to [what], seal it to the
     * asker's public key and hand it to [done]; null when there is no key or
     * sealing fails.
     */
    private fun say(ctx: Context, done: (String?) -> Unit, left: Int, what: org.json.JSONObject) {
        // With no key nothing can be sealed, so done gets null even for errors.
        val to = Keep.get(ctx, "find.public")
        if (to == null) { done(null); return }
        try {
            // The fields are added to what itself. A missing "sealed" field throws and so also
            // ends in null.
            val reply = Core.ask("pgp.seal", "public" to to,
                "text" to what.put("v", 1).put("battery", left)
                    .put("at", System.currentTimeMillis()).toString())
            done(reply.getString("sealed"))
        } catch (e: Exception) {
            done(null)
        }
    }
}

private const val CHANNEL = "find"
/**
 * How long ring plays before stopNow is called.
 */
private const val RING_MS = 120_000L      // two minutes
