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
        api(activity, slot, session, note, "POST", "/me/phone/del", body, strong = true)
    }
    // Sign out off the main thread, then leave this slot.
    withContext(Dispatchers.IO) { session.signOut() }
    // Runs even if the unlink failed, because api's result is not checked.
    activity.gone(slot)
}
