/*
 * Loads the netcore native library when the object is first used and exposes its entry points. ask
 * wraps the text-based call: it builds one JSON request, sends it and unpacks the reply. The live
 * functions pass byte arrays straight to native code.
 */
package io.selvetec.core

import java.io.IOException
import org.json.JSONObject

/** The native core. */
object Core {
    init {
        System.loadLibrary("netcore")
    }

    @JvmStatic external fun call(request: String): String?

    // -- live ----------------------------------------------------------------

    @JvmStatic external fun liveWant(): Int

    @JvmStatic external fun liveNew(sendKey: ByteArray, recvKey: ByteArray, token: ByteArray): Boolean

    @JvmStatic external fun liveOut(data: ByteArray): Int

    @JvmStatic external fun liveIn(data: ByteArray, len: Int, now: Long, route: Int): Boolean

    @JvmStatic external fun liveMic(pcm: ByteArray, now: Long): Boolean

    @JvmStatic external fun liveHide()

    @JvmStatic external fun liveShow(out: ByteArray): Int

    @JvmStatic external fun liveTheirs(out: ByteArray): Int

    @JvmStatic external fun liveEar(pcm: ByteArray): Int

    @JvmStatic external fun liveProbe(route: Int)

    @JvmStatic external fun liveVideo(data: ByteArray, what: Int): Boolean

    @JvmStatic external fun liveDel()

    @JvmStatic external fun liveLocal(text: ByteArray): Boolean

    /** Runs one call: `{"fn": "...", ...}`, answering its "ok" object. Throws when it carried an error. */
    fun ask(fn: String, vararg with: Pair<String, Any?>): JSONObject {
        // Each pair becomes a key next to fn, and org.json drops keys whose value is null. A null
        // reply or an error key becomes an IOException; otherwise the ok object is returned.
        val body = JSONObject().put("fn", fn).apply { for ((k, v) in with) put(k, v) }
        val reply = JSONObject(call(body.toString()) ?: throw IOException("That did not work. Try again."))
        if (reply.has("error")) throw IOException(reply.getString("error"))
        return reply.getJSONObject("ok")
    }
}
