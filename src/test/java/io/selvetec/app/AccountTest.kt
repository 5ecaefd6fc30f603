package io.selvetec.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import io.selvetec.core.Accounts
import io.selvetec.core.Core
import io.selvetec.core.Http
import io.selvetec.core.Keep
import io.selvetec.stubs.Servers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val play by lazy { Play(compose) }
    @After fun stop() = play.close()
    private val ada = "ada@quillmere.example"
    private val bo = "bo@quillmere.example"

    // A callback this phone did not start is refused, signed out and signed in; a started one opens the account.
    @Test
    fun signIn() {
        val stray = Intent(Intent.ACTION_VIEW, Uri.parse("https://account.vendor.example/app/callback?code=x&state=y"))
        play.start()
        play.screen.newIntent(stray)
        play.see("That sign-in was not started here. Try again.")
        play.signIn(ada)
        assertEquals(listOf(ada), Accounts.list(play.app).map { it.email })
        assertFalse(play.shows("That sign-in was not started here."))
        play.screen.newIntent(stray)
        play.see("That sign-in was not started here. Try again.")
    }

    // A second account, switching, a notification's slot, and a known email signed in again.
    @Test
    fun moreAccounts() {
        play.start().signIn(ada)
        val first = play.slot
        play.signIn(bo, "Add another account")
        val second = play.slot
        assertTrue(first != second)
        play.tap(ada)
        assertEquals(first, Accounts.current(play.app))
        play.screen.newIntent(Intent().putExtra("slot", second))
        play.see(bo)
        assertEquals(second, Accounts.current(play.app))
        play.tap("Add another account")
        play.browse(ada)
        play.until("ada open") { Accounts.current(play.app) == first }
        assertEquals(listOf(first, second), Accounts.list(play.app).map { it.slot })
        assertEquals(first, Accounts.current(play.app))
        assertEquals(ada, play.me().getString("email"))
    }

    // Not confirmed on the phone, the account stays; leaving unlinks the phone, revokes the tokens, opens the next account, then none.
    @Test
    fun leave() {
        play.start().signIn(bo).signIn(ada, "Add another account")
        play.setUp("lovelace-1843", "123456")
        val slot = play.slot
        val refresh = Keep.get(play.app, "$slot.refresh")!!
        play.tap("Take this account off the phone")
        play.finger(false)
        play.see("It was not confirmed on this phone.")
        play.tap("Take this account off the phone")
        play.finger()
        play.until("the next account") { Accounts.current(play.app) != slot }
        val form = Core.ask("signin.refresh", "refresh" to refresh, "client" to "YOUR_CLIENT_ID").getString("body")
        assertEquals(400, Http.send("POST", "https://account.harbor.example/auth/token", form, Http.FORM).status)
        play.signIn(ada, "Add another account")
        assertEquals(0, play.me().getJSONArray("phones").length())
        play.tap("Take this account off the phone")
        play.until("bo again") { Accounts.list(play.app).size == 1 }
        play.tap("Take this account off the phone")
        play.see("Sign in with Selvetec")
        assertTrue(Accounts.list(play.app).isEmpty())
    }

    // The account's sign-ins, and ending one.
    @Test
    fun grants() {
        play.start().signIn(ada)
        play.tap("Devices and sign-ins")
        play.see("Ada's laptop")
        play.tap("End")
        play.until("the grant ended") { play.me().getJSONArray("grants").length() == 0 && !play.shows("End") }
    }

    // A change left while it is sent is taken without an error; the new password works for the next check, the old
    // one is refused, and the refusal goes once the next request succeeds.
    @Test
    fun password() {
        play.start().signIn(ada)
        play.tap("Change password")
        play.type("New password", "analytical-1")
        play.type("Current password", "lovelace-1843")
        play.type("Code", "123456")
        // The server waits for the lock, so the page is left while the change is on its way.
        synchronized(Servers.lock) {
            play.tap("Change password")
            play.tap("Cancel")
            play.see("Devices and sign-ins")
        }
        play.until("the change taken") { play.me().getJSONArray("grants").length() == 0 }
        repeat(25) { play.idle(); Thread.sleep(40); assertFalse(play.shows("composition")) }
        play.type("Password", "lovelace-1843")
        play.type("Code from your authenticator", "123456")
        play.tap("Set up")
        play.see("That password is not right.")
        assertEquals(null, Keep.get(play.app, "${play.slot}.phone"))
        play.setUp("analytical-1", "123456")
        play.until("the refusal gone") { !play.shows("That password is not right.") }
    }

    // The account page opens in the browser.
    @Test
    fun accountPage() {
        play.start().signIn(ada)
        play.tap("Plan and more on the account page")
        val page = play.started()
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("account.vendor.example", page.data!!.host)
    }
}
