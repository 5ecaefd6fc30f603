package io.selvetec.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import io.selvetec.core.Accounts
import java.security.GeneralSecurityException

/**
 * Headless screen that hands the root key of an account to an app signed with the same
 * certificate, after the user confirms.
 *
 *  extra "email" → result extra "mk" = the root key, or nothing if the user cancels.
 *  Result code NOT_HERE when the mailbox has no keys here, RESULT_CANCELED for unknown callers.
 */
class KeysActivity : Activity() {

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        val caller = callingPackage // null unless started via startActivityForResult
        if (caller == null || packageManager.checkSignatures(packageName, caller) != PackageManager.SIGNATURE_MATCH) {
            end(RESULT_CANCELED); return // only apps signed like this one are served
        }
        // Both sides are lowercased so the match ignores case; a missing extra matches no account.
        val email = intent.getStringExtra("email")?.lowercase()
        val slot = Accounts.list(this).firstOrNull { it.email.lowercase() == email }?.slot
        // The ring was never opened here: there is nothing to hand out.
        if (slot == null || !Ring.has(this, slot)) end(NOT_HERE)
        else try {
            val who = packageManager.getApplicationLabel(packageManager.getApplicationInfo(caller, 0)) // label comes from the OS
            Ring.get(this, slot, "Give $who your keys",
                "$who gets the keys of $email.") { k ->
                if (k != null) setResult(RESULT_OK, Intent().putExtra("mk", k))
                // Finishes whether or not a key came back; with no result set, the caller gets
                // RESULT_CANCELED.
                finish()
            }
        } catch (_: GeneralSecurityException) { end(NOT_HERE) }
        catch (_: PackageManager.NameNotFoundException) { end(RESULT_CANCELED) }
    }

    private fun end(code: Int) { setResult(code); finish() }

    companion object {
        /**
         * This value equals RESULT_FIRST_USER, so it stays apart from RESULT_OK and
         * RESULT_CANCELED.
         */
        const val NOT_HERE = 1
    }
}
