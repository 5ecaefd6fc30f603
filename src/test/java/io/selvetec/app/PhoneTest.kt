/*
 * Tests what Ada's phone does on the app's screens, driven through Play and answered by the test
 * server through Play.party. It covers setting up keys with a wrong and then a right recovery key,
 * approving or refusing sign-in asks, pairing computers by scan and by link, locking, erasing and
 * unlocking devices, and handing mk to another app through KeysActivity. Every test starts by
 * signing in Ada; key actions are confirmed with play.finger(), and play.finger(false) stands for
 * a cancelled finger.
 */
package io.selvetec.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import io.selvetec.core.Keep
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val play by lazy { Play(compose) }
    @After fun stop() = play.close()
    private val ada = "ada@quillmere.example"
    private val bo = "bo@quillmere.example"

    // Setting up this phone; a wrong recovery key; removing the keys.
    @Test
    fun setUp() {
        play.start().signIn(ada)
        play.type("Password", "lovelace-1843")
        play.type("Code from your authenticator", "123456")
        play.type("Recovery key", "WRONG")
        play.tap("Set up")
        play.see("That recovery key does not open your keys.")
        // Even after the wrong key, the phone's id is stored under the account's slot and is the
        // first phone the server lists, but no keys are in Ring.
        val phone = Keep.get(play.app, "${play.slot}.phone")!!
        assertFalse(Ring.has(play.app, play.slot))
        assertEquals(phone, play.me().getJSONArray("phones").getJSONObject(0).getString("id"))
        play.type("Recovery key", "ADA7-Q2M4-K9XR-PL3W")
        play.tap("Set up")
        play.finger()
        play.until("the keys") { Ring.has(play.app, play.slot) }
        // Removing the keys clears Ring for that slot.
        play.tap("Remove the keys from this phone")
        assertFalse(Ring.has(play.app, play.slot))
        // A second account with no vault finishes setup without the authenticator form staying on
        // screen.
        play.signIn("cy@quillmere.example", "Add another account")
        play.setUp("cyrus-0000", "111222")
        play.until("no form without a vault") { !play.shows("Code from your authenticator") }
    }

    // Sign-in asks shown when their notification is tapped, approved with the digits (then listed among the
    // sign-ins), refused, and a cancelled finger.
    @Test
    fun approvals() {
        play.start().signIn(ada)
        play.setUp("lovelace-1843", "123456")
        // The server makes three asks, each with a number to type back.
        val asks = (1..3).map { Play.party("POST", "/ask", JSONObject().put("email", ada).put("name", "Desk $it")) }
        // An intent carrying the slot opens the asks, as tapping their notification does.
        play.screen.newIntent(Intent().putExtra("slot", play.slot))
        fun state(i: Int) = Play.party("GET", "/ask?id=${asks[i].getString("id")}").getString("state")
        play.see("Desk 1 asks")
        play.type("The two digits on the other screen", asks[0].getString("number"))
        play.tap("Approve")
        play.finger()
        play.until("granted") { state(0) == "granted" && !play.shows("Desk 1 asks") }
        play.tap("That wasn't me")
        play.finger()
        play.until("refused") { state(1) == "refused" }
        play.tap("Approve")
        // A cancelled finger leaves the third ask waiting and still on screen.
        play.finger(false)
        assertEquals("waiting", state(2))
        assertTrue(play.shows("Desk 3 asks"))
        play.tap("Devices and sign-ins")
        play.see("Desk 1")
    }

    // A computer's pairing code, through the scanner and through a link: it gets mk.
    @Test
    fun pairing() {
        play.start().signIn(ada)
        play.setUp("lovelace-1843", "123456", "ADA7-Q2M4-K9XR-PL3W")
        val scanned = Play.party("POST", "/pair", JSONObject().put("name", "Laptop"))
        play.tap("Authenticate")
        // Authenticate starts a scanner, whose result returns the pairing link as SCAN_RESULT.
        val scan = play.started()
        shadowOf(play.activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", scanned.getString("link")))
        play.finger()
        play.see("Laptop is signed in.")
        val got = Play.party("GET", "/pair?id=${scanned.getString("id")}")
        // The server receives mk after the finger; the value is the same one that the sealed and
        // keysForSiblings tests use.
        assertEquals("awnhMUUthYVyqmMTraS1etxeid35TCTpo6JNXSf4J8w=", got.getString("mk"))
        val linked = Play.party("POST", "/pair", JSONObject().put("name", "Desk"))
        // The same pairing works through a VIEW intent on the link, with no scanner.
        play.screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(linked.getString("link"))))
        play.finger()
        play.see("Desk is signed in.")
        assertEquals("paired", Play.party("GET", "/pair?id=${linked.getString("id")}").getString("state"))
    }

    // Lock and unlock with password and code, a wrong password refused with the server's reason, an erase signed with the keys.
    @Test
    fun devices() {
        play.start().signIn(ada)
        play.setUp("lovelace-1843", "123456", "ADA7-Q2M4-K9XR-PL3W")
        play.tap("Devices and sign-ins")
        play.see("Ada's laptop")
        play.tap("Lock")
        play.type("Current password", "wrong")
        play.type("Code", "123456")
        play.tap("Lock")
        // The wrong password is refused with the server's reason, and the form stays open.
        play.see("That password is not right.")
        play.type("Current password", "lovelace-1843")
        play.tap("Lock")
        play.until("the lock sent") { !play.shows("Current password") }
        // Once the lock is sent, two devices show the locked text.
        play.until("two locked") { compose.onAllNodesWithText("Locked. It signs out", substring = true).fetchSemanticsNodes().size == 2 }
        play.tap("Erase")
        play.type("Current password", "lovelace-1843")
        play.type("Code", "123456")
        play.tap("Erase everything")
        play.finger()
        // The erase needs the finger and is pending until the device next goes online.
        play.see("Will be erased when it next goes online.")
        play.tap("Unlock")
        play.type("Current password", "lovelace-1843")
        play.type("Code", "123456")
        play.tap("Confirm")
        play.until("the desk unlocked") { !play.shows("Locked. It signs out") }
    }

    // mk handed to an app signed like this one, after the finger; none here; an unknown caller.
    @Test
    fun keysForSiblings() {
        play.start().signIn(ada)
        play.setUp("lovelace-1843", "123456", "ADA7-Q2M4-K9XR-PL3W")
        val packages = shadowOf(play.app.packageManager)
        val ours = arrayOf(Signature("5e1f"))
        // This app and io.selvetec.mail share a signature; org.other has a different one.
        packages.installPackage(PackageInfo().apply { packageName = play.app.packageName; signatures = ours })
        packages.installPackage(PackageInfo().apply { packageName = "io.selvetec.mail"; signatures = ours; applicationInfo = ApplicationInfo().apply { packageName = "io.selvetec.mail" } })
        packages.installPackage(PackageInfo().apply { packageName = "org.other"; signatures = arrayOf(Signature("0bad")) })
        fun keys(caller: String, email: String): KeysActivity {
            val screen = Robolectric.buildActivity(KeysActivity::class.java, Intent().putExtra("email", email))
            // The caller is set before setup, so the activity sees it as soon as it is created.
            shadowOf(screen.get()).setCallingPackage(caller)
            return screen.setup().get()
        }
        // The email is given in another case and still matches Ada, and the finger then releases
        // mk.
        val given = keys("io.selvetec.mail", "ADA@quillmere.example")
        play.finger()
        assertEquals(Activity.RESULT_OK, shadowOf(given).resultCode)
        assertEquals("awnhMUUthYVyqmMTraS1etxeid35TCTpo6JNXSf4J8w=", shadowOf(given).resultIntent.getStringExtra("mk"))
        // Bo has no keys on this phone, so the result is KeysActivity.NOT_HERE.
        assertEquals(KeysActivity.NOT_HERE, shadowOf(keys("io.selvetec.mail", bo)).resultCode)
        // A caller with a different signature is cancelled, and no finger is asked for.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(keys("org.other", ada)).resultCode)
    }
}
