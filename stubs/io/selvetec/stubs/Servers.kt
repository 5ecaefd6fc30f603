// Stand-in for the seven servers the app calls by name (account.vendor, account.harbor,
// account.nimbo, relay, account.corvane, drive.storage, dl.vendor): one HTTPS server on
// 127.0.0.1:443 whose state lives in memory, seeded from stubs/seed.json.
package io.selvetec.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/** A refusal: the status and the reason for a person. */
class No(val status: Int, why: String) : Exception(why)

fun no(status: Int, why: String): Nothing = throw No(status, why)

/** An answer: status, body, content type and extra headers. */
class Res(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json",
          val headers: Map<String, String> = emptyMap())

fun ok(json: JSONObject = JSONObject()) = Res(200, json.toString().toByteArray())

/** One request, with its body read only when asked for (the call relay streams it). */
class Req(val x: HttpExchange) {
    val method: String = x.requestMethod
    val host: String = (x.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
    val path: String = x.requestURI.path
    val query: Map<String, String> = form(x.requestURI.rawQuery ?: "")
    val bytes: ByteArray by lazy { x.requestBody.readBytes() }
    val text: String get() = String(bytes, Charsets.UTF_8)
    fun header(name: String): String? = x.requestHeaders.getFirst(name)
    fun json(): JSONObject = try { JSONObject(text.ifEmpty { "{}" }) } catch (_: Exception) { no(400, "That was not JSON.") }
    fun form(): Map<String, String> = form(text)
    fun bearer(): String = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim().orEmpty()

    companion object {
        fun form(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
    }
}

/** The text of a field, "" when it is missing or JSON null (org.json's optString gives "null"). */
fun JSONObject.str(k: String): String = if (isNull(k)) "" else optString(k)

fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }

object Servers {
    private const val FLAG = "io.selvetec.stubs.up"
    const val VENDOR = "https://account.vendor.example"

    /** The folder with seed.json, tls.jks and apps/: where the trust store is, else ./stubs. */
    val dir: File get() = System.getProperty("io.selvetec.stubs.dir")?.let(::File)
        ?: System.getProperty("javax.net.ssl.trustStore")?.let(::File)?.takeIf { it.name == "tls.jks" }?.parentFile
        ?: File("stubs")
    val random = SecureRandom()
    /** One lock for all state; long polls wait on it and every change wakes them. */
    val lock = Object()
    lateinit var state: State

