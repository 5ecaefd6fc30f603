package io.selvetec.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.util.Base64
import android.view.TextureView
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import io.selvetec.core.Accounts
import io.selvetec.core.Core
import io.selvetec.core.Keep
import io.selvetec.core.Session
import io.selvetec.ui.SelvetecTheme
import java.io.IOException
import kotlin.concurrent.thread
import kotlinx.coroutines.delay
import org.json.JSONObject

// The FaceCall screen: ringing out, answering in, and the call itself.
class Face : ComponentActivity() {

    // The stages a call walks through; background threads change them
    // through runOnUiThread.
    private var stage by mutableStateOf("over") // over | ask | calling | ringing | talking
    private var who by mutableStateOf("")
    private var video by mutableStateOf(false)
    private var note by mutableStateOf("")
    private var code by mutableStateOf("")
    private var muted by mutableStateOf(false)
    private var loud by mutableStateOf(true)
    // The far picture's rotation (degrees) while talking.
    private var turn by mutableStateOf(0)
    // The line the call rides on: 2 = the fast server line, 3 = direct
    // between the phones. Polled once a second from the UDP engine.
    private var fast by mutableStateOf(0)

    // Everything that is torn down on hangup.
    private var started = false  // first teardown wins
    private var id = ""
    private var theirs = ""       // the other phone's public key
    private var session: Session? = null
    private var wire: Wire? = null
    private var udp: Udp? = null
    private var sound: Sound? = null
    private var sight: Sight? = null
    private var far: SurfaceTexture? = null
    private var near: SurfaceTexture? = null

