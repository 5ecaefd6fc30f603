package io.selvetec.app

import android.util.Base64
import io.selvetec.core.Http
import io.selvetec.core.Session
import java.io.DataInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingDeque
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/** A call relayed over two HTTP streams, one up and one down. Every frame is
 *  sealed with AES-GCM under a counter nonce, with its kind byte as associated data. */
class Wire(
    private val session: Session,
    private val id: String,
    sendKey: String,
    recvKey: String,
    /** Receives each opened frame with its kind */
    private val got: (Char, ByteArray) -> Unit,
    private val ended: () -> Unit,
) {
    private var down: HttpURLConnection? = null
    private var up: HttpURLConnection? = null
    private val out = SecretKeySpec(Base64.decode(sendKey, Base64.NO_WRAP), "AES")
    private val inn = SecretKeySpec(Base64.decode(recvKey, Base64.NO_WRAP), "AES")
    private val queue = LinkedBlockingDeque<Frame>()

    @Volatile
    private var open = true

    /** Set while video frames are being dropped; cleared by the next 'k' frame. */
    @Volatile
    var behind = false
        private set

    /** 12-byte nonce: four zero bytes and the frame counter */
    private fun iv(n: Long): ByteArray = ByteBuffer.allocate(12).putInt(0).putLong(n).array()

    fun start() {
        thread { send() }; thread { receive() }
    }

    /** Queues a frame for sending. Video is dropped while behind, other frames once the queue is full. */
    fun put(kind: Char, data: ByteArray) {
        if (!open) return
        // After one 'v' is dropped, every later 'v' is dropped until a 'k' is queued.
        if (kind == 'v' && (behind || queue.size > 40)) {
            behind = true
            return
        }
        if (kind == 'k') behind = false
        // Above 400 queued frames, every kind is dropped, 'k' included.
        if (queue.size > 400) return
        queue.add(Frame(kind, data))
    }

    /** Seals queued frames and streams them up until closed. */
    private fun send() {
        try {
            val tok = session.token()
            // With no token, no connection is attempted.
            if (tok.isEmpty()) throw IOException("signed out")
            val c = Http.open(
                "POST",
                "https://relay.example/call/up?id=$id",
                tok,
                30000,
            )
            // Chunked mode lets frames stream as written, with no total length; 0 picks the
            // default chunk size.
            up = c; c.doOutput = true; c.setChunkedStreamingMode(0)
            c.setRequestProperty("Content-Type", "application/octet-stream")
            val stream = c.outputStream
            var n = 0L
            while (open) {
                val f = queue.take()
                // 'x' ends the upload unsealed, so it never advances the counter. A frame of kind
                // 'x' passed to put() ends the upload the same way.
                if (f.kind == 'x') break
                val ci = Cipher.getInstance("AES/GCM/NoPadding")
                ci.init(Cipher.ENCRYPT_MODE, out, GCMParameterSpec(128, iv(n++)))
                ci.updateAAD(byteArrayOf(f.kind.code.toByte()))
                val sealed = ci.doFinal(f.data)
                // The header is the kind byte and the sealed length as a big-endian int; a
                // 100-byte payload gives 116 with the tag.
                stream.write(ByteBuffer.allocate(5).put(f.kind.code.toByte()).putInt(sealed.size).array())
                stream.write(sealed); stream.flush()
            }
            stream.close(); c.responseCode
        } catch (e: Exception) {
        }
        close()
    }

    /** The peer's frames, opened here one at a time in order. */
    private fun receive() {
        try {
            val tok = session.token()
            if (tok.isEmpty()) throw IOException("signed out")
            val c = Http.open(
                "GET",
                "https://relay.example/call/down?id=$id",
                tok,
                30000,
            )
            down = c
            if (c.responseCode != 200) throw IOException("no stream")
            val inp = DataInputStream(c.inputStream)
            var n = 0L
            while (open) {
                val kind = inp.readUnsignedByte().toChar()
                val len = inp.readInt()
                // 16 is a bare tag for an empty payload; the upper bound limits what a bad length
                // can allocate.
                if (len !in 16..2_000_000) throw IOException("not a frame")
                val sealed = ByteArray(len).also { inp.readFully(it) }
                val ci = Cipher.getInstance("AES/GCM/NoPadding")
                ci.init(Cipher.DECRYPT_MODE, inn, GCMParameterSpec(128, iv(n++)))
                ci.updateAAD(byteArrayOf(kind.code.toByte()))
                // got() runs on this reading thread, so a slow callback delays reading.
                got(kind, ci.doFinal(sealed))
            }
        } catch (e: Exception) {
        }
        close()
    }

    fun close() {
        // open is cleared first so put() refuses new frames; the queue is emptied so 'x' is the
        // next frame taken.
        if (!open) return; open = false; queue.clear(); queue.add(
            Frame(
                'x',
                ByteArray(0),
            ),
        ) // wakes the sender so it ends the upload
        // Disconnecting also ends the reads that block in receive().
        thread {
            try {
                up?.disconnect(); down?.disconnect()
            } catch (e: Exception) {
            }
        }
        // The open check means this runs once, whichever side closes first.
        ended()
    }

    /** A frame before sealing: its kind and payload. */
    private class Frame(
        val kind: Char,
        val data: ByteArray,
    )
}
