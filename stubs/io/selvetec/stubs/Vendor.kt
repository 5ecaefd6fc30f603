// Stand-in for the account server https://account.vendor.example: /me and its sign-in asks,
// grants and phone, /keys/me, /me/password, /devices and /devices/lock, the text relay, the
// link's long poll, find answers and pairing. Every path wants a bearer token.
package io.selvetec.stubs

import io.selvetec.stubs.Servers.appSeconds
import io.selvetec.stubs.Servers.b64
import io.selvetec.stubs.Servers.bytes
import io.selvetec.stubs.Servers.core
import io.selvetec.stubs.Servers.lock
import io.selvetec.stubs.Servers.proof
import io.selvetec.stubs.Servers.state
import io.selvetec.stubs.Servers.who
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object Vendor {
    fun serve(q: Req): Res {
        val route = q.method + " " + q.path
        // The link waits on the lock, so it takes it itself.
        if (route == "GET /link") return link(q)
        val body = if (q.method == "POST") q.json() else JSONObject()
        return synchronized(lock) {
            val (a, token) = who(q)
            val r = when (route) {
                "GET /me" -> ok(JSONObject().put("email", a.email).put("vault", a.vault != null)
                    .put("phones", jsonList(a.phones.values.map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")) }))
                    .put("grants", jsonList(a.grants.map { JSONObject().put("id", it.key).put("name", it.value) })))
                "GET /me/approvals" -> ok(JSONObject().put("approvals", jsonList(state.asks.values
                    .filter { it.email == a.email && it.state == "waiting" }
                    .map { JSONObject().put("id", it.id).put("name", it.name).put("where", it.where) })))
                "POST /me/approvals/answer" -> answer(a, body)
                "POST /me/grants/end" -> {
                    body.optJSONArray("ids")?.strings()?.forEach { a.grants.remove(it) } ?: no(400, "Say which sign-ins to end.")
                    ok()
                }
                "POST /me/phone" -> {
                    proof(a, body.str("current"), body.str("code"))
                    point(body.str("key"))
                    val id = Servers.id("phone")
                    a.phones[id] = JSONObject().put("id", id).put("name", body.str("name").ifEmpty { "A phone" }).put("key", body.str("key"))
                    ok(JSONObject().put("id", id))
                }
                "POST /me/phone/del" -> {
                    val phone = a.phones[body.str("id")] ?: no(404, "That phone is not linked to this account.")
                    if (!signed(phone.getString("key"), q.text, q.header("Phone-Signature").orEmpty()))
                        no(403, "It was not confirmed on that phone.")
                    a.phones.remove(phone.getString("id"))
                    ok()
                }
                "GET /keys/me" -> {
                    val vault = a.vault ?: no(404, "Set up your recovery key on your account page first.")
                    ok(JSONObject().put("vault", vault).apply { a.mail?.let { put("mail", it) } })
                }
                "POST /me/password" -> {
                    proof(a, body.str("current"), body.str("code"))
                    if (body.str("secret").length < 8) no(400, "The new password needs at least 8 characters.")
                    a.password = body.str("secret")
                    // Every other sign-in ends, computers' included; this one stays.
                    state.refresh.values.filter { it.email == a.email && it.family != token.family }.map { it.family }
                        .toSet().forEach { Harbor.end(it) }
                    a.grants.clear()
                    ok()
                }
                "GET /devices" -> ok(JSONObject().put("devices", jsonList(a.computers.values.map {
                    JSONObject().put("id", it.id).put("name", it.name).put("model", it.model).put("state", it.state)
                        .put("erased", it.erased ?: JSONObject.NULL).put("keys", it.keys)
                })))
                "POST /devices/lock" -> lock(a, body)
                "POST /relay/on" -> {
                    a.relayKey = b64(bytes(32))
                    a.said.clear()
                    ok(JSONObject().put("key", a.relayKey))
                }
                "POST /relay/off" -> { a.relayKey = null; ok() }
                "POST /relay/say" -> {
                    val key = a.relayKey ?: no(409, "The text relay is off.")
                    val text = try { core("box.open", "mk" to key, "sealed" to body.str("sealed"), "purpose" to "sms").getString("text") }
                        catch (e: Exception) { no(403, "That was not sealed with the relay's key.") }
                    a.said += text
                    ok()
                }
                "POST /find/answer" -> {
                    val f = state.finds[body.str("id")]?.takeIf { it.email == a.email && it.what == "locate" }
                        ?: no(404, "Nobody asked where this phone is.")
                    if (body.str("sealed").isEmpty()) no(400, "The answer is empty.")
                    f.sealed = body.str("sealed")
                    ok()
                }
                "POST /pair" -> {
                    val p = state.pairings[body.str("id")]?.takeIf { it.state == "waiting" }
                        ?: no(404, "That code is not shown on any computer now. Show a new one.")
                    if (body.str("sealed").isEmpty()) no(400, "Nothing was handed over.")
                    p.state = "paired"; p.email = a.email; p.sealed = body.str("sealed")
                    p.grant = Servers.id("grant").also { a.grants[it] = p.name }
                    ok(JSONObject().put("name", p.name))
                }
                else -> no(404, "Nothing here.")
            }
            lock.notifyAll()
            r
        }
    }

    private fun answer(a: Acct, body: JSONObject): Res {
        val phone = a.phones[body.str("phone")] ?: no(403, "Set up this phone first.")
        val ask = state.asks[body.str("id")]?.takeIf { it.email == a.email && it.state == "waiting" }
            ?: no(404, "That sign-in is not waiting any more.")
        val yes = body.optBoolean("yes")
        val said = "approval:${ask.id}:${if (yes) "yes" else "no"}:${body.str("number")}"
        if (!signed(phone.getString("key"), said, body.str("sig"))) no(403, "The phone's signature does not check out.")
        if (!yes) { ask.state = "refused"; return ok() }
        if (body.str("number").trim() != ask.number) {
            ask.state = "refused"
            no(403, "Those are not the digits on the other screen, so the sign-in was refused.")
        }
        ask.state = "granted"
        ask.grant = Servers.id("grant").also { a.grants[it] = ask.name }
        return ok()
    }

    private fun lock(a: Acct, body: JSONObject): Res {
        val action = body.str("action")
        if (action !in listOf("lock", "none", "erase")) no(400, "Lock, unlock or erase?")
        val c = a.computers[body.str("id")] ?: no(404, "That computer is not on the account.")
        if (c.erased != null) no(409, "That computer has been erased.")
        proof(a, body.str("password"), body.str("code"))
        if (action == "erase" || c.state == "erase") {
            if (!body.has("at") || body.str("mac").isEmpty()) no(403, "This needs the computer's erase key.")
            val at = body.getLong("at")
            if (Math.abs(appSeconds() - at) > 600) no(403, "That request is too old. Try again.")
            val mac = core("erase.mac", "key" to c.erase, "id" to c.id, "at" to at, "word" to action).getString("mac")
            if (!MessageDigest.isEqual(mac.toByteArray(), body.str("mac").toByteArray())) no(403, "The erase key did not sign this.")
        }
        c.state = action
        return ok()
    }

    /** GET /link?wait=N: the account's events in order, each once, waiting up to N seconds for one. */
    private fun link(q: Req): Res = synchronized(lock) {
        val (a, _) = who(q)
        Servers.waitFor((q.query["wait"]?.toIntOrNull() ?: 0).coerceIn(0, 60)) {
            a.events.isNotEmpty() || state.access[q.bearer()] == null || Servers.state.accounts[a.email] !== a
        }
        who(q)
        val out = JSONArray(a.events.toList())
        a.events.clear()
        ok(JSONObject().put("events", out))
    }

    // -- the phone's passkey: P-256, x963 public key and DER signatures in Base64URL ------------

    private val p256: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
    }

    private fun url(s: String): ByteArray = try { Base64.getUrlDecoder().decode(s.trim().trimEnd('=')) } catch (_: Exception) { ByteArray(0) }

    /** The x963 key as a point on P-256, or a 400. */
    private fun point(key: String): ECPoint {
        val raw = url(key)
        if (raw.size != 65 || raw[0] != 4.toByte()) no(400, "That is not a P-256 public key.")
        val x = BigInteger(1, raw.copyOfRange(1, 33))
        val y = BigInteger(1, raw.copyOfRange(33, 65))
        val field = (p256.curve.field as java.security.spec.ECFieldFp).p
        val right = x.pow(3).add(p256.curve.a.multiply(x)).add(p256.curve.b).mod(field)
        if (y.pow(2).mod(field) != right) no(400, "That key is not on the curve.")
        return ECPoint(x, y)
    }

    fun signed(key: String, text: String, sig: String): Boolean = try {
        val pub = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point(key), p256))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(pub); update(text.toByteArray(Charsets.UTF_8)); verify(url(sig))
        }
    } catch (_: Exception) {
        false
    }
}