    // Microphone (and camera) before the call, in one prompt.
    private var then: () -> Unit = {}
    private val allow = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Only the microphone decides. A refused camera does not stop the call, and the camera
        // start then fails into the sound-only note.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) then() else over("Nimbo needs the microphone for a call.")
    }

    private fun allowed(go: () -> Unit) {
        // Kept for the permission result, which arrives later on the UI thread.
        then = go
        val asked = arrayListOf(Manifest.permission.RECORD_AUDIO)
        // Only ask for the camera when the call is video.
        if (video) asked.add(Manifest.permission.CAMERA)
        allow.launch(asked.toTypedArray())
    }

    private fun session(slot: String) =
        Session(applicationContext, "YOUR_CLIENT_ID", "https://account.nimbo.example/app/callback",
            "openid offline_access urn:selvetec:scope:phone urn:ietf:params:oauth:scope:contacts", slot)

    // POST a call request to the server: null when there is no
    // signed-in account, the parsed body on 200, an IOException with the
    // server's own reason otherwise.
    private fun post(body: JSONObject): JSONObject? {
        // No session gives null, and both callers turn that into "Sign in to Nimbo first."
        val s = session ?: return null
        val r = s.call("POST", "https://account.nimbo.example/call", body) ?: return null
        if (r.status != 200)
            // The server's "error" text becomes the message that over() shows to the user.
            throw IOException(JSONObject(r.body).optString("error", "The call could not be made."))
        return JSONObject(r.body)
    }

    // Hang up: stop the engines, release the microphone, and tell the
    // server, so the other phone stops ringing.
    private fun over(why: String = "") {
        runOnUiThread {
            // Stage starts as "over" before any call, so `started` separates that initial state
            // from a real hangup. Only the first teardown runs, and later calls from threads or
            // onDestroy return here.
            if (stage == "over" && started) return@runOnUiThread
            started = true
            // Stop any held-ring alarm and release the hold. Harmless when
            // there is none.
            Link.quiet()
            Hold.off(this)
            note = why
            stage = "over"
            // Each handle is taken and nulled before it is closed. The poll loop in talk watches
            // `wire === w`, so nulling it ends that loop without a second teardown.
            val w = wire; wire = null; w?.close()
            sound?.stop()
            val u = udp; udp = null; u?.close()
            sight?.stop()
            sound = null; sight = null
            val s = session; val cid = id
            // "end" goes only when a call id exists. It is sent off the UI thread, and a network
            // failure is ignored because the call is over here anyway.
            if (s != null && cid.isNotEmpty()) thread {
                try { s.call("POST", "https://account.nimbo.example/call", JSONObject().put("what", "end").put("id", cid)) }
                catch (_: IOException) {}
            }
            // With a reason, the screen stays to show it and Close finishes. Without one, the
            // activity closes at once.
            if (why.isEmpty()) finish()
        }
    }

    // Derive keys, choose roles, start the voice line and the control
    // wire, and poll the server so a hangup ending the line elsewhere
    // tears the call down here too. Runs on a background thread.
    private fun talk(secret: String, caller: Boolean, relay: JSONObject?) {
        val d = Core.ask("call.keys", "secret" to secret, "public" to theirs, "id" to id, "caller" to caller)
        val tx: String; val rx: String
        // Each side sends with its own role's key and receives with the other's. The caller's tx
        // is the callee's rx, so both phones agree.
        if (caller) { tx = d.getString("caller"); rx = d.getString("callee") }
        else { tx = d.getString("callee"); rx = d.getString("caller") }
        val s = session ?: return
        var u: Udp? = null
        // No relay, or one that fails to set up, leaves u null, and the voice then goes over the
        // wire only.
        if (relay != null) try {
            u = Udp(relay.getString("host"), relay.getInt("port"),
                Base64.decode(tx, Base64.DEFAULT), Base64.decode(rx, Base64.DEFAULT),
                Base64.decode(relay.getString("token"), Base64.DEFAULT),
                Keep.get(this, "calls.hide") != null)
        } catch (_: Exception) { u = null }   // voice over the wire
        // The video leg draws the other's picture; it is handed the wire
        // as it stands when asked.
        // The wire is read through a lambda each time it is needed. It is set later on the UI
        // thread and nulled at hangup.
        val shown = if (video) Sight(this, u) { wire } else null
        // An 'r' frame carries the far picture's rotation, and turn is updated on the UI thread.
        u?.shown = { f, b -> if (shown != null) { shown.show(f, b, far); if (f == 'r') runOnUiThread { turn = shown.turn } } }
        val un = u
        // Microphone sound goes to the UDP line, and over the wire too
        // unless the UDP line is fast or direct.
        val sn = Sound(this, u, { b -> un?.mic(b); if ((un?.line ?: 0) < 2) wire?.put('a', b) })
        val cid = id
        // Frames off the wire: sound to the speaker, the rest to the picture.
        val onFrame: (Char, ByteArray) -> Unit = { f, b -> if (f == 'a') sn.play(b) else shown?.let { it.show(f, b, far); if (f == 'r') runOnUiThread { turn = it.turn } } }
        // The far end hung up.
        val ended = { over() }
        val w = Wire(s, cid, tx, rx, onFrame, ended)
        // Compose state and the engines start on the UI thread. Everything before this ran on the
        // background thread.
        runOnUiThread {
            // A Cancel or Decline during the set-up has torn the call down already: start nothing.
            if (stage == "over") { u?.close(); shown?.stop(); return@runOnUiThread }
            code = d.getString("code"); wire = w; udp = u
            // Hold the process for the length of the call.
            Hold.on(this, who)
            sound = sn; sight = shown; stage = "talking"
            // Start order: the wire and microphone first (the call
            // must survive a camera that will not start), then the
            // camera if the screen already gave us its surface.
            w.start(); sn.start()
            // The local surface may already exist. If it arrives later, the near Picture callback
            // starts the camera once stage is "talking".
            try { val nv = near; if (nv != null && shown != null) shown.start(nv) }
            catch (_: Exception) {
                // No camera: the call goes on with sound.
                note = "The camera could not be started; the call goes on with sound."
            }
        }
        // Poll so a hang-up on the other side ends the call here. Bound to
        // this call's own wire, so it starts from the UI thread once the block above has set it.
        runOnUiThread { thread {
            try {
                // The loop lasts only while this call's wire is current. A local hangup nulls it
                // and the loop ends quietly.
                while (wire === w) {
                    // The read timeout (40 s) is longer than the server's wait (25 s), so an
                    // unchanged long poll returns normally instead of failing.
                    val r = s.call("GET", "https://account.nimbo.example/call/state?id=$id&was=talking&wait=25", null, 40000) ?: break
                    if (r.status != 200 || JSONObject(r.body).optString("state") != "talking") break
                }
            } catch (_: IOException) {}
            // Only a call still on this wire is torn down here. After a local hangup this does
            // nothing.
            if (wire === w) over()
        } }
    }

    private fun ring(to: String) {
        allowed {
            stage = "calling"; who = to
            thread {
                try {
                    val kp = Core.ask("pair.key")
                    val res = post(JSONObject().put("what", "ring").put("to", to)
                        .put("pub", kp.getString("public")).put("video", video))
                        ?: throw IOException("Sign in to Nimbo first.")
                    id = res.getString("id")
                    // Wait for the other to answer, decline, or time out.
                    var state = "ringing"; var took = JSONObject()
                    // Cancel moves stage away from "calling" and ends the wait. The over() that
                    // follows then returns at once because the Cancel teardown already ran.
                    while (state == "ringing" && stage == "calling") {
                        val s = session
                        val r = s?.call("GET", "https://account.nimbo.example/call/state?id=$id&was=ringing&wait=25", null, 40000)
                            ?: throw IOException("Sign in to Nimbo first.")
                        // A body with no state counts as "ended", so the caller gives up rather
                        // than ringing forever.
                        took = JSONObject(r.body); state = took.optString("state", "ended")
                    }
                    if (state != "talking") { over("$to did not answer."); return@thread }
                    theirs = took.getString("pub")
                    talk(kp.getString("secret"), true, took.optJSONObject("relay"))
                } catch (e: Exception) { over(e.message ?: "The call could not be made.") }
            }
        }
    }

    private fun answer() {
        allowed {
            // The tap is the answer: the held-ring alarm stops here.
            Link.quiet()
            thread {
                try {
                    val kp = Core.ask("pair.key")
                    val res = post(JSONObject().put("what", "answer").put("id", id)
                        .put("pub", kp.getString("public")))
                        ?: throw IOException("Sign in to Nimbo first.")
                    talk(kp.getString("secret"), false, res.optJSONObject("relay"))
                } catch (e: Exception) { over(e.message ?: "The call could not be answered.") }
            }
        }
    }

    private fun decline() {
        // Decline stops the held-ring alarm too: the call is over here,
        // even before the server has heard.
        Link.quiet()
        val s = session; val cid = id
        thread { if (s != null) try { s.call("POST", "https://account.nimbo.example/call", JSONObject().put("what", "decline").put("id", cid)) } catch (_: IOException) {} }
        // Clearing id first means the over() from onDestroy sends no "end" for a call that was
        // declined.
        id = ""; finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        // Keep the screen on while the app shows the call.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val incoming = Link.ringing
        // The incoming ring is taken once and cleared, so a later launch cannot answer the same
        // call again.
        if (intent.action == "incoming" && incoming != null) {
            Link.ringing = null
            session = session(incoming.getString("slot"))
            id = incoming.getString("id"); theirs = incoming.getString("pub")
            who = incoming.getString("from"); video = incoming.optBoolean("video"); stage = "ringing"
        } else {
            val slot = Accounts.current(this) ?: Accounts.list(this).firstOrNull()?.slot
            // The address is trimmed and lowercased before it is checked and shown.
            who = (intent.getStringExtra("to") ?: "").trim().lowercase()
            // With no extra, an outgoing call defaults to video.
            video = intent.getBooleanExtra("video", true)
            // A valid address has 1–64 characters before a single @ and 3–253 after it, with no
            // whitespace.
            if (slot == null) note = "Sign in to the Nimbo app first."
            else if (!who.matches(Regex("[^@\\s]{1,64}@[^@\\s]{3,253}")))
                note = "That is not a Nimbo address."
            else { session = session(slot); stage = "ask" }
        }
        setContent { SelvetecTheme { Screen() } }
    }

    /**
     * Leaving the screen mid-call hangs up and tells the server.
     */
    override fun onDestroy() { if (stage != "over") over(); super.onDestroy() }

    @Composable
    private fun Picture(modifier: Modifier, turned: Int, ready: (SurfaceTexture?) -> Unit) {
        AndroidView(factory = { ctx ->
            TextureView(ctx).apply {
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) { ready(s) }
                    override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) {}
                    override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}
                    // Returning true lets the view release the texture. ready(null) clears far or
                    // near so nothing draws to it afterwards.
                    override fun onSurfaceTextureDestroyed(s: SurfaceTexture): Boolean { ready(null); return true }
                }
            }
        }, modifier = modifier, update = { it.rotation = turned.toFloat() })
    }

    @Composable
    private fun Screen() {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            if (video && stage == "talking") Picture(Modifier.align(Alignment.Center).fillMaxWidth().aspectRatio(4f / 3f), turn) { far = it }
            // The local preview surface exists from "ask" on, but the camera starts here only once
            // talking. Earlier it starts in talk().
            if (video && stage in listOf("calling", "talking", "ringing", "ask")) Picture(Modifier.align(Alignment.TopEnd).safeDrawingPadding().padding(12.dp).width(96.dp).aspectRatio(3f / 4f), 0) { near = it; if (it != null && stage == "talking") try { sight?.start(it) } catch (_: Exception) {} }
            Column(Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(who, color = Color.White, style = MaterialTheme.typography.headlineSmall)
                Text(when (stage) { "talking" -> "Security code $code" ; "ringing" -> if (video) "Incoming FaceCall" else "Incoming FaceCall, sound only"; "calling" -> "Calling…" ; "ask" -> "FaceCall" ; else -> note.ifEmpty { "The call ended." } }, color = Color.White.copy(alpha = 0.8f))
                // The code means nothing when nobody reads it aloud: say
                // why while the call stands.
                if (stage == "talking") Text("Read the code to each other once: the same on both phones means nobody is listening in.", color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
                // How the call travels, said quietly once it stands.
                if (stage == "talking") {
                    LaunchedEffect(Unit) {
                        // This loop is cancelled when the talking branch leaves composition, so
                        // polling stops with the call.
                        while (true) { fast = udp?.line ?: 0; delay(1000) }
                    }
                    Text(
                        when {
                            fast >= 3 -> "Direct between the phones"
                            fast == 2 -> "On the fast line"
                            else -> "On the slow line"
                        },
                        color = Color.White.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // A notice from the call itself, such as a camera that
                // would not start.
                if (stage == "talking" && note.isNotEmpty()) {
                    Text(note, color = Color.White)
                }
                Spacer(Modifier.weight(1f))
                val red = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                val green = ButtonDefaults.buttonColors(containerColor = Color(0xFF1A7F37))
                when (stage) {
                    "ringing" -> Row(horizontalArrangement = Arrangement.spacedBy(40.dp)) {
                        Button(onClick = { decline() }, shape = CircleShape, modifier = Modifier.size(96.dp), colors = red) { Text("Decline", color = Color.White) }
                        Button(onClick = { answer() }, shape = CircleShape, modifier = Modifier.size(96.dp), colors = green) { Text("Answer", color = Color.White) }
                    }
                    "calling" -> Button(onClick = { over() }, shape = CircleShape, modifier = Modifier.size(96.dp), colors = red) { Text("Cancel", color = Color.White) }
                    "talking" -> {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            OutlinedButton(onClick = { muted = !muted; sound?.muted = muted }) { Text(if (muted) "Muted" else "Mute", color = Color.White) }
                            OutlinedButton(onClick = { loud = !loud; sound?.speaker(loud) }) { Text(if (loud) "Speaker on" else "Speaker off", color = Color.White) }
                        }
                        Button(onClick = { over() }, shape = CircleShape, modifier = Modifier.size(96.dp), colors = red) { Text("End", color = Color.White) }
                    }
                    "ask" -> Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                        OutlinedButton(onClick = { finish() }) { Text("Cancel", color = Color.White) }
                        // Video is set before ring because allowed() reads it to decide whether to
                        // ask for the camera.
                        Button(onClick = { video = false; ring(who) }, colors = green) { Text("Voice call", color = Color.White) }
                        Button(onClick = { video = true; ring(who) }, colors = green) { Text("Video call", color = Color.White) }
                    }
                    else -> Button(onClick = { finish() }) { Text("Close", color = Color.White) }
                }
            }
        }
    }

    companion object {
        // Start a call to `address` from anywhere in the app.
        fun to(ctx: Context, address: String, video: Boolean) {
            // No action is set, so onCreate takes the outgoing branch.
            ctx.startActivity(Intent(ctx, Face::class.java).putExtra("to", address).putExtra("video", video))
        }
    }
}
