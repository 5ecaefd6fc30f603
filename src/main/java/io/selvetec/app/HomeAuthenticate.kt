package io.selvetec.app

import androidx.compose.runtime.MutableState
import io.selvetec.core.Session
import org.json.JSONObject

/**
 * Hand over the scanned badge, opened here with [mk]; any failure
 * is shown as a note.
 */
internal suspend fun homeAuthenticate(
    scan: JSONObject,
    mk: String,
    activity: MainActivity,
    slot: String,
    session: Session,
    note: MutableState<String?>,
    me: MutableState<JSONObject?>,
    good: MutableState<String>,
) {
    // Any exception from give, even one without a message, becomes a note instead of leaving this
    // coroutine.
    try {
        give(activity, slot, session, note, me, good, scan, mk)
    } catch (e: Exception) {
        note.value = e.message ?: "Selvetec did not answer. Check your connection."
    }
}
