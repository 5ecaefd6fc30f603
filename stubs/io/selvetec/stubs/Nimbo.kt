// Stand-in for the call servers: https://account.nimbo.example (/call ring, answer, decline, end;
// /call/state with its long wait), https://relay.example (/call/up and /call/down pass each
// side's frames to the other as they come) and the UDP relay on loopback that the answer offers.
package io.selvetec.stubs

import io.selvetec.stubs.Servers.b64
import io.selvetec.stubs.Servers.bytes
import io.selvetec.stubs.Servers.lock
import io.selvetec.stubs.Servers.realMs
import io.selvetec.stubs.Servers.state
import io.selvetec.stubs.Servers.who
import java.io.DataInputStream
import java.io.EOFException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The UDP relay of one call: one loopback port per side, each with its own token. A datagram
 * (Live.kt's form: token length, token, sealed rest) that carries its side's token goes unchanged
 * to the other side's last address; any other is dropped.
 */
class UdpRelay {
    // Bound where stubs/hosts points relay.example, like the HTTPS server.
    private val sockets = List(2) { DatagramSocket(InetSocketAddress(InetAddress.getByName("relay.example"), 0)) }
    private val peers = arrayOfNulls<SocketAddress>(2)
    private val raw = listOf(bytes(16), bytes(16))

    init {
        for (side in 0..1) thread(isDaemon = true, name = "stubs-udp") {
            val buf = ByteArray(1500)
            val token = raw[side]
            try {
                while (true) {
                    val p = DatagramPacket(buf, buf.size)
                    sockets[side].receive(p)
                    if (p.length < 1 + token.size || buf[0].toInt() != token.size ||
                        !buf.copyOfRange(1, 1 + token.size).contentEquals(token)) continue
                    peers[side] = p.socketAddress
                    val to = peers[1 - side] ?: continue
                    sockets[1 - side].send(DatagramPacket(buf, p.length, to))
                }
            } catch (_: Exception) {
            }
        }
    }

    /** What side 0 (the caller) or 1 (the callee) is told. */
    fun offer(side: Int): JSONObject = JSONObject().put("host", "relay.example")
        .put("port", sockets[side].localPort).put("token", b64(raw[side]))

    fun close() = sockets.forEach { it.close() }
}

/** One call. Side 0 is the caller, side 1 the callee; [party] is the side the server plays, or -1. */
class Call(val id: String, val from: String, val to: String, val video: Boolean, val pubs: Array<String?>, var party: Int) {
    @Volatile var state = "ringing"
    val rang = realMs()
    var relay: UdpRelay? = null
    /** Frames on their way to each side, as they came off the other side's /call/up. */
    val toward = listOf(LinkedBlockingQueue<ByteArray>(), LinkedBlockingQueue<ByteArray>())
    /** The party's own pair.key secret, and its counters for sealing and opening frames. */
    var secret = ""
    var sent = 0L
    var heard = 0L

    fun side(email: String) = if (email == from) 0 else if (email == to) 1 else -1
    /** Ends the call; a callee still ringing hears of it on the link. Call inside the lock. */
    fun over(why: String) {
        if (state == "ringing" && why != "declined" && party != 1)
            Servers.state.accounts[to]?.events?.add(JSONObject().put("kind", "call.end").put("id", id))
        state = why
        relay?.close()
    }
}

object Nimbo {
    private const val RING_MS = 60_000L

    fun serve(q: Req): Res {
        if (q.method == "GET" && q.path == "/call/state") return state(q)
        if (q.method != "POST" || q.path != "/call") no(404, "Nothing here.")
        val body = q.json()
        return synchronized(lock) {
            val (a, _) = who(q)
            val r = when (body.str("what")) {
                "ring" -> {
                    val to = body.str("to").trim().lowercase()
                    if (to == a.email) no(400, "That is your own address.")
                    if (state.accounts[to] == null) no(404, "Nobody takes FaceCalls at $to.")
                    if (body.str("pub").isEmpty()) no(400, "The call has no key.")
                    ok(JSONObject().put("id", ring(a.email, to, body.str("pub"), body.optBoolean("video"), -1).id))
                }
                "answer" -> {
                    val c = call(body, a, 1)
                    if (c.state != "ringing") no(409, "That call is over.")
                    if (body.str("pub").isEmpty()) no(400, "The answer has no key.")
                    ok(JSONObject().put("relay", talk(c, body.str("pub")).offer(1)))
                }
                "decline" -> { call(body, a, 1).let { if (it.state == "ringing") it.over("declined") }; ok() }
                "end" -> { call(body, a, -1).let { if (it.state == "ringing" || it.state == "talking") it.over("ended") }; ok() }
                else -> no(400, "Ring, answer, decline or end?")
            }
            lock.notifyAll()
            r
        }
    }

    /** A call of this account; [side] 1 means only the callee may do this, -1 either side. */
    private fun call(body: JSONObject, a: Acct, side: Int): Call {
        val c = state.calls[body.str("id")] ?: no(404, "There is no such call.")
        val mine = c.side(a.email)
        if (mine < 0 || (side >= 0 && mine != side) || mine == c.party) no(404, "There is no such call.")
        return c
    }

    /** Starts ringing [to]: its phone hears of it on the link. Call inside the lock. */
    fun ring(from: String, to: String, pub: String, video: Boolean, party: Int): Call {
        val c = Call(Servers.id("call"), from, to, video, arrayOf(pub, null), party)
        state.calls[c.id] = c
        if (party != 1) state.account(to).events.add(JSONObject().put("kind", "call").put("id", c.id).put("from", from)
            .put("pub", pub).put("video", video))
        return c
    }

    /** The callee answered with [pub]: the call stands, with a UDP relay for each side. */
    fun talk(c: Call, pub: String): UdpRelay {
        c.pubs[1] = pub
        c.state = "talking"
        return UdpRelay().also { c.relay = it }
    }

    /** Ringing that nobody answered ends after a minute. Call inside the lock. */
    fun expire(c: Call) {
        if (c.state == "ringing" && realMs() - c.rang > RING_MS) { c.over("missed"); lock.notifyAll() }
    }

    /** GET /call/state?id&was&wait: the call's state once it is not `was`, or after `wait` seconds. */
    private fun state(q: Req): Res = synchronized(lock) {
        val (a, _) = who(q)
        val c = state.calls[q.query["id"].orEmpty()]?.takeIf { it.side(a.email) >= 0 && it.side(a.email) != it.party }
            ?: no(404, "There is no such call.")
        val was = q.query["was"].orEmpty()
        Servers.waitFor((q.query["wait"]?.toIntOrNull() ?: 0).coerceIn(0, 60)) {
            expire(c); c.state != was || state.calls[c.id] !== c
        }
        val side = c.side(a.email)
        val out = JSONObject().put("state", c.state).put("video", c.video)
        c.pubs[1 - side]?.let { out.put("pub", it) }
        if (c.state == "talking") c.relay?.let { out.put("relay", it.offer(side)) }
        ok(out)
    }

    // -- relay.example: the frames of a call, streamed up by one side and down to the other ------

    fun relay(q: Req): Res? {
        val (c, side) = synchronized(lock) {
            val (a, _) = who(q)
            val c = state.calls[q.query["id"].orEmpty()] ?: no(404, "There is no such call.")
            val side = c.side(a.email)
            if (side < 0 || side == c.party) no(404, "There is no such call.")
            if (c.state != "talking") no(409, "That call is not standing.")
            c to side
        }
        when ("${q.method} ${q.path}") {
            "POST /call/up" -> {
                val inp = DataInputStream(q.x.requestBody)
                try {
                    while (c.state == "talking") {
                        val kind = inp.readUnsignedByte()
                        val len = inp.readInt()
                        if (len !in 16..2_000_000) break
                        val sealed = ByteArray(len).also { inp.readFully(it) }
                        c.toward[1 - side].add(java.nio.ByteBuffer.allocate(5 + len).put(kind.toByte()).putInt(len).put(sealed).array())
                    }
                } catch (_: EOFException) {
                } catch (_: Exception) {
                }
                return ok()
            }
            "GET /call/down" -> {
                q.x.responseHeaders.set("Content-Type", "application/octet-stream")
                q.x.sendResponseHeaders(200, 0)
                val out = q.x.responseBody
                try {
                    while (c.state == "talking") {
                        val frame = c.toward[side].poll(500, TimeUnit.MILLISECONDS) ?: continue
                        out.write(frame)
                        out.flush()
                    }
                } catch (_: Exception) {
                }
                try { out.close() } catch (_: Exception) {}
                return null
            }
            else -> no(404, "Nothing here.")
        }
    }
}
