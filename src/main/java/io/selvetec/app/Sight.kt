/*
 * Streams the local camera out as H.264 and decodes and shows the pictures that arrive from the
 * other side. start picks a camera, builds a surface-fed encoder and opens a capture session that
 * feeds both the encoder and the preview; a separate thread runs drain, which pulls encoded
 * buffers and routes them to Udp or Wire. show handles incoming messages: 'r' sets the rotation,
 * 'c' creates the decoder, and any other kind is decoded onto the screen. The on flag and the
 * surfaces list are shared between these paths, and stop clears both. A decoder exists only after
 * a 'c' message with a screen, so frames before that are dropped.
 */
package io.selvetec.app

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

// Sight: sends the camera picture as H.264 at 640x480 over Wire or Udp, and decodes and shows the pictures received.
class Sight(private val ctx: Context, private val udp: Udp?, private val wire: () -> Wire?) {
    /**
     * Camera callbacks and the repeating request run on this thread's looper; stop quits it.
     */
    private val back = HandlerThread("camera").apply { start() }
    private var camera: CameraDevice? = null
    private var coder: MediaCodec? = null
    /** The encoder's input, the preview's and the decoder's output surfaces, released at stop. */
    private val surfaces = CopyOnWriteArrayList<Surface>()
    /**
     * Read by the drain thread on each pass; clearing it ends drain within one 100 ms dequeue
     * timeout.
     */
    @Volatile private var on = false
    @Volatile var turn = 0   // picture rotation in degrees, set by the other side with 'r'

