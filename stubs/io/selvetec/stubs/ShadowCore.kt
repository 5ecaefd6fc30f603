// Stand-in for the native library netcore that io.selvetec.core.Core loads: a Robolectric shadow of
// Core (listed in src/test/resources/robolectric.properties) whose natives run Crypto and Live.
package io.selvetec.stubs

import io.selvetec.core.Core
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Core::class)
class ShadowCore {
    companion object {
        @JvmStatic @Implementation fun call(request: String): String? = Crypto.call(request)
        @JvmStatic @Implementation fun liveWant(): Int = Live.want()
        @JvmStatic @Implementation fun liveNew(sendKey: ByteArray, recvKey: ByteArray, token: ByteArray): Boolean = Live.new(sendKey, recvKey, token)
        @JvmStatic @Implementation fun liveOut(data: ByteArray): Int = Live.out(data)
        @JvmStatic @Implementation fun liveIn(data: ByteArray, len: Int, now: Long, route: Int): Boolean = Live.inbound(data, len, now, route)
        @JvmStatic @Implementation fun liveMic(pcm: ByteArray, now: Long): Boolean = Live.mic(pcm, now)
        @JvmStatic @Implementation fun liveHide() = Live.hide()
        @JvmStatic @Implementation fun liveShow(out: ByteArray): Int = Live.show(out)
        @JvmStatic @Implementation fun liveTheirs(out: ByteArray): Int = Live.theirs(out)
        @JvmStatic @Implementation fun liveEar(pcm: ByteArray): Int = Live.ear(pcm)
        @JvmStatic @Implementation fun liveProbe(route: Int) = Live.probe(route)
        @JvmStatic @Implementation fun liveVideo(data: ByteArray, what: Int): Boolean = Live.video(data, what)
        @JvmStatic @Implementation fun liveDel() = Live.del()
        @JvmStatic @Implementation fun liveLocal(text: ByteArray): Boolean = Live.local(text)
    }
}
