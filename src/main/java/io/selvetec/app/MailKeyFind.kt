package io.selvetec.app

import androidx.compose.runtime.MutableState
import io.selvetec.core.Core
import io.selvetec.core.Session

/**
 * Start finding from Mail. The mail key is opened here with [mk],
 * and finding is turned on with its public half.
 */
internal suspend fun mailKeyFind(
    mk: String,
    activity: MainActivity,
    slot: String,
    session: Session,
    note: MutableState<String?>,
    finding: MutableState<Boolean>,
) {
    val me = api(activity, slot, session, note, "GET", "/keys/me") ?: return
    val mail = me.optJSONObject("mail")
    if (mail == null) {
        note.value = "Set up your mail key on your account page first."
        return
    }
    try {
        // getString throws if the mail entry lacks a field. That, like any failure below, ends as
        // a note.
        val pub = Core.ask(
            "mail.key",
            "mk" to mk,
            "secret" to mail.getString("secret"),
            "public" to mail.getString("public"),
        ).getString("public")
        // Only the public half is passed on; mk and the secret go no further.
        Find.on(activity, slot, pub)
        // Set only after Find.on returns.
        finding.value = true
        Link.sync(activity)
        // Ask for the place; once given, ask a second time with the flag set.
        activity.askPlace(false) { given ->
            if (given) activity.askPlace(true) { }
        }
        // Keep the phone awake if it would otherwise sleep.
        if (activity.sleeps()) activity.stayAwake()
    } catch (e: Exception) {
        note.value = e.message ?: "Selvetec did not answer. Check your connection."
    }
}
