/*
 * Shows the account's enrolled computers with lock, unlock and erase controls, plus a form for
 * changing the password. Computers fetches the device list once through load and draws one card
 * per device. A single pending choice in `asking` swaps that card's buttons for the Proof form.
 * Proof gathers the current password and a code and passes them on. send posts the change, adding
 * a signature when a ring key was supplied, then clears the choice and reloads the list.
 * NewPassword reuses Proof to post a new password.
 */
package io.selvetec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import io.selvetec.core.Core

import java.security.GeneralSecurityException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Enrolled computers, with controls to lock, unlock or erase them. An erase
 * is signed with the computer's keys, opened with this phone's ring key, so
 * it is only offered where the ring holds that key.
 */
@Composable
fun Computers(
    activity: MainActivity,
    slot: String,
    api: suspend (String, String, JSONObject?) -> JSONObject?,
    say: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Holds the objects from the last successful load. While it is empty the whole section, title
    // included, is skipped at the next line.
    val devices = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // At most one pending choice, pairing a device with the state it should move to: "lock",
    // "none" or "erase". Tapping another card's button replaces it.
    val asking = remember { mutableStateOf<Pair<JSONObject, String>?>(null) }
    // Runs load once when this composable enters composition. Later reloads happen only after send
    // succeeds.
    LaunchedEffect(Unit) { load(api, devices) }
    if (devices.value.isEmpty()) return
    Text("Your computers", style = MaterialTheme.typography.titleMedium)
    devices.value.forEach { device ->
        val state = device.optString("state", "none")
        // isNull is also true when the key is absent, so a device counts as erased only when
        // "erased" holds a non-null value.
        val erased = !device.isNull("erased")
        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(device.optString("name").ifEmpty { "A computer" },
                    style = MaterialTheme.typography.titleMedium)
                // Erased takes precedence over state. For example, erased with state "lock" shows
                // "Erased." When neither case applies, the model is shown, and an empty model
                // means no line at all.
                val line = when {
                    erased -> "Erased."
                    state == "lock" -> "Locked. It signs out and locks when it next goes online."
                    state == "erase" -> "Will be erased when it next goes online."
                    else -> device.optString("model")
                }
                if (line.isNotEmpty())
                    Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Matches by instance, so a pending choice belongs only to the exact object that
                // was tapped. After load replaces the list, that choice matches no card.
                val doing = asking.value?.takeIf { it.first === device }
                // The buttons are hidden while this card is confirming, and for good once it is
                // erased.
                if (doing == null && !erased) Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (state == "none") OutlinedButton(
                        onClick = { asking.value = device to "lock" },
                    ) { Text("Lock") }
                    // Any state other than "none" offers a return to "none". For state "erase"
                    // this button calls off the erase instead of unlocking.
                    if (state != "none") OutlinedButton(
                        onClick = { asking.value = device to "none" },
                    ) { Text(if (state == "erase") "Call off the erase" else "Unlock") }
                    // Erase is offered only when no erase is pending and Ring.has is true for this
                    // slot.
                    if (state != "erase" && Ring.has(activity, slot))
                        TextButton(onClick = { asking.value = device to "erase" }) {
                            Text("Erase")
                        }
                }
                if (doing != null) {
                    Text(when (doing.second) {
                        "erase" -> "Erasing can't be undone once it has happened."
                        "lock" -> "When it next goes online it signs out of Selvetec, forgets its keys and locks the screen. Its next start needs the disk recovery key. Nothing is erased."
                        else -> "It can then sign in again."
                    })
                    val go = when (doing.second) {
                        "erase" -> "Erase everything"
                        "lock" -> "Lock"
                        else -> "Confirm"
                    }
                    // The ring key is needed both for an erase and for any change to a pending
                    // erase. For example, state "erase" with choice "none" goes through Ring.get,
                    // while state "lock" with choice "none" sends with a null key.
                    Proof(go, danger = doing.second == "erase",
                        cancel = { asking.value = null }) { password, code ->
                        if (doing.second == "erase" || state == "erase") {
                            // Erasing, or changing a pending erase, needs the
                            // key held in this phone's ring.
                            try {
                                // The key arrives through the callback. A null key sends nothing
                                // and leaves the form open.
                                Ring.get(activity, slot, "Confirm",
                                    device.optString("name")) { mk ->
                                    if (mk != null) send(scope, say, api, asking, devices,
                                        device, doing.second, password, code, mk)
                                }
                            } catch (e: GeneralSecurityException) {
                                // Only GeneralSecurityException is caught here, and the form stays
                                // open.
                                say("The fingerprints on this phone changed. Set the phone up again first.")
                            }
                        } else send(scope, say, api, asking, devices, device,
                            doing.second, password, code, null)
                    }                }
            }
        }
    }
}

