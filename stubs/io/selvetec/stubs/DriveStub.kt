// Stand-in for Drive, https://drive.storage.example: /api/me, /api/tree, /api/folder, /api/change
// (rename, trash), /api/upload with its part URLs (PUT /blob/up/...), /api/parts, /api/commit
// (etags checked), /api/abort, /api/download/{id} and the blob (GET /blob/down/..., with Range).
// Keys, names and contents are sealed by the app; the server stores them as they come.
package io.selvetec.stubs

import io.selvetec.stubs.Servers.hex
import io.selvetec.stubs.Servers.lock
import io.selvetec.stubs.Servers.realMs
import io.selvetec.stubs.Servers.state
import io.selvetec.stubs.Servers.who
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Serves an in-memory file store: API calls run under the shared Servers lock against the account
 * that who resolves, while /blob paths are authorised only by the token in their URL. Folders and
 * uploads are first checked by place; an upload gets a token and part URLs for 16 MiB parts, each
 * PUT part stores its bytes with an MD5 ETag, and commit requires the client's etags to match the
 * stored parts in order and their total to equal the announced size before adding the file node. A
 * download request issues a link token valid for fifteen minutes, and the blob GET honours one
 * bytes= Range with a 206 reply.
 */
object DriveStub {
    private const val PART = 16L * 1024 * 1024
    private const val FIRST_URLS = 1

    fun serve(q: Req): Res {
        if (q.path.startsWith("/blob/")) return blob(q)
        val body = if (q.method == "POST") q.json() else JSONObject()
        return synchronized(lock) {
            val (a, _) = who(q)
            if (q.path == "/api/me" && q.method == "GET") return@synchronized ok(JSONObject().put("user", a.email)
                .put("open", a.drive != "none").put("readonly", a.drive == "readonly").put("keys", a.vault ?: JSONObject.NULL))
            if (a.drive == "none") no(403, "Drive is not part of your plan.")
            val writes = q.method == "POST" && q.path != "/api/abort"
            if (writes && a.drive == "readonly") no(403, "Your plan has ended, so nothing new can be stored in Drive.")
            when {
                q.method == "GET" && q.path == "/api/tree" -> ok(JSONObject().put("nodes", jsonList(a.nodes.values.map(::row))))
                q.method == "GET" && q.path.startsWith("/api/download/") -> {
                    val n = a.nodes[q.path.removePrefix("/api/download/")]?.takeIf { it.kind == "file" && it.trashed == null }
                        ?: no(404, "That file is not in Drive.")
                    val token = Servers.id("dl")
                    state.links[token] = Triple(a.email, n.id, realMs() + 15 * 60_000)
                    ok(JSONObject().put("size", n.data.size).put("url", "/blob/down/$token"))
                }
                q.method != "POST" -> no(404, "Nothing here.")
                q.path == "/api/folder" -> {
                    place(a, body)
                    a.nodes[body.str("id")] = Node(body.str("id"), body.str("parent").ifEmpty { null }, "folder",
                        body.str("key"), body.str("name"), ByteArray(0), now())
                    ok(JSONObject().put("id", body.str("id")))
                }
                q.path == "/api/change" -> {
                    val n = a.nodes[body.str("id")] ?: no(404, "That is not in Drive.")
                    when (body.str("what")) {
                        "rename" -> {
                            if (body.str("name").isEmpty() || !body.optBoolean("bound")) no(400, "A name must be sealed and bound to its node.")
                            n.name = body.str("name")
                        }
                        "trash" -> n.trashed = now()
                        else -> no(400, "Rename or trash?")
                    }
                    ok()
                }
                q.path == "/api/upload" -> {
                    place(a, body)
                    val size = body.optLong("size", -1)
                    if (size < 16) no(400, "The size is missing.")
                    val parts = maxOf(1, ((size + PART - 1) / PART).toInt())
                    val u = Upload(body.str("id"), a.email, Servers.id("up"), body.str("parent").ifEmpty { null },
                        body.str("key"), body.str("name"), size, parts)
                    state.uploads[u.id] = u
                    ok(JSONObject().put("id", u.id).put("parts", parts).put("urls", urls(u, 1)))
                }
                q.path == "/api/parts" -> ok(JSONObject().put("urls", urls(upload(a, body), body.optInt("first", 1))))
                q.path == "/api/commit" -> {
                    val u = upload(a, body)
                    val etags = body.optJSONArray("etags")?.strings() ?: no(400, "The etags are missing.")
                    if (etags.size != u.parts || (1..u.parts).any { u.got[it]?.first != etags[it - 1] })
                        no(400, "The etags do not match the parts storage holds.")
                    val data = ByteArrayOutputStream().apply { for (i in 1..u.parts) write(u.got[i]!!.second) }.toByteArray()
                    if (data.size.toLong() != u.size) no(400, "The parts do not add up to the size announced.")
                    state.uploads.remove(u.id)
                    if (a.nodes.containsKey(u.id)) no(409, "That id is taken.")
                    a.nodes[u.id] = Node(u.id, u.parent, "file", u.key, u.name, data, now())
                    ok(JSONObject().put("id", u.id))
                }
                q.path == "/api/abort" -> { state.uploads.remove(upload(a, body).id); ok() }
                else -> no(404, "Nothing here.")
            }
        }
    }

