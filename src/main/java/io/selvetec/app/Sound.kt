/*
 * Runs a two-way voice path. start switches the phone into communication mode, builds a recorder
 * with echo cancelling and noise suppression where available, and builds a streaming track. One
 * thread passes each full recorded block to send. A second thread plays audio that Udp hands over
 * first, and otherwise plays blocks queued by play. stop clears the shared on flag, releases the
 * devices and restores normal audio mode.
 */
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

// Sound: records and plays speech, 16 kHz mono 16 bit.
class Sound(private val ctx: Context, private val udp: Udp?, private val send: (ByteArray) -> Unit) {
    private var mic: AudioRecord? = null
    private var out: AudioTrack? = null
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    /**
     * Both worker threads check this on each pass and end once stop clears it.
     */
    @Volatile private var on = false
    /**
     * Checked for each recorded block, so muting takes effect on the next 20 ms.
     */
    @Volatile var muted = false

    fun start() {
        val am = ctx.getSystemService(AudioManager::class.java)
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        speaker(true)
        // 2560 bytes is 80 ms at 16 kHz, 16 bit mono (32 000 bytes per second).
        val micBuffer = maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 2560)
        val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, micBuffer)
        // The effect is bound to the recorder's session; if create returns null, the field stays
        // null.
        if (AcousticEchoCanceler.isAvailable()) aec = AcousticEchoCanceler.create(rec.audioSessionId)?.apply { setEnabled(true) }
        if (NoiseSuppressor.isAvailable()) ns = NoiseSuppressor.create(rec.audioSessionId)?.apply { setEnabled(true) }

        val trk = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(6 * 1280).setTransferMode(AudioTrack.MODE_STREAM).build()

        mic = rec; out = trk
        on = true
        rec.startRecording(); trk.play()
        // Records in blocks of 640 bytes (20 ms); while muted, zeros are sent
        thread { val buf = ByteArray(FRAME); while (on) {
            // A negative count ends the thread, and a short read is dropped, so only full 640-byte
            // blocks are sent.
            val n = rec.read(buf, 0, buf.size); if (n < 0) break
            if (n == buf.size) {
            // The copy is needed because buf is overwritten by the next read.
            send(if (muted) ByteArray(FRAME) else buf.copyOf())
            }
        } }
        // Playback: Udp audio comes before the queue that play() fills
        thread { val heard = ByteArray(FRAME); while (on) {
            // While Udp supplies audio, queued blocks are discarded so they are not played late.
            if (udp != null && udp.ear(heard)) { slow.clear(); trk.write(heard, 0, FRAME); continue }
            // The 40 ms poll keeps the loop rechecking on even when nothing arrives.
            slow.poll(40, TimeUnit.MILLISECONDS)?.let { trk.write(it, 0, it.size) }
        } }
    }
    private val slow = LinkedBlockingQueue<ByteArray>()
    // A backed-up queue is dropped
    fun play(data: ByteArray) { if (slow.size > 25) slow.clear(); slow.add(data) }

    fun speaker(loud: Boolean) {
        val am = ctx.getSystemService(AudioManager::class.java)
        // From Android 12 the device is chosen from the communication list; if none matches, the
        // route is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val want = if (loud) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            am.availableCommunicationDevices.firstOrNull { it.type == want }
                ?.let { am.setCommunicationDevice(it) }
        } else {
            @Suppress("DEPRECATION") am.isSpeakerphoneOn = loud
        }
    }

    fun stop() {
        on = false
        // A throw here skips the remaining releases, but the effects are still released below.
        try { mic?.stop(); mic?.release(); out?.stop(); out?.release() } catch (_: Exception) {}
        aec?.release(); ns?.release()
        val am = ctx.getSystemService(AudioManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
        am.mode = AudioManager.MODE_NORMAL
    }
}
