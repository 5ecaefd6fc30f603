package io.selvetec.app

import androidx.compose.runtime.MutableState
import io.selvetec.core.Session
import org.json.JSONObject

/**
 * Stop the relay. Asks the server to let go, then switches off the
 * phone's own half (see [Texts]) and syncs the link.
 */
internal suspend fun relayOff(
    activity: MainActivity,
    slot: String,
    session: Session,
    note: MutableState<String?>,
    texts: MutableState<Boolean>,
) {
    // On a null answer, return at once, leaving the phone's half on and the switch unchanged.
    api(activity, slot, session, note, "POST", "/relay/off", JSONObject())
        ?: return
    Texts.off(activity)
    texts.value = false
    Link.sync(activity)
}
