package io.selvetec.app

import android.os.SystemClock
import io.selvetec.core.Core
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** A live media line over UDP; the native core builds and reads the packets,
 *  this class moves them between the socket and the known routes. */
class Udp(host: String, port: Int, sendKey: ByteArray, recvKey: ByteArray,
          token: ByteArray, hide: Boolean) {
    @Volatile var line = 0
        private set

    private var mics = 0
    private val socket = DatagramSocket()
    /**
     * Matches the largest datagram accepted on receive; liveOut writes each outgoing packet here.
     */
    private val out = ByteArray(1200)
    /**
     * Reused for every picture, so each one is copied out before it is handed on.
     */
    private val picture = ByteArray(149120)

    /** Receives each finished picture with its kind */
    @Volatile var shown: (Char, ByteArray) -> Unit = { _, _ -> }

    /** Known peer addresses; the index is the route number the core uses */
    private val routes = CopyOnWriteArrayList<InetSocketAddress>()
    private val theirs = ByteArray(129)

    @Volatile
    private var open = true

    init {
        // The socket is closed here because a constructor that throws leaves no object to close
        // later.
        if (!Core.liveNew(sendKey, recvKey, token)) {
            socket.close()
            throw IOException("no line")
        }
        if (hide) Core.liveHide()
        // Resolves the first route, reports our local address unless hidden,
        // then feeds received datagrams to the core until closed.
        thread {
            try {
                val address = InetSocketAddress(InetAddress.getByName(host), port)
                routes.add(address)
                // Connecting a UDP socket sends nothing; it only picks the local address that
                // would route to the peer. The port reported is the receiving socket's port.
                if (!hide) DatagramSocket().use { s ->
                    s.connect(address)
                    // This strips an IPv6 scope suffix such as "%wlan0".
                    val me = s.localAddress.hostAddress?.substringBefore('%') ?: ""
                    Core.liveLocal("$me:${socket.localPort}".toByteArray())
                }
            } catch (e: Exception) {
                // If the name does not resolve, no route exists and nothing is ever received.
                return@thread
            }
            try {
                val buf = ByteArray(1500)
                val p = DatagramPacket(buf, buf.size)
                while (open) {
                    // receive() shrinks the packet length to the last datagram, so the full buffer
                    // is restored before each read.
                    p.setData(buf, 0, buf.size)
                    socket.receive(p)
                    if (p.length !in 1..1200) continue
                    val from = p.socketAddress as InetSocketAddress
                    val at = routes.indexOf(from)
                    // an accepted packet from an unknown address becomes a route
                    if (Core.liveIn(buf, p.length, SystemClock.elapsedRealtime(),
                            if (at < 0) 254 else at) && at < 0) reach(from)
                    // hand over every picture the core has finished
                    while (true) {
                        val sp = Core.liveShow(picture)
                        if (sp == 0) break
                        // The top 8 bits give the kind and the low 24 bits give the length;
                        // 0x76000400 means 'v' with 1024 bytes.
                        val kind = (sp ushr 24).toChar()
                        shown(kind, picture.copyOf(sp and 0x00FF_FFFF))
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    fun mic(pcm: ByteArray) {
        if (!open) return
        Core.liveMic(pcm, SystemClock.elapsedRealtime())
        flush()
        if (++mics % 25 == 0) learn()
    }

    /** Adds [at] as a route while there is room and probes it unless it is the first route. */
    @Synchronized
    private fun reach(at: InetSocketAddress) {
        var index = routes.indexOf(at)
        // Nothing is added before the first route exists, which keeps index 0 as the resolved
        // host. The cap is 16 routes.
        if (index < 0 && routes.size in 1..15) {
            routes.add(at)
            index = routes.size - 1
        }
        if (index > 0) Core.liveProbe(index)
    }

    /** Takes the peer's reported `host:port` lines and reaches those with a literal IP. */
    private fun learn() {
        val n = Core.liveTheirs(theirs)
        if (n <= 0) return
        for (part in String(theirs, 0, n).split('\n')) {
            val host = part.substringBeforeLast(':', "")
            val port = part.substringAfterLast(':').toIntOrNull() ?: continue
            if (port !in 1..65535) continue
            // Only IP literals pass, so getByName does no name lookup here.
            if (!host.contains(':') && !host.matches(Regex("""\d{1,3}(\.\d{1,3}){3}"""))) continue
            runCatching { reach(InetSocketAddress(InetAddress.getByName(host), port)) }
        }
    }

    fun video(kind: Char, data: ByteArray) {
        if (!open) return
        if (Core.liveVideo(data, kind.code)) flush(spread = true)
    }

    /** The low 16 bits of the core's request and whether its bit 30 is set */
    fun want(): Pair<Int, Boolean> {
        val w = Core.liveWant()
        return (w and 0xFFFF) to ((w and 0x4000_0000) != 0)
    }

    /** Sends every packet the core has queued; [spread] pauses briefly after every eighth. */
    @Synchronized
    private fun flush(spread: Boolean = false) {
        // Every caller shares the single [out] buffer, which is why sends are serialized.
        var n = 0
        while (true) {
            val d = Core.liveOut(out)
            if (d <= 0) return
            // The high bits give the route and the low 16 the length. A route index that is not
            // known drops that packet.
            val dst = routes.getOrNull(d ushr 16) ?: continue
            try {
                socket.send(DatagramPacket(out, d and 0xFFFF, dst))
                if (spread && ++n % 8 == 0) Thread.sleep(2)
            } catch (e: Exception) {
                // a lost packet is dropped
            }
        }
    }

    /** Fills [pcm] with received audio; true when the line is up. */
    fun ear(pcm: ByteArray): Boolean {
        if (!open) return false
        line = Core.liveEar(pcm)
        return line >= 2
    }

    fun close() {
        if (!open) return
        open = false
        line = 0
        // Closing the socket makes the blocked receive() throw, which ends the receiving thread.
        socket.close()
        Core.liveDel()
    }
}
