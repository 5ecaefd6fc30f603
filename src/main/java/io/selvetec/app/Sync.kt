package io.selvetec.app

import android.accounts.Account
import android.app.Service
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Intent
import android.content.SyncResult
import android.os.Bundle
import android.os.IBinder
import java.io.IOException
import org.json.JSONException

// Sync — Dienst für den Account/SyncAdapter-Mechanismus von Android.
class Sync : Service() {
    /**
     * Lazy, so applicationContext is available once the service exists.
     */
    private val adapter by lazy { object : AbstractThreadedSyncAdapter(applicationContext, true) {
        override fun onPerformSync(a: Account, x: Bundle, auth: String, p: ContentProviderClient, r: SyncResult) {
            // Only these failures are counted in the sync stats; any other exception propagates.
            try { People.sync(context, a) } catch (_: IOException) { r.stats.numIoExceptions++ }
                catch (_: JSONException) { r.stats.numParseExceptions++ }
                catch (_: SecurityException) { r.stats.numAuthExceptions++ }
        }
    } }
    override fun onBind(i: Intent?): IBinder = adapter.syncAdapterBinder
}
