package io.selvetec.app

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import io.selvetec.core.Accounts
import io.selvetec.core.Keep
import io.selvetec.stubs.Servers
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt

/** Plays the user's part and the other parties' in the tests: the screen, the browser, the finger, the servers. */
class Play(val compose: ComposeTestRule) {
    val app: android.app.Application = ApplicationProvider.getApplicationContext()
    lateinit var screen: ActivityController<MainActivity>
    val activity get() = screen.get()

    // Compose's own applier of state changes made outside a composition can be left stopped by an earlier test in this
    // JVM (its dispatch lost with that test's main looper); this one applies them from the main looper.
    private val applier = Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } }

    init {
        Servers.reset()
    }

    /** Runs the main thread until [ok] holds, while the app's background work goes on. */
    fun until(what: String, seconds: Int = 20, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "Waited in vain for $what" }
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun see(text: String) = until(text) { shows(text) }

    fun tap(text: String) {
        until(text) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)
        idle()
    }

    fun type(label: String, text: String) {
        see(label)
        compose.onAllNodes(hasSetTextAction() and hasText(label))[0].performTextReplacement(text)
        idle()
    }

    /** Sets this phone up on the open account: the passkey, and the keys when [recovery] is given. */
    fun setUp(password: String, code: String, recovery: String = "") {
        type("Password", password)
        type("Code from your authenticator", code)
        if (recovery.isNotEmpty()) type("Recovery key", recovery)
        tap("Set up")
        if (recovery.isNotEmpty()) finger() else until("the phone linked") { slot.let { Keep.get(app, "$it.phone") } != null }
    }

    /** Flips the switch that follows [label]. */
    fun flip(label: String) {
        see(label)
        val at = compose.onAllNodes(hasText(label) or isToggleable())
        at[at.fetchSemanticsNodes().indexOfFirst { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true } + 1]
            .performSemanticsAction(SemanticsActions.OnClick)
        idle()
    }

    /** Ends the screen and runs what it left queued, so that the next test starts clean. */
    fun close() {
        if (::screen.isInitialized) screen.close()
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        applier.dispose()
    }

    /** The open account as the server tells it. */
    fun me() = JSONObject(activity.session(slot).call("GET", "https://account.vendor.example/me")!!.body)

    val slot get() = Accounts.current(app)!!

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun start(intent: Intent? = null): Play {
        if (::screen.isInitialized) screen.close()
        screen = (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
            else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
        return this
    }

    /** The intent the app started last, waited for. */
    fun started(): Intent {
        var next: Intent? = null
        until("an intent") { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    /** The browser's part: follows the sign-in page as [email] and hands the redirect back to the app. */
    fun browse(email: String) {
        val url = started().data.toString() + "&email=" + Uri.encode(email)
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        val back = c.getHeaderField("Location")
        c.disconnect()
        screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
    }

    fun signIn(email: String, button: String = "Sign in with Selvetec"): Play {
        tap(button)
        browse(email)
        see(email)
        return this
    }

    /** The fingerprint's part: answers the prompt that is showing. */
    fun finger(yes: Boolean = true) {
        until("the fingerprint prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        if (yes) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled")
        ShadowBiometricPrompt.reset()
        idle()
    }

    companion object {
        /** One request to the stand-in servers as another party. */
        fun party(method: String, path: String, body: JSONObject? = null): JSONObject {
            val c = URL("https://account.vendor.example/party$path").openConnection() as HttpURLConnection
            c.requestMethod = method
            if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
            val text = (if (c.responseCode >= 400) c.errorStream else c.inputStream).use { String(it.readBytes()) }
            check(c.responseCode == 200) { "party $path: ${c.responseCode} $text" }
            return JSONObject(text)
        }
    }
}
