/*
 * Wraps HttpURLConnection for one-shot requests. open sets the method, timeouts, the redirect
 * policy and an optional bearer header. bytes builds on open, sends an optional body and reads
 * back the status, the whole body and the ETag, then disconnects. send turns a text body into
 * UTF-8 bytes, calls bytes, and decodes the reply as UTF-8 text.
 */
package io.selvetec.core

import java.net.HttpURLConnection
import java.net.URL

object Http {
    const val JSON = "application/json"
    const val FORM = "application/x-www-form-urlencoded"

    fun open(method: String, url: String, bearer: String, waitMs: Int): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        // The connect timeout is fixed at 15 seconds; only the read timeout follows waitMs.
        c.connectTimeout = 15_000
        c.readTimeout = waitMs
        // Redirects are not followed; the caller decides where the bearer goes.
        c.instanceFollowRedirects = false
        if (bearer.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $bearer")
        return c
    }

    fun bytes(
        method: String,
        url: String,
        body: ByteArray? = null,
        type: String = JSON,
        bearer: String = "",
        waitMs: Int = 15_000,
        held: ((HttpURLConnection) -> Unit)? = null,
        range: String = "",
    ): Bytes {
        val c = open(method, url, bearer, waitMs)
        if (range.isNotEmpty()) c.setRequestProperty("Range", range)
        // held runs after the headers are set but before any body is written or the status is
        // read, so it can still change the request.
        held?.invoke(c)
        try {
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", type)
                // A fixed length from body.size means the body is streamed without being buffered.
                c.setFixedLengthStreamingMode(body.size)
                c.outputStream.use { it.write(body) }
            }
            val status = c.responseCode
            // Error statuses are read from errorStream, which can be null; a missing body becomes
            // an empty array and a missing ETag becomes "".
            val stream = if (status >= 400) c.errorStream else c.inputStream
            return Bytes(status, stream?.use { it.readBytes() } ?: ByteArray(0), c.getHeaderField("ETag") ?: "")
        } finally {
            c.disconnect()
        }
    }

    fun send(
        method: String,
        url: String,
        body: String? = null,
        type: String = JSON,
        bearer: String = "",
        waitMs: Int = 15_000,
    ): Reply {
        val bytes = body?.toByteArray(Charsets.UTF_8)
        return bytes(method, url, bytes, type, bearer, waitMs).let {
            Reply(it.status, String(it.body, Charsets.UTF_8))
        }
    }
}
