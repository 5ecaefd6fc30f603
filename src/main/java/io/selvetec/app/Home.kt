/*
 * Draws the signed-in screen for one account slot and holds the suspend helpers that screen
 * launches. Home keeps its state in remembered values and fills them through load and api. A page
 * string picks a sub-page, and the function returns early while one is shown; otherwise it stacks
 * sign-in asks, phone set-up, calls, feature toggles and links. api is the one road to the account
 * server: it can first get a phone signature over the body, then runs the request on the IO
 * dispatcher and reports every failure through the shared note that Home shows at the top. give
 * seals the key through Core before posting it.
 */
package io.selvetec.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import io.selvetec.core.Core
import io.selvetec.core.Keep
import io.selvetec.core.Session
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The account server that Home, api and Link talk to. */
internal const val ACCOUNT = "https://account.vendor.example"

/**
 * The signed-in screen for one account: its sign-in asks, setting up this phone, handing keys to a
 * new computer, the phone's own features, and the account's other pages.
 */
@Composable
fun Home(activity: MainActivity, slot: String, link: String?, done: () -> Unit) = with(ComposableSingletonsMainActivity) {
    // remember fetches the session once while Home stays composed; like every remembered value
    // below, it starts fresh when Home leaves the composition.
    val session = remember { activity.session(slot) }
    val scope = rememberCoroutineScope()
    // Worked out again on each recomposition, and empty when no stored account has this slot.
    val email = activity.accounts.firstOrNull { it.slot == slot }?.email.orEmpty()
    val note = remember { mutableStateOf<String?>(null) }
    val me = remember { mutableStateOf<JSONObject?>(null) }
    val phone = remember { mutableStateOf<String?>(null) }
    val vault = remember { mutableStateOf(false) }
    // Starts from whether Ring holds keys for this slot. Later it is set by set-up and cleared by
    // the remove button.
    val keys = remember { mutableStateOf(Ring.has(activity, slot)) }
    val waiting = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val good = remember { mutableStateOf("") }
    // Each feature starts on only when its stored owner is this slot, or for contacts this email
    // in any case, so with several accounts at most one shows a feature on.
    val finding = remember { mutableStateOf(Find.slot(activity) == slot) }
    val people = remember { mutableStateOf(People.on(activity).equals(email, ignoreCase = true)) }
    val texts = remember { mutableStateOf(Texts.slot(activity) == slot) }
    val calls = remember { mutableStateOf(Keep.get(activity, "calls.slot") == slot) }
    // home | devices | password | apps
    val page = remember { mutableStateOf("home") }
    // Binds api to this slot's session and note, so Computers and NewPassword report errors on the
    // same line as the rest of the screen.
    val call: suspend (String, String, JSONObject?) -> JSONObject? =
        { method, path, body -> api(activity, slot, session, note, method, path, body) }
    // An empty message clears the note instead of showing a blank error.
    val say: (String) -> Unit = { note.value = it.ifEmpty { null } }

    // Read again when a sign-in ask's notification is tapped.
    LaunchedEffect(activity.asked) {
        // Keyed on activity.asked, this runs on first composition and again each time that value
        // changes. If the approvals fetch fails, the old waiting list stays shown.
        load(activity, slot, session, note, me, phone, vault)
        val asks = api(activity, slot, session, note, "GET", "/me/approvals")?.optJSONArray("approvals")
        // The whole list is replaced, so an ask the server no longer returns disappears.
        if (asks != null) waiting.value = (0 until asks.length()).map { asks.getJSONObject(it) }
    }
    // A pairing link waits here until this phone holds the keys to hand over.
    LaunchedEffect(link, keys.value) {
        // It leaves without calling done while keys are missing. Because keys.value is a key of
        // this effect, it runs again once set-up stores keys, and the link is handled then.
        if (link == null || !link.startsWith("$ACCOUNT/app/pair") || !keys.value) return@LaunchedEffect
        val uri = Uri.parse(link)
        // Every query parameter is copied as a string, and homeAuthenticate receives the result;
        // name only feeds the prompt, falling back to "the computer".
        val scan = JSONObject().apply { for (name in uri.queryParameterNames) put(name, uri.getQueryParameter(name)) }
        Ring.get(activity, slot, "Authenticate", "Open your account on ${scan.optString("name", "the computer")}") { mk ->
            if (mk != null) scope.launch { homeAuthenticate(scan, mk, activity, slot, session, note, me, good) }
        }
        // done is called whatever mk turns out to be, so a refused key does not leave the link
        // waiting.
        done()
    }

    // Shown above both the sub-pages and the main screen.
    note.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (page.value != "home") {
        TextButton(onClick = { page.value = "home" }, content = backLabel)
        // Only the back button and the chosen page are drawn, because return@with below skips the
        // rest.
        when (page.value) {
            "devices" -> {
                // Runs each time the devices page enters composition, so the grant list is read
                // fresh on every visit.
                LaunchedEffect(Unit) { load(activity, slot, session, note, me, phone, vault) }
                Computers(activity, slot, call, say)
                Text("Signed in", style = MaterialTheme.typography.titleMedium)
                me.value?.optJSONArray("grants")?.let { grants ->
                    for (i in 0 until grants.length()) {
                        // The End button hands homeGrantEnd the whole grant object, not just its
                        // name.
                        val grant = grants.getJSONObject(i)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(grant.optString("name"), Modifier.weight(1f))
                            OutlinedButton(onClick = {
                                scope.launch { homeGrantEnd(activity, slot, session, note, me, phone, vault, grant) }
                            }, content = endLabel)
                        }
                    }
                }
            }
            "password" -> NewPassword(call, say) { page.value = "home" }
            "apps" -> AppsList(activity)
        }
        // Leaving here takes the main screen's conditional remembers out of composition, such as
        // the set-up fields and the address, so they come back empty.
        return@with
    }

    Text(email, style = MaterialTheme.typography.headlineSmall)
    // One button per other stored account; the current slot is left out.
    for (other in activity.accounts.filter { it.slot != slot })
        TextButton(onClick = { activity.open(other.slot) }) { Text(other.email) }
    OutlinedButton(onClick = { activity.signIn(true) }, content = addAccountLabel)
    // Offered only while this slot's session reports it is signed out.
    if (!session.signedIn()) Button(onClick = { activity.signIn(false) }, content = signInLabel)

    // Keying by id keeps each typed number with its own ask when the list shrinks or changes
    // order.
    for (ask in waiting.value) key(ask.getString("id")) {
        // remember(ask) resets the number when a reload brings a new object with the same id.
        val number = remember(ask) { mutableStateOf("") }
        // For example, name "Laptop" and where "Paris" give "Laptop asks to sign in from Paris.";
        // an empty where drops the " from" part.
        Text("${ask.optString("name", "A computer")} asks to sign in${ask.optString("where").let { if (it.isEmpty()) "" else " from $it" }}.",
            style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(number.value, { number.value = it }, Modifier.fillMaxWidth(),
            label = digitsLabel, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (yes in listOf(true, false)) {
                val answer: () -> Unit = {
                    // The server checks the signature over exactly this text.
                    val said = "approval:${ask.getString("id")}:${if (yes) "yes" else "no"}:${number.value}"
                    try {
                        // For id "a1", Approve and number "42", the signed text is
                        // "approval:a1:yes:42". A thrown exception means the phone cannot sign
                        // yet. A null sig sends nothing.
                        Phone.sign(activity, slot, if (yes) "Approve the sign-in" else "Refuse the sign-in",
                            ask.optString("name"), said) { sig ->
                            if (sig != null) HomeSignedAnswer(scope, ask, yes, number.value, phone, activity,
                                slot, session, note, waiting)(sig)
                        }
                    } catch (e: Exception) { note.value = "Set up this phone first." }
                }
                // Both buttons share the same lambda shape and differ only in the captured yes.
                if (yes) Button(onClick = answer, content = approveLabel)
                else OutlinedButton(onClick = answer, content = notMeLabel)
            }
        }
    }

    // Scanning leads to handing over keys, so it is offered only while this phone holds them.
    if (keys.value) Button(onClick = { activity.scan() }, Modifier.fillMaxWidth(), content = authenticateLabel)
    if (good.value.isNotEmpty()) Text(good.value)

    // The set-up form shows when the phone is not linked, or when the account keeps a vault and
    // this phone lacks its keys.
    if (phone.value == null || (!keys.value && vault.value)) {
        val current = remember { mutableStateOf("") }
        val code = remember { mutableStateOf("") }
        val recovery = remember { mutableStateOf("") }
        OutlinedTextField(current.value, { current.value = it }, Modifier.fillMaxWidth(), label = passwordLabel,
            visualTransformation = PasswordVisualTransformation(), singleLine = true)
        OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(), label = codeLabel, singleLine = true)
        // The recovery key is asked for only when the account keeps a vault.
        if (vault.value) OutlinedTextField(recovery.value, { recovery.value = it }, Modifier.fillMaxWidth(),
            label = recoveryKeyLabel, singleLine = true)
        Button(onClick = {
            scope.launch {
                // needKeys and needPhone are read at click time, so homeLinkPhone does only the
                // part still missing.
                homeLinkPhone(activity, slot, session, note, recovery.value, keys, phone, current.value, code.value,
                    needKeys = !keys.value, needPhone = phone.value == null)
            }
        }, content = setUpLabel)
    }
    // Clearing keys hides Authenticate and disables the find toggle. With a vault, it also brings
    // the set-up form back.
    if (keys.value) OutlinedButton(onClick = { Ring.forget(activity, slot); keys.value = false },
        content = removeKeysLabel)

    val address = remember { mutableStateOf("") }
    OutlinedTextField(address.value, { address.value = it }, Modifier.fillMaxWidth(), label = addressLabel, singleLine = true)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // false asks Face for sound only; the FaceCall button passes true for video.
        OutlinedButton(onClick = { Face.to(activity, address.value, false) }, content = callLabel)
        Button(onClick = { Face.to(activity, address.value, true) }, content = faceCallLabel)
    }
    Toggle("Take FaceCalls on this phone", calls.value) {
        // Storing null clears the owner. Link.sync follows the stored change, as it does after
        // each other feature toggle here.
        Keep.put(activity, "calls.slot", if (it) slot else null)
        calls.value = it
        Link.sync(activity)
    }

    // The switch is enabled only with keys, since turning it on needs mk from Ring. A refused key
    // leaves finding as it was.
    Toggle("Find my phone", finding.value, keys.value) { on ->
        if (on) Ring.get(activity, slot, "Find my phone", "Let your account page find this phone.") { mk ->
            if (mk != null) scope.launch { mailKeyFind(mk, activity, slot, session, note, finding) }
        } else {
            Find.off(activity)
            finding.value = false
            Link.sync(activity)
        }
    }
    // Asks in two steps, and the second call, with true, runs only after the first is granted.
    if (finding.value && !activity.located && !Find.located(activity)) OutlinedButton(onClick = {
        activity.askPlace(false) { given -> if (given) activity.askPlace(true) { } }
    }, content = allowLocationLabel)
    // Shown only while finding is on and activity.sleeps() reports true.
    if (finding.value && activity.sleeps()) OutlinedButton(onClick = { activity.stayAwake() }, content = keepConnectedLabel)

    // Turning contacts on needs the permission first. Turning them off acts only on the phone,
    // with no server call.
    Toggle("Contacts", people.value) { on ->
        if (on) activity.askContacts { given -> if (given) scope.launch { peopleOn(activity, email, session, note, people) } }
        else { People.turnOff(activity); people.value = false }
    }
    Toggle("Texts through this phone", texts.value) { on ->
        scope.launch {
            // Turning texts on stores the server's key and flips the switch only after a
            // successful reply; on failure it stays off and the note says why.
            if (!on) relayOff(activity, slot, session, note, texts)
            else api(activity, slot, session, note, "POST", "/relay/on", JSONObject())?.let {
                Texts.on(activity, slot, it.getString("key"))
                texts.value = true
                Link.sync(activity)
            }
        }
    }

    // The three page buttons only change page, and the branch at the top then draws that page.
    OutlinedButton(onClick = { page.value = "devices" }, content = devicesLabel)
    OutlinedButton(onClick = { page.value = "password" }, content = changePasswordLabel)
    OutlinedButton(onClick = { page.value = "apps" }, content = appsLabel)
    TextButton(onClick = { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$ACCOUNT/"))) },
        content = accountPageLabel)
    // phone goes along so the helper can act on this phone's link.
    TextButton(onClick = { scope.launch { homePhoneDelete(activity, slot, phone, session, note) } }) {
        Text("Take this account off the phone", color = MaterialTheme.colorScheme.error)
    }
}

