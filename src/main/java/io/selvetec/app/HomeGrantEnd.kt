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
    api(activity, slot, session, note, "POST", "/me/grants/end", body)
    // Reloads even if ending failed, since api's result is not checked.
    load(activity, slot, session, note, me, phone, vault)
}
