/*
 * Robolectric tests of calling: starting calls from Home, outgoing and incoming calls against the
 * test servers, the early stops of Face, and the Wire and Udp transports. The @Before method
 * grants audio and camera, fakes a microphone that yields 7s every 20 ms, and flags played when
 * the speaker gets a buffer of all 9s. Helpers read the server's call record, post the other
 * party's actions, build Face and read private fields by reflection. Work happens on other
 * threads, so tests wait with Play.until.
 */
package io.selvetec.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import io.selvetec.core.Accounts
import io.selvetec.core.Keep
import io.selvetec.core.Session
import io.selvetec.stubs.Servers
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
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
    /**
     * Volatile because the audio listener sets it on another thread while the test thread polls
     * it.
     */
    @Volatile private var played = false
    private val play by lazy { Play(compose) }
    @After fun stop() = play.close()

    @Before fun phone() {
        shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // The microphone hears 7s every 20 ms; the speaker notes when the other side's 9s arrive.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // The sleep paces reads like a real microphone; each read fills the whole requested
            // range.
            override fun readInByteArray(b: ByteArray, o: Int, n: Int, blocking: Boolean): Int { Thread.sleep(20); b.fill(7, o, o + n); return n }
        })
        // Only buffers made wholly of 9s count, so the phone's own 7s never set it.
        ShadowAudioTrack.addAudioDataListener { _, b, _ -> if (b.isNotEmpty() && b.all { it == 9.toByte() }) played = true }
    }

    /**
     * call reads the server's record of a call; party posts an action as the other side.
     */
    private fun call(id: String) = Play.party("GET", "/call?id=$id")
    private fun party(what: String, id: String) = Play.party("POST", "/call/$what", JSONObject().put("id", id))
    private fun face(i: Intent) = Robolectric.buildActivity(Face::class.java, i).setup()
    /**
     * Reads a private field by reflection.
     */
    private fun field(f: Any, name: String) = f.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(f)
    /**
     * Link's static player, which is null when nothing rings.
     */
    private fun ring() = Link::class.java.getDeclaredField("ring").apply { isAccessible = true }.get(null) as MediaPlayer?
    private fun hold(p: Play) = generateSequence { shadowOf(p.app).nextStartedService }.first { it.component?.className == Hold::class.java.name }

    @Test // 11: Home's Call and FaceCall open Face for the address, sound only and video
    fun callFromHome() {
        val p = play.start().signIn(bo)
        compose.onNodeWithText("FaceCall a Quillmere address").performTextReplacement(ada)
        // Each pair is a button and the video extra it should send. The default passed to
        // getBooleanExtra is the opposite value, so a missing extra fails.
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
        // Spaces and capitals in the address still lead to the plain address shown below.
        val f = face(Intent(p.app, Face::class.java).putExtra("to", " Ada@Quillmere.example ").putExtra("video", false))
        p.see(ada)
        p.tap("Voice call")
        p.see("Calling…")
        var id = ""
        // The private id stays empty until the server gives the call one.
        p.until("the call's id") { id = field(f.get(), "id") as String; id.isNotEmpty() }
        party("answer", id)
        // The prefix is awaited first, then the full text with the code the server holds.
        p.see("Security code ")
        p.see("Security code " + call(id).getString("code"))
        p.see("On the slow line")
        // 640 bytes of 9 sent as kind a over the server: the slow line.
        Play.party("POST", "/call/say", JSONObject().put("id", id).put("kind", "a").put("data", Base64.encodeToString(ByteArray(640) { 9 }, Base64.NO_WRAP)))
        p.until("the other's sound") { played }
        val mine = Base64.encodeToString(ByteArray(640) { 7 }, Base64.NO_WRAP)
        var udp = JSONObject()
        // Waits until the server has heard this phone's 640 bytes of 7, and keeps the UDP details
        // from that record.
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
        // With a token of n bytes the packet is 1 + n + 12 + 657 bytes, since 641 sealed bytes
        // gain a 16-byte tag.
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

    @Test // 17 and 20: the link rings; Decline tells the server and stops the ring; Answer talks with Hold in the foreground until the other side hangs up; a Decline during the answer's set-up starts nothing
    fun incoming() {
        val p = play.start().signIn(bo)
        // Makes this account the one that takes calls, which Link reads.
        Keep.put(p.app, "calls.slot", Accounts.list(p.app).first().slot)
        // Registers the default ringtone with a 60-second length so the shadow player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p.app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), ShadowMediaPlayer.MediaInfo(60000, 0))
        val link = Robolectric.buildService(Link::class.java).create().startCommand(0, 0)
        fun rings(): Pair<String, Intent> {
            val id = Play.party("POST", "/call/ring", JSONObject().put("from", ada).put("to", bo).put("video", true)).getString("id")
            // Both Link's ringing record and the player must show this call.
            p.until("the ring") { Link.ringing?.optString("id") == id && ring()?.isPlaying == true }
            // Notification 4's full-screen intent is what opens Face for the call.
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
        // The declined Face is torn down before the next ring.
        d.pause().stop().destroy()
        rings().let { id = it.first; i = it.second }
        val f = face(i)
        p.tap("Answer")
        var code = ""
        p.until("the code") { code = call(id).optString("code"); code.isNotEmpty() }
        p.see("Security code $code")
        assertEquals(null, ring())
        // Builds Hold from the intent Face started and checks its foreground notification title.
        val h = Robolectric.buildService(Hold::class.java, hold(p)).create().startCommand(0, 0).get()
        assertEquals("FaceCall with $ada", shadowOf(h).lastForegroundNotification.extras.getString("android.title"))
        party("end", id)
        p.until("the call to end here") { f.get().isFinishing }
        // Hold is stopped once the call ends.
        assertEquals(Hold::class.java.name, shadowOf(p.app).nextStoppedService.component?.className)
        // Decline while the answer is still being set up: nothing of the call starts afterwards.
        rings().let { id = it.first; i = it.second }
        val g = face(i)
        // Decline's click action is taken now, before Answer holds the main thread, so the test
        // thread can invoke it directly later.
        val decline = compose.onNodeWithText("Decline").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        // While the lock is held the server waits, so the answer is still in flight when tap
        // returns.
        synchronized(Servers.lock) { p.tap("Answer") }
        // A 20-second limit on waiting for the server to reach talking.
        val end = System.currentTimeMillis() + 20_000 // the answer taken, with the main thread held
        while (call(id).getString("state") != "talking") { check(System.currentTimeMillis() < end); Thread.sleep(20) }
        decline()
        g.pause().stop().destroy()
        // Gives any late call set-up about two seconds to run.
        repeat(100) { p.idle(); Thread.sleep(20) }
        // Audio mode still normal shows that nothing of the call started.
        assertEquals(AudioManager.MODE_NORMAL, p.app.getSystemService(AudioManager::class.java).mode)
        link.destroy()
    }

    @Test // Face's stages: a bad address and no account stop before asking; a declined ring ends with the note
    fun stages() {
        val p = play
        val to = { a: String -> Intent(p.app, Face::class.java).putExtra("to", a) }
        // No account yet, so Face stops before asking.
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
        // After a decline, Face stays open showing the note.
        assertFalse(f.get().isFinishing)
    }

    @Test // Wire: video is dropped while behind until a key frame; close ends the call once and refuses frames
    fun wireDrops() {
        val p = play
        var ends = 0
        val k = Base64.encodeToString(ByteArray(32), Base64.NO_WRAP)
        // The ends callback counts how often the wire ends.
        val w = Wire(Session(p.app, "c", "r", "s", "none"), "x", k, k, { _, _ -> }, { ends++ })
        // 41 sound frames queued so the next video frame finds the wire behind.
        repeat(41) { w.put('a', ByteArray(1)) }
        w.put('v', ByteArray(1)); assertTrue(w.behind)
        // A key frame clears behind; the next plain video frame sets it again.
        w.put('k', ByteArray(1)); assertFalse(w.behind)
        w.put('v', ByteArray(1)); assertTrue(w.behind)
        // The second close does not run the end callback again.
        w.close(); w.close()
        assertEquals(1, ends)
    }

    @Test // Udp: the relay is route 0; accepted senders and learned IP literals become probed routes up to 16; packets over 1200 bytes or not the other's are dropped; pictures and the line reach the app
    fun udpRules() {
        // Udp sends sealed with ks and takes packets sealed with kr, so the test uses the keys the
        // other way round.
        val ks = ByteArray(32) { 1 }; val kr = ByteArray(32) { 2 }; val pcm = ByteArray(640)
        fun gcm(mode: Int, k: ByteArray, iv: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(k, "AES"), GCMParameterSpec(128, iv)) }
        // Layout: token length 1, token 5, a 12-byte IV of zeros, then the kind and data sealed
        // together.
        fun seal(w: Char, d: ByteArray, k: ByteArray = kr) = byteArrayOf(1, 5) + ByteArray(12) + gcm(Cipher.ENCRYPT_MODE, k, ByteArray(12)).doFinal(byteArrayOf(w.code.toByte()) + d)
        // The 50 ms timeout lets got return null when nothing arrives.
        fun sock(a: String) = DatagramSocket(0, InetAddress.getByName(a)).apply { soTimeout = 50 }
        var port = 0
        // Skips other kinds, notes the sender's port, and decrypts from byte 14 with the IV in
        // bytes 2 to 13.
        fun DatagramSocket.got(w: Char): String? = runCatching { val b = DatagramPacket(ByteArray(1500), 1500); while (true) { receive(b); port = b.port
            val m = gcm(Cipher.DECRYPT_MODE, ks, b.data.copyOfRange(2, 14)).doFinal(b.data, 14, b.length - 14)
            if (m[0] == w.code.toByte()) return@runCatching String(m, 1, m.size - 1) } }.getOrNull() as String?
        fun DatagramSocket.put(w: Char, d: ByteArray, to: Int, k: ByteArray = kr) = seal(w, d, k).let { send(DatagramPacket(it, it.size, InetAddress.getByName("127.0.0.1"), to)) }
        // A 5-byte key is refused with IOException.
        assertThrows(IOException::class.java) { Udp("127.0.0.1", 9, ByteArray(5), kr, byteArrayOf(5), false) }
        val relay = sock("127.0.0.1"); val d = sock("127.0.0.1"); val x = sock("127.0.0.1"); val m = sock("127.0.0.1"); val n = DatagramSocket().apply { soTimeout = 50 }
        val u = Udp("127.0.0.1", relay.localPort, ks, kr, byteArrayOf(5), false)
        var shown = ""
        u.shown = { k, b -> shown = "$k${b.size}" }
        // Each try feeds 25 microphone frames, then waits for kind w.
        fun hear(s: DatagramSocket, w: Char): String { var r: String? = null; play.until("$w") { repeat(25) { u.mic(pcm) }; r = s.got(w); r != null }; return r!! }
        assertEquals("", hear(relay, 'H'))
        // L carries the address the relay saw, and its port becomes me.
        assertEquals("127.0.0.1:$port", hear(relay, 'L'))
        val me = port
        // 1170 bytes of data make a 1201-byte packet, so it is dropped; the next packet is sealed
        // with the wrong key; the 1169-byte one is exactly 1200 and gets through.
        relay.put('a', ByteArray(1170) { 8 }, me); relay.put('a', ByteArray(640) { 3 }, me, ks); relay.put('a', ByteArray(1169) { 9 }, me)
        play.until("the relayed sound") { u.ear(pcm); pcm[0] != 0.toByte() }
        assertEquals(9.toByte() to 2, pcm[0] to u.line)
        // x seals with the wrong key and is ignored; d is right and gets a probe.
        x.put('a', pcm, me, ks); d.put('a', pcm, me)
        hear(d, 'P'); d.put('a', pcm, me); hear(d, 'a')
        assertNull(x.got('P'))
        assertTrue(u.ear(pcm) && u.line == 3)
        (0 until 61).forEach { d.put('F', byteArrayOf('k'.code.toByte(), 0, 2, it.toByte(), 61) + ByteArray(1150), me) }
        play.until("the picture") { shown == "k70150" }
        // Of the two routes, only the IP literal m gets a probe; the host name is not probed.
        d.put('L', "relay.example:${n.localPort}\n127.0.0.1:${m.localPort}".toByteArray(), me)
        hear(m, 'P')
        assertNull(n.got('P'))
        // Relay, d and m plus .2 to .14 make 16 routes. .15 and .16 find the limit reached and are
        // not probed, though sound still arrives.
        for (i in 2..16) sock("127.0.0.$i").let { s -> s.put('P', pcm, me)
            if (i < 15) hear(s, 'P') else { d.put('a', ByteArray(640) { 4 }, me); play.until("4") { u.ear(pcm); pcm[0] == 4.toByte() }; repeat(25) { u.mic(pcm) }; assertNull(s.got('P')) } }
        u.close()
    }
}