/**
 * The caller owns the state: Switch hands the new value to change, and the switch moves only when
 * the caller updates on.
 */
@Composable
private fun Toggle(label: String, on: Boolean, enabled: Boolean = true, change: (Boolean) -> Unit) {
    // The label takes all width the switch leaves over.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(on, change, enabled = enabled)
    }
}

/**
 * One call to the account server off the main thread. Null when the slot is signed out or the
 * server refused, with the reason in [note]; a success clears the note, and cancellation passes
 * through. A [strong] request is first confirmed with this phone's passkey over its exact body.
 */
internal suspend fun api(
    activity: MainActivity, slot: String, session: Session, note: MutableState<String?>,
    method: String, path: String, body: JSONObject? = null, strong: Boolean = false,
): JSONObject? {
    // The signature is made over this string, which is empty when there is no body.
    val text = body?.toString().orEmpty()
    // suspendCancellableCoroutine turns Phone.sign's callback into a value. A throw resumes with
    // null, and null stops the request before any network use.
    val sig = if (strong) suspendCancellableCoroutine<String?> { wait ->
        try { Phone.sign(activity, slot, "Confirm", "Confirm this on your phone.", text) { wait.resume(it) } }
        catch (e: Exception) { wait.resume(null) }
    } ?: run { note.value = "It was not confirmed on this phone."; return null } else null
    return try {
        val reply = withContext(Dispatchers.IO) {
            // held adds the Phone-Signature header to the connection only when a signature exists.
            session.call(method, ACCOUNT + path, body,
                held = sig?.let { s -> { c: java.net.HttpURLConnection -> c.setRequestProperty("Phone-Signature", s) } })
        }
        when {
            // A null reply means the session has no sign-in to send.
            reply == null -> { note.value = "You were signed out. Sign in again."; null }
            reply.status != 200 -> {
                // The server's "error" field is used when the body is JSON that has one;
                // otherwise, for example, status 403 gives "...(403).".
                note.value = runCatching { JSONObject(reply.body).getString("error") }
                    .getOrDefault("Selvetec said no (${reply.status}).")
                null
            }
            else -> JSONObject(reply.body.ifEmpty { "{}" }).also { note.value = null }
        }
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled scope is not turned into an error note.
        throw e
    } catch (e: Exception) {
        // Any other failure, such as a network error, shows its message, or a generic hint when it
        // has none.
        note.value = e.message ?: "Selvetec did not answer. Check your connection."
        null
    }
}

