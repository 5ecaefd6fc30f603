// Stand-in for the other parties, who act through the server as they would (no token needed;
// tests call these under https://account.vendor.example/party/):
//   POST /party/reset {}                          back to the seed
//   POST /party/expire {email}                    the account's access tokens run out (refresh stays)
//   POST /party/plan {email, drive}               the account's Drive plan: open|readonly|none
//   POST /party/apps {NAME: code, NAME.sha256: hex}  changes what latest.json publishes
//   POST /party/ask {email, name, where}          a computer asks to sign in -> {id, number}
//   GET  /party/ask?id=                           -> {state: waiting|granted|refused, grant}
//   POST /party/pair {name}                       a computer shows a pairing code -> {id, key, link}
//   GET  /party/pair?id=                          -> {state: waiting|paired, email, grant, mk (opened)}
//   POST /party/find {email, what}                the account page: ring|stop|locate -> {id}
//   GET  /party/find?id=                          -> {answered, text (the phone's answer, opened)}
//   POST /party/relay {email, command}            the account page sends a relay command -> {cid, sealed}
//   GET  /party/relay?email=                      -> {on, said: [what the phone said, opened]}
//   POST /party/contacts {email, set}             edits contacts server-side (ContactCard/set args)
//   GET  /party/contacts?email=                   -> {list: [cards]}
//   POST /party/call/ring {from, to, video}       another phone calls `to` -> {id}
//   POST /party/call/answer|decline|end {id}      the other phone answers, declines or hangs up
//   GET  /party/call?id=                          -> {state, code, heard: [{kind, data}] (frames opened),
//                                                    udp: {host, port, token, key} (its relay side, its sending key)}
//   POST /party/call/say {id, kind, data}         the other phone sends one frame (data Base64)
package io.selvetec.stubs

