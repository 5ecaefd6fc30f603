package io.selvetec.core

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import io.selvetec.app.Play
import io.selvetec.stubs.Servers
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The session's tokens, the Keep and the account list.
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app: android.content.Context = ApplicationProvider.getApplicationContext()
    private val me = "https://account.vendor.example/me"

    private fun signedIn(slot: String): Session {
        Servers.reset()
        val session = Session(app, "YOUR_CLIENT_ID", "https://account.vendor.example/app/callback", "openid", slot)
        val c = URL(session.start() + "&email=" + Uri.encode("bo@quillmere.example")).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        session.finish(c.getHeaderField("Location"))
        return session
    }

    @Test
    fun tokens() {
        val session = signedIn("s")
        val first = Keep.get(app, "s.access")
        // A held token past its time is refreshed before the call.
        Keep.put(app, "s.until", "0")
        assertEquals(200, session.call("GET", me)!!.status)
        val second = Keep.get(app, "s.access")
        assertNotEquals(first, second)
        // A token the server no longer takes gets one retry with a fresh one.
        Play.party("POST", "/expire", JSONObject().put("email", "bo@quillmere.example"))
        assertEquals("bo@quillmere.example", JSONObject(session.call("GET", me)!!.body).getString("email"))
        assertNotEquals(second, Keep.get(app, "s.access"))
        // A refused refresh signs the slot out.
        Servers.reset()
        // After the reset, the servers refuse this session's refresh, so call gives null and the
        // slot ends signed out.
        assertNull(session.call("GET", me))
        assertFalse(session.signedIn())
    }

    @Test
    fun keepAndAccounts() {
        Keep.put(app, "name", "value")
        assertEquals("value", Keep.get(app, "name"))
        // A value written straight into the keep preferences, bypassing Keep.put, reads back as
        // null rather than throwing.
        app.getSharedPreferences("keep", 0).edit().putString("name", "bm90IHNlYWxlZCBoZXJlLCBub3Qgc2VhbGVkIGhlcmUh").commit()
        assertNull(Keep.get(app, "name"))
        // Putting null removes the entry rather than storing an empty value.
        Keep.put(app, "name", null)
        assertFalse(app.getSharedPreferences("keep", 0).contains("name"))
        val list = listOf(Account("a", "a@quillmere.example"), Account("b", "b@quillmere.example"))
        Accounts.save(app, list)
        // Only slot and email are compared, so the round trip is checked on those two fields.
        assertEquals(list.map { it.slot to it.email }, Accounts.list(app).map { it.slot to it.email })
        Accounts.open(app, "b")
        assertEquals("b", Accounts.current(app))
    }
}