    fun start(preview: SurfaceTexture) {
        val cm = ctx.getSystemService(CameraManager::class.java)
        // A front-facing lens is preferred, then the first camera; with no cameras at all, start
        // returns before any codec or surface is created.
        val cam = cm.cameraIdList.firstOrNull {
            cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_FRONT
        } ?: cm.cameraIdList.firstOrNull() ?: return
        // Defaults to 0 when unreported; drain sends this value with every keyframe.
        val sensor = cm.getCameraCharacteristics(cam).get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        val m = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, W, H)
        m.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        // 700_000 bit/s matches the initial rate of 700 kbit/s held below.
        m.setInteger(MediaFormat.KEY_BIT_RATE, 700_000); m.setInteger(MediaFormat.KEY_FRAME_RATE, 20)
        // Asks for a keyframe every 2 seconds, which at 20 fps is every 40 frames.
        m.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
        val e = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        e.configure(m, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // The input surface has to be created after configure and before start.
        val encSurface = e.createInputSurface().also { surfaces.add(it) }
        e.start(); coder = e
        on = true
        wire()?.put('r', sensor.toString().toByteArray())   // send the rotation before the first frame
        // drain starts before the camera opens and simply times out on dequeue until frames
        // arrive.
        thread { drain(e, sensor) }
        val previewSurface = Surface(preview.apply { setDefaultBufferSize(W, H) }).also { surfaces.add(it) }

        cm.openCamera(cam, object : CameraDevice.StateCallback() {
            override fun onOpened(c: CameraDevice) {
                camera = c
                // Both targets are on one request, so every captured frame reaches both the
                // preview and the encoder.
                val req = c.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                    addTarget(encSurface); addTarget(previewSurface)
                }
                c.createCaptureSession(listOf(encSurface, previewSurface), object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(s: CameraCaptureSession) { try { s.setRepeatingRequest(req.build(), null, Handler(back.looper)) } catch (_: Exception) {} }
                    override fun onConfigureFailed(s: CameraCaptureSession) {}
                }, Handler(back.looper))
            }
            override fun onDisconnected(c: CameraDevice) { c.close() }
            override fun onError(c: CameraDevice, error: Int) { c.close() }
        }, Handler(back.looper))
    }

    /**
     * Whether the previous frame went over Udp; comparing it with the current route detects a
     * switch.
     */
    private var fast = false
    private var rate = 700          // current target bitrate in kbit/s
    /**
     * Replaced each time the encoder emits a codec-config buffer.
     */
    private var setup = ByteArray(0)  // SPS/PPS (codec config), sent again before every keyframe

    /**
     * The turn parameter shadows the field, so keyframes carry the sensor orientation from start,
     * not the value received in show.
     */
    private fun drain(e: MediaCodec, turn: Int) {
        val info = MediaCodec.BufferInfo(); var misses = 0
        try { while (on) {
            // A negative index (timeout or format change) is skipped, and the loop checks on
            // again.
            val ix = e.dequeueOutputBuffer(info, 100_000)
            if (ix < 0) continue
            val b = ByteArray(info.size)
            e.getOutputBuffer(ix)?.let { it.position(info.offset); it.get(b) }
            e.releaseOutputBuffer(ix, false)
            // With no Wire, the buffer is dropped and no routing or keyframe logic runs.
            wire()?.let {
                val viaUdp = udp != null && udp.line >= 2
                var needKey = (viaUdp != fast); fast = viaUdp   // a switch between Udp and Wire needs a keyframe
                var sleep = false
                if (udp != null && viaUdp) {
                    val (want, bad) = udp.want()
                    // Resuming from a paused rate needs a keyframe: with rate 0 and want 300,
                    // needKey is set and the bitrate becomes 300 000 bit/s.
                    if (bad || (want > 0 && rate == 0)) needKey = true
                    if (want > 0 && want != rate) e.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, want * 1000) })
                    rate = want
                    sleep = want == 0   // target bitrate 0: send no pictures
                }
                val send = { tag: Char, bytes: ByteArray -> if (udp != null && viaUdp) udp.video(tag, bytes) else it.put(tag, bytes) }
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) setup = b
                else if (!sleep) if (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0) {
                    // The order r, c, k lets the receiver set the rotation and create its decoder
                    // on 'c' before the keyframe is decoded.
                    send('r', turn.toString().toByteArray()); send('c', setup); send('k', b)
                } else send('v', b)
                // A forced keyframe takes precedence; misses only counts frames sent while Wire is
                // behind, so the 10th, 20th and so on of those request one.
                if (needKey) e.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
                // Wire is falling behind: ask for a keyframe on every tenth frame
                else if (!viaUdp && it.behind && ++misses % 10 == 0)
                    e.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
            }
        } } catch (_: Exception) {}
    }

    /**
     * Shares the lock with stop, so the decoder is never released while it is being fed.
     */
    @Synchronized
    fun show(kind: Char, data: ByteArray, screen: SurfaceTexture?) { try {
        if (kind == 'r') {
            // For example, "90" gives 90, while "400" or "abc" give 0.
            val deg = String(data).toIntOrNull()?.takeIf { it in 0..359 } ?: 0
            turn = deg; return
        }
        val dec = decoder
        if (kind == 'c') {   // codec config: create the decoder the first time
            // Once a decoder exists, later 'c' messages are ignored, and without a screen no
            // decoder is created.
            if (dec == null && screen != null) {
                val d = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                d.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, W, H), Surface(screen).also { surfaces.add(it) }, null, 0)
                d.start(); decoder = d; feed(d, data, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
            }
            return
        }
        if (dec == null) return
        feed(dec, data, 0)
        val info = MediaCodec.BufferInfo()
        // Renders every output that is ready without waiting; any negative code ends the loop.
        while (true) { val o = dec.dequeueOutputBuffer(info, 0); if (o < 0) break; dec.releaseOutputBuffer(o, true) }
    } catch (_: Exception) { try { decoder?.release() } catch (_: Exception) {} ; decoder = null } }
    private var decoder: MediaCodec? = null
    private fun feed(dec: MediaCodec, b: ByteArray, flags: Int) {
        // Waits up to 20 ms for an input buffer; if none is free, the data is lost.
        val ix = dec.dequeueInputBuffer(20_000); if (ix < 0) return
        dec.getInputBuffer(ix)?.apply { clear(); put(b) }
        // The presentation time is the monotonic clock in microseconds.
        dec.queueInputBuffer(ix, 0, b.size, System.nanoTime() / 1000, flags)
    }
    /**
     * A throw in any step skips the remaining releases; the surfaces are released and the camera
     * thread is quit regardless.
     */
    @Synchronized
    fun stop() { on = false; try { camera?.close(); coder?.stop(); coder?.release(); decoder?.stop(); decoder?.release() } catch (_: Exception) {}
        // The list holds the encoder input, the preview and every decoder surface created by show.
        decoder = null; surfaces.forEach { it.release() }; surfaces.clear(); back.quitSafely() }
}
