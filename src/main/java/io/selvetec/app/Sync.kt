/*
 * Hosts a sync adapter so that Android can run account sync in this app. onBind gives the system
 * the adapter's binder. Each sync calls People.sync for the account and counts I/O, JSON and
 * security failures in the SyncResult stats.
 */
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

// Sync: the service behind Android's account and sync adapter mechanism.
class Sync : Service() {
    /**
     * Built on first bind with the application context; true asks the system to auto-initialize.
     */
    private val adapter by lazy { object : AbstractThreadedSyncAdapter(applicationContext, true) {
        override fun onPerformSync(account: Account, extras: Bundle, authority: String, provider: ContentProviderClient, result: SyncResult) {
            // Exceptions other than these three propagate out of onPerformSync.
            try { People.sync(context, account) } catch (_: IOException) { result.stats.numIoExceptions++ }
                catch (_: JSONException) { result.stats.numParseExceptions++ }
                catch (_: SecurityException) { result.stats.numAuthExceptions++ }
        }
    } }
    override fun onBind(i: Intent?): IBinder = adapter.syncAdapterBinder
}
