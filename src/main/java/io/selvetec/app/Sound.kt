package io.selvetec.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

// Sound — Sprache aufnehmen und abspielen, 16 kHz mono 16 bit.
class Sound(private val ctx: Context, private val udp: Udp?, private val send: (ByteArray) -> Unit) {
    private var mic: AudioRecord? = null
    private var out: AudioTrack? = null
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    @Volatile private var on = false
    @Volatile var muted = false

    fun start() {
        val am = ctx.getSystemService(AudioManager::class.java)
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        speaker(true)
        // At least 2560 bytes, four 640-byte blocks.
        val mic4 = maxOf(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 2560)
        val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mic4)
        if (AcousticEchoCanceler.isAvailable()) aec = AcousticEchoCanceler.create(rec.audioSessionId)?.apply { setEnabled(true) }
        if (NoiseSuppressor.isAvailable()) ns = NoiseSuppressor.create(rec.audioSessionId)?.apply { setEnabled(true) }

        val trk = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(16000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(6 * 1280).setTransferMode(AudioTrack.MODE_STREAM).build()

        mic = rec; out = trk
        on = true
        rec.startRecording(); trk.play()
        val upd = udp
        // Aufnahme in Blöcken zu 640 Byte (20 ms); stumm geschaltet werden Nullen gesendet
        thread { val buf = ByteArray(640); while (on) {
            // A read error ends the thread; short reads are not sent.
            val n = rec.read(buf, 0, buf.size); if (n < 0) break
            if (n == buf.size) {
            // Copy, because buf is overwritten by the next read; 640 zero bytes are silence.
            val next: ByteArray = if (muted) ByteArray(640) else buf.copyOf()
            send(next)
            }
        } }
        // Wiedergabe: Udp-Audio hat Vorrang vor der Warteschlange aus play()
        thread { val ev = ByteArray(640); while (on) {
            // Once Udp audio arrives, queued Wire blocks are stale and are cleared.
            if (upd != null && upd.ear(ev)) { slow.clear(); trk.write(ev, 0, 640); continue }
            // The 40 ms timeout lets the loop notice stop.
            slow.poll(40, TimeUnit.MILLISECONDS)?.let { trk.write(it, 0, it.size) }
        } }
    }
    /**
     * More than 25 queued blocks, over 500 ms, are dropped together to cap delay.
     */
    private val slow = LinkedBlockingQueue<ByteArray>()
    // Staut sich die Warteschlange, wird sie verworfen
    fun play(data: ByteArray) { if (slow.size > 25) slow.clear(); slow.add(data) }

    fun speaker(loud: Boolean) {
        val am = ctx.getSystemService(AudioManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val want = if (loud) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            // If no device of that type is available, routing stays unchanged.
            am.availableCommunicationDevices.firstOrNull { it.type == want }
                ?.let { am.setCommunicationDevice(it) }
        } else {
            @Suppress("DEPRECATION") am.isSpeakerphoneOn = loud
        }
    }

    fun stop() {
        on = false
        try { mic?.stop(); mic?.release(); out?.stop(); out?.release() } catch (_: Exception) {}
        aec?.release(); ns?.release()
        val am = ctx.getSystemService(AudioManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
        am.mode = AudioManager.MODE_NORMAL
    }
}
