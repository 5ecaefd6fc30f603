/*
 * Sends one approval answer (yes or no, the number and the signature) for the linked phone to the
 * server, then removes that request from the waiting list.
 */
package io.selvetec.app

import androidx.compose.runtime.MutableState
import io.selvetec.core.Session

internal suspend fun homeAnswerApproval(
    activity: MainActivity, slot: String, session: Session, note: MutableState<String?>,
    waiting: MutableState<List<org.json.JSONObject>>, phone: MutableState<String?>,
    ask: org.json.JSONObject, yes: Boolean, number: String, sig: String,
) {
    val body = org.json.JSONObject()
        .put("id", ask.getString("id")).put("phone", phone.value)
        .put("yes", yes).put("number", number).put("sig", sig)
    api(activity, slot, session, note, "POST", "/me/approvals/answer", body)
    // List minus removes only the first entry equal to ask and returns a new list, so the state
    // gets a new value.
    waiting.value = waiting.value - ask
}
