package io.selvetec.app

import androidx.compose.runtime.MutableState
import io.selvetec.core.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun homePhoneDelete(
    activity: MainActivity, slot: String, phone: MutableState<String?>,
    session: Session, note: MutableState<String?>,
) {
    // Unlink this phone first, if one is linked.
    val phoneId = phone.value
    // With no linked phone, no unlink request is made and only sign-out follows.
    if (phoneId != null) {
        val body = org.json.JSONObject().put("id", phoneId)
        // Not unlinked (not confirmed, or refused): the account stays, with the reason in note.
        api(activity, slot, session, note, "POST", "/me/phone/del", body, strong = true) ?: return
    }
    // Sign out off the main thread, then leave this slot.
    withContext(Dispatchers.IO) { session.signOut() }
    activity.gone(slot)
}