/** Change the password. Every other session is signed out. */
@Composable
fun NewPassword(
    api: suspend (String, String, JSONObject?) -> JSONObject?,
    say: (String) -> Unit,
    done: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The new password, kept across recompositions and sent as "secret".
    val secret = remember { mutableStateOf("") }
    Text("Change your password", style = MaterialTheme.typography.titleMedium)
    Text("Every computer and app signed in to your account is signed out, except this phone.",
        color = MaterialTheme.colorScheme.onSurfaceVariant)
    OutlinedTextField(
        value = secret.value,
        onValueChange = { secret.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("New password") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
    // Cancel closes the form through done, as success does.
    Proof("Change password", danger = false, cancel = done) { password, code ->
        scope.launch {
            // A null reply returns early, so the form stays open and done is not called.
            api("POST", "/me/password", JSONObject()
                .put("current", password).put("secret", secret.value)
                .put("code", code)) ?: return@launch
            // Clears any earlier message before closing.
            say("")
            done()
        }
    }
}

/** Asks for the current password and a six-digit code. */
@Composable
private fun Proof(go: String, danger: Boolean, cancel: () -> Unit,
                  done: (String, String) -> Unit) {
    // Remembered inside Proof, so both fields start empty each time the form is shown again.
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    OutlinedTextField(
        value = password.value,
        onValueChange = { password.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Current password") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
    OutlinedTextField(
        value = code.value,
        onValueChange = { code.value = it.filter(Char::isDigit).take(6) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Code") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Enabled once a password is typed. The code is not checked for length here.
        Button(
            onClick = { done(password.value, code.value) },
            enabled = password.value.isNotEmpty(),
            colors = if (danger) ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error)
            else ButtonDefaults.buttonColors(),
        ) { Text(go) }
        TextButton(onClick = cancel) { Text("Cancel") }
    }
}

/**
 * On a null reply or a missing "devices" array, the current list is left as it was.
 */
private suspend fun load(
    api: suspend (String, String, JSONObject?) -> JSONObject?,
    devices: MutableState<List<JSONObject>>,
) {
    val reply = api("GET", "/devices", null) ?: return
    val out = reply.optJSONArray("devices") ?: return
    // Copies the array by index. getJSONObject throws if an element is not an object.
    devices.value = (0 until out.length()).map { out.getJSONObject(it) }
}

/**
 * Launches in the caller's scope and returns the Job. mk is non-null only on the ring path.
 */
private fun send(
    scope: CoroutineScope,
    say: (String) -> Unit,
    api: suspend (String, String, JSONObject?) -> JSONObject?,
    asking: MutableState<Pair<JSONObject, String>?>,
    devices: MutableState<List<JSONObject>>,
    device: JSONObject, action: String, password: String, code: String,
    mk: String?,
) = scope.launch {
    val body = JSONObject()
        .put("id", device.getString("id"))
        .put("action", action)
        .put("password", password)
        .put("code", code)
    // With a key, the device's sealed keys are opened and the request is signed. Without one, the
    // body carries only id, action, password and code.
    if (mk != null) {
        // Open the computer's sealed keys, then sign the request with its
        // erase key.
        try {
            // The purpose string ties the sealed box to this device's id. The opened "text" is
            // parsed as JSON, and its "erase" entry is used below.
            val keys = JSONObject(Core.ask(
                "box.open", "mk" to mk, "sealed" to device.getString("keys"),
                "purpose" to "device-keys:${device.getString("id")}",
            ).getString("text"))
            // Unix seconds. The same value goes into the body and into the signed input, so both
            // agree.
            val at = System.currentTimeMillis() / 1000
            // The signature covers id, time and the action word, so a "none" that calls off an
            // erase is signed too.
            body.put("at", at).put("mac", Core.ask(
                "erase.mac", "key" to keys.getString("erase"),
                "id" to device.getString("id"), "at" to at, "word" to action,
            ).getString("mac"))
        } catch (e: Exception) {
            // Any failure while opening or signing ends here and nothing is posted.
            say("This computer's keys could not be opened on this phone, so it cannot be erased from here. Use your account page.")
            return@launch
        }
    }
    // A null reply leaves `asking` set, so the form stays open for another try.
    api("POST", "/devices/lock", body) ?: return@launch
    asking.value = null
    say("")
    // Reloads so the card shows the state the server now reports.
    load(api, devices)
}