import io.selvetec.stubs.Servers.appSeconds
import io.selvetec.stubs.Servers.b64
import io.selvetec.stubs.Servers.core
import io.selvetec.stubs.Servers.enc
import io.selvetec.stubs.Servers.lock
import io.selvetec.stubs.Servers.state
import java.nio.ByteBuffer
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object Party {
    fun serve(q: Req): Res {
        val body = if (q.method == "POST") q.json() else JSONObject()
        val id = if (q.method == "GET") q.query["id"].orEmpty() else body.str("id")
        return synchronized(lock) {
            val r = when ("${q.method} ${q.path}") {
                "POST /party/reset" -> {
                    state.calls.values.forEach { it.relay?.close() }
                    Servers.state = State.seed()
                    ok()
                }
                "POST /party/expire" -> {
                    val a = state.account(body.str("email"))
                    state.access.values.filter { it.email == a.email }.forEach { it.until = 0 }
                    ok()
                }
                "POST /party/plan" -> { state.account(body.str("email")).drive = body.str("drive"); ok() }
                "POST /party/apps" -> { body.keys().forEach { state.apps.put(it, body.get(it)) }; ok() }
                "POST /party/ask" -> {
                    val a = state.account(body.str("email"))
                    val ask = Ask(Servers.id("ask"), a.email, body.str("name").ifEmpty { "A computer" }, body.str("where"),
                        "%02d".format(Servers.random.nextInt(100)))
                    state.asks[ask.id] = ask
                    a.events.add(JSONObject().put("kind", "approve").put("id", ask.id).put("name", ask.name))
                    ok(JSONObject().put("id", ask.id).put("number", ask.number))
                }
                "GET /party/ask" -> {
                    val ask = state.asks[id] ?: no(404, "No such ask.")
                    ok(JSONObject().put("state", ask.state).put("grant", ask.grant ?: JSONObject.NULL))
                }
                "POST /party/pair" -> {
                    val kp = core("pair.key")
                    val p = Pairing(Servers.id("pair"), body.str("name").ifEmpty { "A computer" }, kp.getString("secret"), kp.getString("public"))
                    state.pairings[p.id] = p
                    ok(JSONObject().put("id", p.id).put("key", p.public)
                        .put("link", "${Servers.VENDOR}/app/pair?id=${enc(p.id)}&key=${enc(p.public)}&name=${enc(p.name)}"))
                }
                "GET /party/pair" -> {
                    val p = state.pairings[id] ?: no(404, "No such pairing.")
                    val out = JSONObject().put("state", p.state).put("email", p.email ?: JSONObject.NULL).put("grant", p.grant ?: JSONObject.NULL)
                    p.sealed?.let { out.put("mk", core("pair.open", "secret" to p.secret, "sealed" to it).getString("text")) }
                    ok(out)
                }
                "POST /party/find" -> {
                    val a = state.account(body.str("email"))
                    val what = body.str("what")
                    if (what !in listOf("ring", "stop", "locate")) no(400, "Ring, stop or locate?")
                    val f = FindAsk(Servers.id("find"), a.email, what)
                    state.finds[f.id] = f
                    a.events.add(JSONObject().put("kind", "find").put("what", what).put("id", f.id))
                    ok(JSONObject().put("id", f.id))
                }
                "GET /party/find" -> {
                    val f = state.finds[id] ?: no(404, "No such find.")
                    val a = state.account(f.email)
                    val out = JSONObject().put("what", f.what).put("answered", f.sealed != null)
                    f.sealed?.let {
                        val mail = a.mail ?: no(409, "The account has no mail key.")
                        out.put("text", core("pgp.open", "mk" to a.mk, "secret" to mail.getString("secret"), "sealed" to it).getString("text"))
                    }
                    ok(out)
                }
                "POST /party/relay" -> {
                    val a = state.account(body.str("email"))
                    val key = a.relayKey ?: no(409, "The text relay is off.")
                    val command = JSONObject().put("v", 1).put("cid", Servers.id("cid")).put("at", appSeconds())
                    body.optJSONObject("command")?.let { c -> c.keys().forEach { command.put(it, c.get(it)) } }
                    val sealed = core("box.seal", "mk" to key, "text" to command.toString(), "purpose" to "sms").getString("sealed")
                    a.events.add(JSONObject().put("kind", "relay").put("sealed", sealed))
                    ok(JSONObject().put("cid", command.getString("cid")).put("sealed", sealed))
                }
                "GET /party/relay" -> {
                    val a = state.account(q.query["email"].orEmpty())
                    ok(JSONObject().put("on", a.relayKey != null).put("said", jsonList(a.said)))
                }
                "POST /party/contacts" -> {
                    val a = state.account(body.str("email"))
                    ok(Corvane.set(a, body.optJSONObject("set") ?: JSONObject()))
                }
                "GET /party/contacts" -> {
                    val a = state.account(q.query["email"].orEmpty())
                    ok(JSONObject().put("list", jsonList(a.cards.values.map { JSONObject(it.toString()) })))
                }
                "POST /party/call/ring" -> {
                    val from = state.account(body.str("from"))
                    val to = state.account(body.str("to"))
                    if (from === to) no(400, "That is its own address.")
                    val kp = core("pair.key")
                    val c = Nimbo.ring(from.email, to.email, kp.getString("public"), body.optBoolean("video"), 0)
                    c.secret = kp.getString("secret")
                    ok(JSONObject().put("id", c.id))
                }
                "POST /party/call/answer" -> {
                    val c = call(id)
                    if (c.state != "ringing" || c.party == 0) no(409, "That call is not ringing for the other phone.")
                    val kp = core("pair.key")
                    c.party = 1
                    c.secret = kp.getString("secret")
                    Nimbo.talk(c, kp.getString("public"))
                    ok()
                }
                "POST /party/call/decline" -> { call(id).let { if (it.state == "ringing") { it.party = 1; it.over("declined") } }; ok() }
                "POST /party/call/end" -> { call(id).let { if (it.state == "ringing" || it.state == "talking") it.over("ended") }; ok() }
                "GET /party/call" -> {
                    val c = call(id)
                    Nimbo.expire(c)
                    val out = JSONObject().put("state", c.state).put("from", c.from).put("to", c.to).put("video", c.video)
                    if (c.party >= 0 && c.pubs[0] != null && c.pubs[1] != null) {
                        out.put("code", keys(c).getString("code"))
                        val heard = JSONArray()
                        while (true) {
                            val f = c.toward[c.party].poll() ?: break
                            val kind = f[0].toInt().toChar()
                            heard.put(JSONObject().put("kind", kind.toString()).put("data",
                                try { b64(frame(c, Cipher.DECRYPT_MODE, c.heard++, kind, f.copyOfRange(5, f.size))) } catch (_: Exception) { JSONObject.NULL }))
                        }
                        out.put("heard", heard)
                        c.relay?.let { out.put("udp", it.offer(c.party).put("key", keys(c).getString(if (c.party == 0) "caller" else "callee"))) }
                    }
                    ok(out)
                }
                "POST /party/call/say" -> {
                    val c = call(id)
                    if (c.party < 0 || c.state != "talking") no(409, "The other phone is not talking on that call.")
                    val kind = body.str("kind").firstOrNull() ?: no(400, "Which kind of frame?")
                    val sealed = frame(c, Cipher.ENCRYPT_MODE, c.sent++, kind, Base64.getDecoder().decode(body.str("data")))
                    c.toward[1 - c.party].add(ByteBuffer.allocate(5 + sealed.size).put(kind.code.toByte()).putInt(sealed.size).put(sealed).array())
                    ok()
                }
                else -> no(404, "Nothing here.")
            }
            lock.notifyAll()
            r
        }
    }

    private fun call(id: String) = state.calls[id] ?: no(404, "No such call.")

    /** The other phone's call keys, as core's call.keys gives them to both phones. */
    private fun keys(c: Call): JSONObject = core("call.keys", "secret" to c.secret, "public" to c.pubs[1 - c.party],
        "id" to c.id, "caller" to (c.party == 0))

    /** Wire's frame sealing: AES-GCM, nonce = 4 zero bytes + counter, the kind byte as associated data. */
    private fun frame(c: Call, mode: Int, n: Long, kind: Char, data: ByteArray): ByteArray {
        val k = keys(c)
        val mine = if (c.party == 0) "caller" else "callee"
        val theirs = if (c.party == 0) "callee" else "caller"
        val key = Base64.getDecoder().decode(k.getString(if (mode == Cipher.ENCRYPT_MODE) mine else theirs))
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, ByteBuffer.allocate(12).putInt(0).putLong(n).array()))
            updateAAD(byteArrayOf(kind.code.toByte()))
            doFinal(data)
        }
    }
}
