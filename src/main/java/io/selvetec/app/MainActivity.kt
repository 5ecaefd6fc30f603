/*
 * Runs the app's single screen: it keeps the signed-in accounts and the slot currently shown as
 * Compose state, and draws either a signed-out screen or Home for that slot. Sign-in is a two-step
 * round trip. signIn stores a fresh slot under "pending" and opens the browser. The redirect then
 * comes back through onCreate or onNewIntent into returned, which finishes the Session and adds or
 * merges the account. Permission asks and the QR scan use launchers registered at construction;
 * each ask stores its callback before launching, and a scan leaves its result in link for Home to
 * consume.
 */
package io.selvetec.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import io.selvetec.core.Account
import io.selvetec.core.Accounts
import io.selvetec.core.Keep
import io.selvetec.core.Session
import io.selvetec.ui.SelvetecTheme
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    /**
     * Every change here is followed by Accounts.save, so the stored list matches what is drawn.
     */
    var accounts: List<Account> by mutableStateOf(emptyList()); private set
    /**
     * Slot of the account on screen; null shows SignedOut instead of Home.
     */
    private var current: String? by mutableStateOf(null)
    /**
     * Error text shown in red; an empty string hides it, and a completed sign-in resets it to
     * empty.
     */
    private var note by mutableStateOf("")

    /**
     * Pairing link from a scan or a pair URL; Home clears it through its callback, and while
     * signed out it stays set so SignedOut can show a hint.
     */
    private var link: String? by mutableStateOf(null)
    /** Counts the taps on sign-in asks' notifications, so that Home reads the asks again. */
    var asked by mutableStateOf(0); private set
    /** Whether the last answer to a location ask left Find able to use the place. */
    var located by mutableStateOf(false); private set

    // Contacts count as granted only when every requested permission is.
    private var contactsAsked: (Boolean) -> Unit = {}
    private val contactsAsk = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        contactsAsked(it.values.all { granted -> granted })
    }

    // Location counts as granted when any requested permission is.
    private var placeAsked: (Boolean) -> Unit = {}
    private val placeAsk = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // located is read again from Find before the callback runs, so it reflects the real state
        // whatever the caller does with the answer.
        located = Find.located(this)
        placeAsked(it.values.any { granted -> granted })
    }

    /**
     * Background location is asked for alone when always is true. A second call before the answer
     * replaces placeAsked, so only the latest caller is told.
     */
    fun askPlace(always: Boolean, then: (Boolean) -> Unit) {
        placeAsked = then
        placeAsk.launch(
            if (always) arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            else arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
        )
    }

    /**
     * As with askPlace, the stored callback is overwritten by each call, so overlapping asks
     * report only to the last one.
     */
    fun askContacts(then: (Boolean) -> Unit) {
        contactsAsked = then
        contactsAsk.launch(
            arrayOf(
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
            ),
        )
    }

    private val scanner = registerForActivityResult(ScanContract()) {
        // A cancelled scan returns null contents and leaves any earlier link in place.
        if (it.contents != null) link = it.contents
    }

    /**
     * The slot picks which account's tokens this Session works with; the other arguments are the
     * same for every account.
     */
    fun session(slot: String) = Session(
        applicationContext,
        "YOUR_CLIENT_ID",
        "https://account.vendor.example/app/callback",
        "openid offline_access urn:selvetec:scope:phone urn:ietf:params:oauth:scope:contacts",
        slot,
    )

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        enableEdgeToEdge()
        accounts = Accounts.list(this)
        val open = Accounts.current(this)
        // Keeps the stored choice only if that slot still exists. Otherwise it falls back to the
        // first account, or null when the list is empty, e.g. a stored "ab12cd34" missing from the
        // list gives the first account's slot.
        current = accounts.firstOrNull { it.slot == open }?.slot ?: accounts.firstOrNull()?.slot
        setContent {
            SelvetecTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier
                            .safeDrawingPadding()
                            .padding(horizontal = 20.dp, vertical = 16.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        val open = current
                        // key(open) discards Home's remembered state when the shown account
                        // changes, so one account's screen never shows another's data.
                        if (open == null) SignedOut() else key(open) {
                            if (note.isNotEmpty()) Text(note, color = MaterialTheme.colorScheme.error)
                            Home(this@MainActivity, open, link) { link = null }
                        }
                    }
                }
            }
        }
        // Handles the launch intent too, for when a sign-in redirect or notification tap starts
        // the activity fresh.
        returned(intent)
        if (Link.wanted(this)) {
            Link.ensure(this)
            if (Build.VERSION.SDK_INT >= 33)
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    /**
     * True when the system may still restrict the app in the background.
     */
    fun sleeps(): Boolean = !getSystemService(PowerManager::class.java)
        .isIgnoringBatteryOptimizations(packageName)

    @SuppressLint("BatteryLife")
    fun stayAwake() {
        // Some devices have no screen for this action; the catch turns that into a note asking the
        // user to change the setting by hand.
        try { startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))) }
        catch (_: Exception) { note = "Open the phone's battery settings and let Selvetec run without limits." }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        returned(intent)
    }

    fun signIn(another: Boolean) {
        lifecycleScope.launch {
            try {
                val url = withContext(Dispatchers.IO) {
                    // The first 8 characters of a random UUID, e.g. "3f2a9c1b", become the new
                    // account's slot.
                    val slot = UUID.randomUUID().toString().take(8)
                    // Overwrites any earlier pending slot, so only the most recently started
                    // sign-in can be finished.
                    Keep.put(this@MainActivity, "pending", slot)
                    session(slot).start(another)
                }
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                note = e.message ?: "Selvetec did not answer. Check your connection."
            }
        }
    }

    fun scan() {
        scanner.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("Point at the code on your computer")
                .setBeepEnabled(false)
                .setOrientationLocked(false),
        )
    }

    /**
     * Updates the screen and saves the choice together; null leaves no account shown.
     */
    fun open(slot: String?) { current = slot; Accounts.open(this, slot) }

    fun gone(slot: String) {
        Ring.forget(this, slot)
        Phone.forget(slot)
        Keep.put(this, "$slot.phone", null)
        if (Texts.slot(this) == slot) Texts.off(this)
        if (Find.slot(this) == slot) Find.off(this)
        if (Keep.get(this, "calls.slot") == slot) Keep.put(this, "calls.slot", null)
        // This must run before accounts is filtered below, because the email is looked up from the
        // slot being removed.
        if (People.on(this).equals(accounts.firstOrNull { it.slot == slot }?.email, ignoreCase = true)) People.turnOff(this)
        accounts = accounts.filterNot { it.slot == slot }
        Accounts.save(this, accounts)
        Link.sync(this)
        // If the removed account was on screen, the first remaining one is shown, or the
        // signed-out screen when none are left.
        if (current == slot) open(accounts.firstOrNull()?.slot)
    }

    // Handles install answers, notification taps, pairing links and sign-in redirects.
    private fun returned(intent: Intent) {
        // Install answers go only to Apps and skip every other branch.
        if (intent.action == Apps.DONE) {
            Apps.answered(this, intent)
            return
        }
        val slot = intent.getStringExtra("slot")
        // A tap on a sign-in ask's notification carries the slot. Unknown slots are ignored, and
        // asked++ makes Home read the asks again.
        if (slot != null && accounts.any { a -> a.slot == slot }) { open(slot); asked++ }
        val data = intent.data ?: return
        val url = data.toString()
        // A pair link is kept and then falls out at the next check, since it is not a callback.
        if (url.startsWith("https://account.vendor.example/app/pair")) link = url
        if (!url.startsWith("https://account.vendor.example/app/callback")) return
        lifecycleScope.launch {
            try {
                val (slot, email) = withContext(Dispatchers.IO) {
                    // Without a pending slot the redirect did not come from signIn here. Clearing
                    // it before finish means the same redirect cannot complete twice.
                    val slot = Keep.get(this@MainActivity, "pending")
                        ?: throw IOException("That sign-in was not started here. Try again.")
                    Keep.put(this@MainActivity, "pending", null)
                    val auth = session(slot)
                    auth.finish(url)
                    val me = auth.call("GET", "https://account.vendor.example/me")
                        ?: throw IOException("Selvetec did not answer. Check your connection.")
                    // getString throws if the reply has no email; the catch below shows that
                    // message as the note.
                    slot to JSONObject(me.body).getString("email")
                }
                // A second sign-in to a known account moves the new tokens into its slot.
                val existing = accounts.firstOrNull { it.email == email }
                // A new email adds the pending slot as an account. A known email moves the fresh
                // tokens into the existing slot, so the pending slot is never listed.
                val open = if (existing == null) {
                    accounts = accounts + Account(slot, email)
                    Accounts.save(this@MainActivity, accounts)
                    slot
                } else {
                    withContext(Dispatchers.IO) { session(slot).moveTo(existing.slot) }
                    existing.slot
                }
                open(open)
                note = ""
            } catch (e: Exception) {
                note = e.message ?: "Selvetec did not answer. Check your connection."
            }
        }
    }

    @Composable
    private fun SignedOut() {
        // Pushes the title down from the top of the screen when no account is signed in.
        Spacer(Modifier.height(48.dp))
        Text("Selvetec", style = MaterialTheme.typography.displaySmall)
        Text("Open your account on a new computer by scanning a code, approve sign-ins, and end them when a computer is lost.")
        Button(
            onClick = { signIn(false) },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
        ) { Text("Sign in with Selvetec") }
        if (note.isNotEmpty()) Text(note, color = MaterialTheme.colorScheme.error)
        // A pairing link that arrives before any sign-in cannot be used, so the user is told to
        // scan again afterwards.
        if (link != null) Text("Sign in first, then scan the code on the computer again.")
    }
}