    /**
     * Starts the servers once per JVM. Each Robolectric sandbox has its own copy of this class, so
     * the guard is a System property; talk to the state from tests over HTTP (the /party/ paths).
     */
    @JvmStatic fun up() {
        synchronized(System.getProperties()) {
            if (System.getProperty(FLAG) != null) return
            synchronized(lock) { state = State.seed() }
            val pass = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "selvetec-stubs").toCharArray()
            val keys = KeyStore.getInstance("JKS").apply { File(dir, "tls.jks").inputStream().use { load(it, pass) } }
            val tls = SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, pass) }.keyManagers, null, null)
            }
            // The address that stubs/hosts gives the names (127.0.0.1 unless changed there).
            val at = InetSocketAddress(java.net.InetAddress.getByName("account.vendor.example"), 443)
            val server = try { HttpsServer.create(at, 64) }
                catch (e: java.net.BindException) { throw IllegalStateException("$at is taken: is another JVM running the stand-ins?", e) }
            server.httpsConfigurator = HttpsConfigurator(tls)
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stubs").apply { isDaemon = true } }
            server.createContext("/") { serve(it) }
            server.start()
            System.setProperty(FLAG, at.toString())
        }
    }

    /** Back to the seed: callable from any sandbox, as it goes through HTTP. */
    @JvmStatic fun reset() {
        up()
        val c = URL("$VENDOR/party/reset").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write("{}".toByteArray()) }
        check(c.responseCode == 200) { "The stand-in servers did not reset." }
        c.disconnect()
    }

    private fun serve(x: HttpExchange) {
        val q = Req(x)
        val r: Res? = try {
            when (q.host) {
                "account.harbor.example" -> Harbor.serve(q)
                "account.vendor.example" -> if (q.path.startsWith("/party/")) Party.serve(q) else Vendor.serve(q)
                "account.nimbo.example" -> Nimbo.serve(q)
                "relay.example" -> Nimbo.relay(q)
                "account.corvane.example" -> Corvane.serve(q)
                "drive.storage.example" -> DriveStub.serve(q)
                "dl.vendor.example" -> apps(q)
                else -> no(404, "No server by that name here.")
            }
        } catch (e: No) {
            Res(e.status, JSONObject().put("error", e.message).toString().toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            Res(500, JSONObject().put("error", "The stand-in failed: $e").toString().toByteArray())
        }
        try {
            if (r != null) {
                r.headers.forEach { (k, v) -> x.responseHeaders.set(k, v) }
                if (r.body.isNotEmpty()) x.responseHeaders.set("Content-Type", r.type)
                x.sendResponseHeaders(r.status, if (r.body.isEmpty()) -1 else r.body.size.toLong())
                if (r.body.isNotEmpty()) x.responseBody.write(r.body)
            }
        } catch (_: Exception) {
        } finally {
            x.close()
        }
    }

    /** dl.vendor.example: latest.json lists each stubs/apps/NAME.apk with its digest and code. */
    private fun apps(q: Req): Res {
        val files = File(dir, "apps").listFiles { f -> f.name.endsWith(".apk") }.orEmpty().sortedBy { it.name }
        if (q.method != "GET") no(405, "Only GET here.")
        if (q.path == "/android/latest.json") {
            val codes = synchronized(lock) { state.apps }
            val out = JSONObject()
            for (f in files) {
                val bytes = f.readBytes()
                out.put(f.name.removeSuffix(".apk"), JSONObject().put("code", codes.optLong(f.name.removeSuffix(".apk"), 1))
                    .put("sha256", codes.optString(f.name.removeSuffix(".apk") + ".sha256")
                        .ifEmpty { hex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes)) }).put("size", bytes.size))
            }
            return ok(out)
        }
        val f = files.firstOrNull { "/android/${it.name}" == q.path } ?: no(404, "No such app.")
        return Res(200, f.readBytes(), "application/vnd.android.package-archive")
    }

    // -- small helpers shared by the stand-ins ---------------------------------------------------

    /** Real time: token life and waits (Robolectric may freeze System.currentTimeMillis). */
    fun realMs(): Long = Instant.now().toEpochMilli()

    /** The app's clock, for times the app itself signs or checks (erase `at`, relay `at`). */
    fun appSeconds(): Long = System.currentTimeMillis() / 1000

    fun bytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }
    fun id(prefix: String) = prefix + "-" + hex(bytes(6))
    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** The core stand-in's dispatcher, the same JSON as io.selvetec.core.Core.call. */
    fun core(fn: String, vararg with: Pair<String, Any?>): JSONObject {
        val body = JSONObject().put("fn", fn).apply { for ((k, v) in with) put(k, v) }
        val reply = JSONObject(Crypto.call(body.toString()))
        if (reply.has("error")) throw IllegalStateException(reply.getString("error"))
        return reply.getJSONObject("ok")
    }

    /** Waits on the lock until [done] or [seconds] pass (real time). */
    fun waitFor(seconds: Int, done: () -> Boolean) {
        val until = realMs() + seconds * 1000L
        while (!done()) {
            val left = until - realMs()
            if (left <= 0) return
            lock.wait(minOf(left, 1000))
        }
    }

    /** The signed-in account behind the request's bearer token, or a 401. Call inside the lock. */
    fun who(q: Req): Pair<Acct, Access> {
        val a = state.access[q.bearer()]
        if (a == null || a.until < realMs()) no(401, "Sign in again.")
        return (state.accounts[a.email] ?: no(401, "Sign in again.")) to a
    }

    /** Password and authenticator code, as the account page asks for them. */
    fun proof(a: Acct, password: String, code: String) {
        if (password != a.password) no(403, "That password is not right.")
        if (code.trim() != a.code) no(403, "That code from your authenticator is not right.")
    }
}
