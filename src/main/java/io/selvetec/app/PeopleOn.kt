package io.selvetec.app

import androidx.compose.runtime.MutableState
import io.selvetec.core.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turn People on. If the session does not carry the right to the
 * contacts, the user is asked to sign in again instead.
 */
internal suspend fun peopleOn(
    activity: MainActivity,
    email: String,
    session: Session,
    note: MutableState<String?>,
    people: MutableState<Boolean>,
) {
    // People.allowed runs on the IO dispatcher, off the main thread. Without the right, People
    // stays off and the switch false.
    if (!withContext(Dispatchers.IO) { People.allowed(session) }) {
        note.value =
            "Sign in once more, so Selvetec may keep your contacts in step. Then turn this on again."
        activity.signIn(false)
        return
    }
    People.turnOn(activity, email)
    people.value = true
}
