package io.selvetec.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * A repeating alarm that keeps the link going while it is wanted. It is set
 * with setAndAllowWhileIdle, so it also fires while the phone is idle.
 */
class Beat : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        if (!Link.wanted(ctx)) return
        // Set the next alarm before beating, so a failure below cannot end the chain. A
        // RuntimeException from ensure is dropped; the next beat tries again.
        next(ctx)
        // Beat the live link, or start one if there is none.
        Link.live?.beat() ?: try { Link.ensure(ctx) } catch (_: RuntimeException) {}
    }

    companion object {
        fun next(ctx: Context) {
            // The same request code and intent each time, so each call replaces the pending alarm
            // instead of adding one.
            val i = PendingIntent.getBroadcast(ctx, 0,
                Intent(ctx, Beat::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // The next beat, nine minutes from now.
            ctx.getSystemService(AlarmManager::class.java)
                .setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 9 * 60_000L, i)
        }
    }
}
