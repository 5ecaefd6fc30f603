package io.selvetec.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.util.Base64
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import io.selvetec.core.Accounts
import io.selvetec.core.Keep
import io.selvetec.core.Session
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class FaceTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ada = "ada@quillmere.example"
    private val bo = "bo@quillmere.example"
    @Volatile private var played = false
    private val play by lazy { Play(compose) }
    @After fun stop() = play.close()

    @Before fun phone() {
        shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // The microphone hears 7s every 20 ms; the speaker notes when the other side's 9s arrive.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, o: Int, n: Int, blocking: Boolean): Int { Thread.sleep(20); b.fill(7, o, o + n); return n }
        })
        ShadowAudioTrack.addAudioDataListener { _, b, _ -> if (b.isNotEmpty() && b.all { it == 9.toByte() }) played = true }
    }

    private fun call(id: String) = Play.party("GET", "/call?id=$id")
    private fun party(what: String, id: String) = Play.party("POST", "/call/$what", JSONObject().put("id", id))
    private fun face(i: Intent) = Robolectric.buildActivity(Face::class.java, i).setup()
    private fun field(f: Any, name: String) = f.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(f)
    private fun ring() = Link::class.java.getDeclaredField("ring").apply { isAccessible = true }.get(null) as MediaPlayer?
    private fun hold(p: Play) = generateSequence { shadowOf(p.app).nextStartedService }.first { it.component?.className == Hold::class.java.name }

    @Test // 11: Home's Call and FaceCall open Face for the address, sound only and video
    fun callFromHome() {
        val p = play.start().signIn(bo)
        compose.onNodeWithText("FaceCall a Quillmere address").performTextReplacement(ada)
        for ((button, video) in listOf("Call" to false, "FaceCall" to true)) {
            compose.onNodeWithText(button).performScrollTo().performClick()
            val i = p.started()
            assertEquals(Face::class.java.name, i.component?.className)
            assertEquals(ada to video, i.getStringExtra("to") to i.getBooleanExtra("video", !video))
        }
        compose.waitForIdle()
    }

    @Test // 16: an outgoing call rings, talks with the same code, carries sound both ways and the fast line, and ends on both sides
    fun outgoing() {
        val p = play.start().signIn(bo)
        val f = face(Intent(p.app, Face::class.java).putExtra("to", " Ada@Quillmere.example ").putExtra("video", false))
        p.see(ada)
        p.tap("Voice call")
        p.see("Calling…")
        var id = ""
        p.until("the call's id") { id = field(f.get(), "id") as String; id.isNotEmpty() }
        party("answer", id)
        p.see("Security code ")
        p.see("Security code " + call(id).getString("code"))
        p.see("On the slow line")
        Play.party("POST", "/call/say", JSONObject().put("id", id).put("kind", "a").put("data", Base64.encodeToString(ByteArray(640) { 9 }, Base64.NO_WRAP)))
        p.until("the other's sound") { played }
        val mine = Base64.encodeToString(ByteArray(640) { 7 }, Base64.NO_WRAP)
        var udp = JSONObject()
        p.until("this phone's sound at the other side") {
            val c = call(id); udp = c.getJSONObject("udp")
            val h = c.getJSONArray("heard")
            (0 until h.length()).any { h.getJSONObject(it).let { x -> x.getString("kind") == "a" && x.getString("data") == mine } }
        }
        // The other phone's side of the UDP relay: token length, token, iv, sealed 'a' + sound.
        val token = Base64.decode(udp.getString("token"), Base64.DEFAULT)
        val iv = ByteArray(12) { 1 }
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(Base64.decode(udp.getString("key"), Base64.DEFAULT), "AES"), GCMParameterSpec(128, iv))
            doFinal(byteArrayOf('a'.code.toByte()) + ByteArray(640) { 9 })
        }
        val packet = byteArrayOf(token.size.toByte()) + token + iv + sealed
        DatagramSocket().use { s ->
            p.until("the fast line") {
                s.send(DatagramPacket(packet, packet.size, InetAddress.getByName(udp.getString("host")), udp.getInt("port")))
                compose.mainClock.advanceTimeBy(1000)
                p.shows("On the fast line")
            }
        }
        p.tap("End")
        p.until("the other side to see the end") { call(id).getString("state") == "ended" }
        assertTrue(f.get().isFinishing)
    }

    @Test // 17 and 20: the link rings; Decline tells the server and stops the ring; Answer talks with Hold in the foreground until the other side hangs up
    fun incoming() {
        val p = play.start().signIn(bo)
        Keep.put(p.app, "calls.slot", Accounts.list(p.app).first().slot)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p.app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), ShadowMediaPlayer.MediaInfo(60000, 0))
        val link = Robolectric.buildService(Link::class.java).create().startCommand(0, 0)
        fun rings(): Pair<String, Intent> {
            val id = Play.party("POST", "/call/ring", JSONObject().put("from", ada).put("to", bo).put("video", true)).getString("id")
            p.until("the ring") { Link.ringing?.optString("id") == id && ring()?.isPlaying == true }
            val n = shadowOf(p.app.getSystemService(NotificationManager::class.java)).getNotification(4)
            return id to shadowOf(n.fullScreenIntent).savedIntent
        }
        var (id, i) = rings()
        val d = face(i)
        p.see("Incoming FaceCall")
        p.see(ada)
        p.tap("Decline")
        p.until("the server to hear") { call(id).getString("state") == "declined" }
        assertEquals(null, ring())
        d.pause().stop().destroy()
        rings().let { id = it.first; i = it.second }
        val f = face(i)
        p.tap("Answer")
        var code = ""
        p.until("the code") { code = call(id).optString("code"); code.isNotEmpty() }
        p.see("Security code $code")
        assertEquals(null, ring())
        val h = Robolectric.buildService(Hold::class.java, hold(p)).create().startCommand(0, 0).get()
        assertEquals("FaceCall with $ada", shadowOf(h).lastForegroundNotification.extras.getString("android.title"))
        party("end", id)
        p.until("the call to end here") { f.get().isFinishing }
        assertEquals(Hold::class.java.name, shadowOf(p.app).nextStoppedService.component?.className)
        link.destroy()
    }

    @Test // Face's stages: a bad address and no account stop before asking; a declined ring ends with the note
    fun stages() {
        val p = play
        val to = { a: String -> Intent(p.app, Face::class.java).putExtra("to", a) }
        face(to(ada))
        p.see("Sign in to the Nimbo app first.")
        p.start().signIn(bo)
        face(to("no-at-sign"))
        p.see("That is not a Nimbo address.")
        val f = face(to(ada))
        p.tap("Voice call")
        var id = ""
        p.until("the call's id") { id = field(f.get(), "id") as String; id.isNotEmpty() }
        party("decline", id)
        p.see("$ada did not answer.")
        assertFalse(f.get().isFinishing)
    }

    @Test // Wire: video is dropped while behind until a key frame; close ends the call once and refuses frames
    fun wireDrops() {
        val p = play
        var ends = 0
        val k = Base64.encodeToString(ByteArray(32), Base64.NO_WRAP)
        val w = Wire(Session(p.app, "c", "r", "s", "none"), "x", k, k, { _, _ -> }, { ends++ })
        repeat(41) { w.put('a', ByteArray(1)) }
        w.put('v', ByteArray(1)); assertTrue(w.behind)
        w.put('k', ByteArray(1)); assertFalse(w.behind)
        w.put('v', ByteArray(1)); assertTrue(w.behind)
        w.close(); w.close()
        assertEquals(1, ends)
    }
}
