/*
 * Links this phone and unlocks the key vault, and each step runs only when its flag asks for it.
 * The phone step makes a key, registers it with the server, and keeps the returned id under
 * "$slot.phone" and in phone state. The vault step opens the fetched vault with the recovery code.
 * A failed server call ends the function, with its reason in note.
 */
package io.selvetec.app

import androidx.compose.runtime.MutableState
import io.selvetec.core.Keep
import io.selvetec.core.Session

internal suspend fun homeLinkPhone(
    activity: MainActivity, slot: String, session: Session, note: MutableState<String?>,
    recovery: String, keys: MutableState<Boolean>, phone: MutableState<String?>,
    current: String, code: String, needKeys: Boolean, needPhone: Boolean,
) {
    if (needPhone) {
        // Linking this phone: make its key, then send it to the server.
        val key = try { Phone.make(slot) } catch (e: Exception) {
            note.value = "Set up a fingerprint or face unlock on this phone first."
            return
        }
        val body = org.json.JSONObject().put("current", current).put("code", code)
            .put("name", android.os.Build.MODEL).put("key", key)
        // A null reply stops the function here, so the vault step is skipped too.
        val made = api(activity, slot, session, note, "POST", "/me/phone", body) ?: return
        Keep.put(activity, "$slot.phone", made.getString("id"))
        phone.value = made.getString("id")
        Link.sync(activity)
    }
    if (needKeys && recovery.isNotBlank()) {
        // Fetch the key vault and open it with the recovery code.
        val vault = api(activity, slot, session, note, "GET", "/keys/me") ?: return
        try {
            val out = io.selvetec.core.Core.ask(
                "ring.open", "vault" to vault.toString(), "code" to recovery,
            )
            Ring.put(activity, slot, out.getString("mk")) { keys.value = it }
        } catch (_: java.security.GeneralSecurityException) {
            note.value = "Set up a fingerprint or face unlock on this phone first."
        } catch (e: Exception) { note.value = e.message ?: "Selvetec did not answer. Check your connection." }
    }
}