/** Read the account, this phone's link to it, and whether it keeps a key vault. */
internal suspend fun load(
    activity: MainActivity, slot: String, session: Session, note: MutableState<String?>,
    me: MutableState<JSONObject?>, phone: MutableState<String?>, vault: MutableState<Boolean>,
) {
    // On failure me, phone and vault keep their old values.
    val read = api(activity, slot, session, note, "GET", "/me") ?: return
    me.value = read
    vault.value = read.optBoolean("vault")
    val linked = Keep.get(activity, "$slot.phone")
    val phones = read.optJSONArray("phones")
    // A phone that the server no longer lists is unlinked here too.
    if (linked != null && phones != null && (0 until phones.length()).none { phones.getJSONObject(it).optString("id") == linked }) {
        // For example, stored id "p2" while the server lists only "p1" clears it. If the reply has
        // no phones array, the stored id is kept.
        Keep.put(activity, "$slot.phone", null)
        phone.value = null
    } else phone.value = linked
}

/**
 * Hand the computer named by the scanned badge its sign-in and mk, sealed to the badge's public
 * key so that only that computer can open it.
 */
internal suspend fun give(
    activity: MainActivity, slot: String, session: Session, note: MutableState<String?>,
    me: MutableState<JSONObject?>, good: MutableState<String>, scan: JSONObject, mk: String,
) {
    // Sealing runs through Core on the IO dispatcher.
    val sealed = withContext(Dispatchers.IO) {
        Core.ask("pair.seal", "public" to scan.getString("key"), "text" to mk).getString("sealed")
    }
    // If the post fails, the function returns and good keeps its earlier text.
    val given = api(activity, slot, session, note, "POST", "/pair",
        JSONObject().put("id", scan.getString("id")).put("sealed", sealed)) ?: return
    // An empty name becomes "The computer".
    good.value = "${given.optString("name").ifEmpty { "The computer" }} is signed in."
    // Reread so the new sign-in shows in grants; a failed read keeps the old account.
    me.value = api(activity, slot, session, note, "GET", "/me") ?: me.value
}
