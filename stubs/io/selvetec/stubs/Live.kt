// Stand-in for the live media engine of the native core netcore (io.selvetec.core.Core.live*): a plain
// packet line without codecs or rate control, enough for io.selvetec.app.Udp to run a call over it.
//
// A datagram is: token length (1 byte) | token | iv (12) | AES-256-GCM under the sender's key of
// (what (1 byte) | data). A relay reads the token to pair the two phones of a call and forwards the
// datagram unchanged. what: 'H' hello, 'a' 640 bytes of sound, 'L' "host:port" of the sender,
// 'P' probe, 'K' keyframe wanted, 'F' a piece of a picture: kind | picture no. (2) | piece no. | pieces | bytes.
package io.selvetec.stubs

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Live {
    private const val MAX = 1200
    private const val UNKNOWN = 254

    private val random = SecureRandom()
    private var send: SecretKeySpec? = null
    private var recv: SecretKeySpec? = null
    private var token = ByteArray(0)
    private var hide = false
    private var local: ByteArray? = null
    private var theirs = ByteArray(0)
    private val out = ArrayDeque<Pair<Int, ByteArray>>()
    private val ear = LinkedBlockingQueue<ByteArray>()
    private val pictures = ArrayDeque<Pair<Char, ByteArray>>()
    private var now = 0L
    private var heard = 0L
    private var heardDirect = 0L
    private var direct = 0
    private var bad = false
    private var mics = 0
    private var sent = 0
    private var taking = -1
    private var pieces = arrayOfNulls<ByteArray>(0)
    private var kind = 'v'

    @Synchronized fun new(sendKey: ByteArray, recvKey: ByteArray, t: ByteArray): Boolean {
        del()
        if (sendKey.size != 32 || recvKey.size != 32 || t.size > 255) return false
        send = SecretKeySpec(sendKey, "AES"); recv = SecretKeySpec(recvKey, "AES"); token = t
        queue(0, 'H', ByteArray(0))
        return true
    }

    @Synchronized fun del() {
        send = null; recv = null; token = ByteArray(0); hide = false; local = null; theirs = ByteArray(0)
        out.clear(); ear.clear(); pictures.clear()
        now = 0; heard = 0; heardDirect = 0; direct = 0; bad = false; mics = 0; taking = -1
    }

    @Synchronized fun hide() { hide = true }

    @Synchronized fun local(text: ByteArray): Boolean {
        if (hide || send == null) return false
        local = text; queue(0, 'L', text)
        return true
    }

    @Synchronized fun mic(pcm: ByteArray, at: Long): Boolean {
        now = maxOf(now, at)
        // The sender's address goes again now and then, in case the first was lost.
        if (++mics % 50 == 0) local?.let { queue(0, 'L', it) }
        return queue(route(), 'a', pcm)
    }

    @Synchronized fun video(data: ByteArray, what: Int): Boolean {
        val room = MAX - 1 - token.size - 12 - 16 - 1 - 5
        val count = maxOf(1, (data.size + room - 1) / room)
        if (count > 255) return false
        sent = (sent + 1) and 0xFFFF
        for (i in 0 until count) {
            val piece = data.copyOfRange(i * room, minOf(data.size, (i + 1) * room))
            val head = ByteBuffer.allocate(5).put(what.toByte()).putShort(sent.toShort()).put(i.toByte()).put(count.toByte()).array()
            queue(route(), 'F', head + piece)
        }
        return true
    }

    @Synchronized fun probe(route: Int) { queue(route, 'P', ByteArray(0)) }

    /** The next datagram into [buf]: its route in the high bits, its length in the low 16. */
    @Synchronized fun out(buf: ByteArray): Int {
        val (route, p) = out.removeFirstOrNull() ?: return 0
        p.copyInto(buf)
        return (route shl 16) or p.size
    }

    /** Takes a datagram that came from [route]; false when it is not from the other phone. */
    @Synchronized fun inbound(data: ByteArray, len: Int, at: Long, route: Int): Boolean {
        val key = recv ?: return false
        val n = if (len > 0) data[0].toInt() and 0xFF else return false
        if (len < 1 + n + 12 + 16 + 1) return false
        val body = try {
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 1 + n, 12))
                doFinal(data, 1 + n + 12, len - 1 - n - 12)
            }
        } catch (_: Exception) { return false }
        now = maxOf(now, at); heard = now
        if (route in 1 until UNKNOWN) { direct = route; heardDirect = now }
        val rest = body.copyOfRange(1, body.size)
        when (body[0].toInt().toChar()) {
            'a' -> { if (ear.size > 25) ear.clear(); ear.add(rest) }
            'L' -> theirs = rest
            'K' -> bad = true
            'F' -> piece(rest)
        }
        return true
    }

    private fun piece(p: ByteArray) {
        if (p.size < 5) return
        val b = ByteBuffer.wrap(p)
        val what = (b.get().toInt() and 0xFF).toChar()
        val no = b.short.toInt() and 0xFFFF
        val i = b.get().toInt() and 0xFF
        val count = b.get().toInt() and 0xFF
        if (i >= count) return
        if (no != taking) {
            // A picture left unfinished asks the sender for a keyframe.
            if (taking >= 0 && pieces.any { it == null }) queue(route(), 'K', ByteArray(0))
            taking = no; kind = what; pieces = arrayOfNulls(count)
        }
        if (pieces.size != count) return
        pieces[i] = p.copyOfRange(5, p.size)
        if (pieces.all { it != null }) {
            pictures.addLast(kind to pieces.fold(ByteArray(0)) { a, x -> a + x!! })
            pieces = arrayOfNulls(0)
            if (pictures.size > 30) pictures.removeFirst()
        }
    }

    /** The next finished picture into [buf]: its kind in the top 8 bits, its length in the low 24. */
    @Synchronized fun show(buf: ByteArray): Int {
        while (true) {
            val (what, p) = pictures.removeFirstOrNull() ?: return 0
            if (p.size > buf.size) continue
            p.copyInto(buf)
            return (what.code shl 24) or p.size
        }
    }

    /** The other phone's "host:port" lines. */
    @Synchronized fun theirs(buf: ByteArray): Int {
        val n = minOf(theirs.size, buf.size)
        theirs.copyInto(buf, 0, 0, n)
        return n
    }

    /** Sound for the speaker into [pcm] (silence when none came) and the line: 0 none, 1 waiting, 2 relayed, 3 direct. */
    fun ear(pcm: ByteArray): Int {
        val got = ear.poll(20, TimeUnit.MILLISECONDS)
        if (got != null) got.copyInto(pcm, 0, 0, minOf(got.size, pcm.size)) else pcm.fill(0)
        return line()
    }

    /** The wanted bit rate in kbit/s in the low 16 bits, bit 30 when a keyframe is wanted. */
    @Synchronized fun want(): Int {
        val rate = if (line() >= 2) 800 else 0
        val key = if (bad) 0x4000_0000 else 0
        bad = false
        return rate or key
    }

    @Synchronized private fun line(): Int = when {
        send == null -> 0
        heardDirect > 0 && now - heardDirect < 3000 -> 3
        heard > 0 && now - heard < 5000 -> 2
        else -> 1
    }

    private fun route() = if (line() == 3) direct else 0

    private fun queue(route: Int, what: Char, data: ByteArray): Boolean {
        val key = send ?: return false
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            doFinal(byteArrayOf(what.code.toByte()) + data)
        }
        val p = byteArrayOf(token.size.toByte()) + token + iv + sealed
        if (p.size > MAX) return false
        if (out.size > 500) out.removeFirst()
        out.addLast(route to p)
        return true
    }
}
