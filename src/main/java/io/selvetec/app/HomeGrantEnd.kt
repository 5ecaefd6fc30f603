package io.selvetec.app

import androidx.compose.runtime.MutableState
import io.selvetec.core.Session

internal suspend fun homeGrantEnd(
    activity: MainActivity, slot: String, session: Session, note: MutableState<String?>,
    me: MutableState<org.json.JSONObject?>, phone: MutableState<String?>, vault: MutableState<Boolean>,
    grant: org.json.JSONObject,
) {
    // The endpoint takes a list of ids; this sends only the one grant.
    val body = org.json.JSONObject().put("ids", org.json.JSONArray().put(grant.getString("id")))
    // Reloads only after the end is taken, so that the reload's success does not clear the reason it failed.
    api(activity, slot, session, note, "POST", "/me/grants/end", body) ?: return
    load(activity, slot, session, note, me, phone, vault)
}
