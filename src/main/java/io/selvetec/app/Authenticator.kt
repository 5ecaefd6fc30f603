package io.selvetec.app

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The service the system binds to for this app's account authenticator.
 * Every bind returns the same lazily made instance.
 */
class Authenticator : Service() {
    /**
     * Lazy, so it is made on the first bind, once the service has a context.
     */
    private val none: NoneAuthenticator by lazy { NoneAuthenticator(this) }
    override fun onBind(intent: Intent?): IBinder = none.iBinder
}