    private fun now() = realMs() / 1000.0

    private fun row(n: Node) = JSONObject().put("id", n.id).put("parent", n.parent ?: JSONObject.NULL).put("kind", n.kind)
        .put("key", n.key).put("name", n.name).put("size", n.data.size).put("updated", n.updated)
        .put("trashed", n.trashed ?: JSONObject.NULL)

    /** A new node's id, key, name and parent, checked. Call inside the lock. */
    private fun place(a: Acct, body: JSONObject) {
        val id = body.str("id")
        if (id.isEmpty() || body.str("key").isEmpty() || body.str("name").isEmpty()) no(400, "A node needs an id, a key and a name.")
        if (!body.optBoolean("bound")) no(400, "A name must be sealed and bound to its node.")
        if (a.nodes.containsKey(id) || state.uploads.containsKey(id)) no(409, "That id is taken.")
        val parent = body.str("parent")
        if (parent.isNotEmpty() && a.nodes[parent]?.takeIf { it.kind == "folder" && it.trashed == null } == null)
            no(404, "That folder is not in Drive.")
    }

    private fun upload(a: Acct, body: JSONObject) =
        state.uploads[body.str("id")]?.takeIf { it.email == a.email } ?: no(404, "There is no such upload.")

    private fun urls(u: Upload, first: Int) =
        jsonList((first.coerceAtLeast(1)..minOf(u.parts, first + FIRST_URLS - 1)).map { "/blob/up/${u.token}/$it" })

    /** The storage side: part uploads and downloads, authorised by the token in the URL alone. */
    private fun blob(q: Req): Res {
        val parts = q.path.split('/')   // "", "blob", "up"|"down", token, [part]
        if (q.method == "PUT" && parts.size == 5 && parts[2] == "up") {
            val data = q.bytes
            return synchronized(lock) {
                val u = state.uploads.values.firstOrNull { it.token == parts[3] } ?: no(403, "That upload link is not valid.")
                val n = parts[4].toIntOrNull()?.takeIf { it in 1..u.parts } ?: no(400, "There is no such part.")
                val etag = "\"" + hex(MessageDigest.getInstance("MD5").digest(data)) + "\""
                u.got[n] = etag to data
                Res(200, headers = mapOf("ETag" to etag))
            }
        }
        if (q.method != "GET" || parts.size != 4 || parts[2] != "down") no(404, "Nothing here.")
        val data = synchronized(lock) {
            val (email, id, until) = state.links[parts[3]] ?: no(403, "That download link is not valid.")
            if (until < realMs()) no(403, "That download link has run out.")
            state.accounts[email]?.nodes?.get(id)?.data ?: no(404, "That file is gone.")
        }
        val range = q.header("Range") ?: return Res(200, data, "application/octet-stream")
        val m = Regex("""bytes=(\d+)-(\d*)""").matchEntire(range.trim()) ?: no(416, "That range is not understood.")
        val from = m.groupValues[1].toLong()
        val till = m.groupValues[2].toLongOrNull()?.coerceAtMost(data.size - 1L) ?: (data.size - 1L)
        if (from > till || from >= data.size) no(416, "That range is outside the file.")
        return Res(206, data.copyOfRange(from.toInt(), till.toInt() + 1), "application/octet-stream",
            mapOf("Content-Range" to "bytes $from-$till/${data.size}"))
    }
}
