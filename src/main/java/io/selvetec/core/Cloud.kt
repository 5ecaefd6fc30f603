/*
 * Talks to the Drive service through Session and leaves every key and name sealing step to Core.
 * call sends each request and turns failures into IOException. rows and open turn the listed tree
 * into Remote values with opened names, and folder, rename, trash and newFolder change the tree.
 * upload seals the input in CHUNK-sized chunks and regroups them into PART-sized storage parts.
 * download and downloadTo open the fetched bytes with the same chunk size, and every key step
 * needs the mk value from Keep.
 */
package io.selvetec.core

import android.content.Context
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject

const val DRIVE = "https://drive.storage.example"
const val FOLDER = "Album"

/** Plain bytes sealed as one chunk; a sealed chunk is 16 bytes longer. */
private const val CHUNK = 4L * 1024 * 1024
/**
 * Storage parts are cut from the sealed stream at this size, so part edges need not fall on chunk
 * edges.
 */
private const val PART = 16L * 1024 * 1024

class Cloud(
    private val ctx: Context,
    client: String,
    redirect: String,
) {
    val session = Session(ctx, client, redirect, "openid offline_access", "main")

    /**
     * Throws instead of returning null, so any seal or open step fails with a hint to open the
     * keys first.
     */
    private fun mk(): String =
        Keep.get(ctx, "mk") ?: throw IOException("Open your keys in the app first.")

    /** A call to Drive, answered in JSON or, failing that, in the reason. */
    fun call(path: String, body: JSONObject? = null): JSONObject {
        // A body makes it a POST; a null reply from the session is raised as DriveOut, a sign-in
        // that ran out.
        val reply = session.call(if (body == null) "GET" else "POST", DRIVE + path, body, 60000)
            ?: throw DriveOut()
        // A non-JSON body becomes an empty object: with status 200 the caller gets that empty
        // object, otherwise the fallback message is thrown.
        val json = try {
            JSONObject(reply.body)
        } catch (_: Exception) {
            JSONObject()
        }
        if (reply.status != 200) {
            throw IOException(json.optString("error").ifEmpty { "Drive did not answer. Try again." })
        }
        return json
    }

    /** Why Drive cannot be used yet, or null when it can. */
    fun gate(): String? {
        // Stores the user before judging. The checks run in order, so a closed plan is reported
        // before a read-only one, and missing keys only when both pass.
        val me = call("/api/me")
        Keep.put(ctx, "user", me.optString("user"))
        return when {
            !me.optBoolean("open") -> "Drive is not part of your plan. See the plans on your account page."
            me.optBoolean("readonly") -> "Your plan has ended, so nothing new can be stored in Drive."
            me.isNull("keys") -> "Set up your recovery key on your account page first."
            else -> null
        }
    }

    /** Every node in the tree, as Drive lists it. */
    private fun rows(): List<JSONObject> {
        val nodes = call("/api/tree").getJSONArray("nodes")
        return (0 until nodes.length()).map { nodes.getJSONObject(it) }
    }

    /** One node with its key and name opened, or null when they will not open. */
    private fun open(n: JSONObject): Remote? = try {
        // Opens the node's key with mk, then its name with that key and the node id. Any
        // IOException, a missing mk included, gives null, so such nodes drop out of every list.
        val fk = Core.ask("drive.key", "mk" to mk(), "key" to n.getString("key")).getString("fk")
        val name = Core.ask(
            "drive.name",
            "fk" to fk, "id" to n.getString("id"), "name" to n.getString("name"),
        ).getString("name")
        // updated is scaled from seconds to milliseconds, so 1.5 becomes 1500; a null parent
        // becomes an empty string, meaning the root.
        Remote(
            n.getString("id"), name, fk, n.optLong("size"),
            (n.optDouble("updated") * 1000).toLong(),
            if (n.isNull("parent")) "" else n.getString("parent"),
            n.optString("kind") == "folder",
        )
    } catch (_: IOException) {
        null
    }

    /** The Album folder's id, creating it the first time a folder is needed. */
    fun folder(): String {
        val nodes = rows()
        val remembered = Keep.get(ctx, "folder")
        // The remembered id is reused only while it is listed and not trashed. Otherwise an
        // untrashed root folder whose opened name is FOLDER is taken, and only when none is found
        // is one created; either way the id is remembered.
        if (remembered != null && nodes.any { it.getString("id") == remembered && it.isNull("trashed") }) {
            return remembered
        }
        val id = nodes.filter {
            it.isNull("parent") && it.isNull("trashed") && it.optString("kind") == "folder"
        }.firstOrNull { open(it)?.name == FOLDER }?.getString("id") ?: run {
            val made = Core.ask("drive.new", "mk" to mk(), "name" to FOLDER)
            call(
                "/api/folder",
                JSONObject()
                    .put("parent", JSONObject.NULL)
                    .put("key", made.getString("key"))
                    .put("name", made.getString("name"))
                    .put("id", made.getString("id"))
                    .put("bound", true),
            ).getString("id")
        }
        Keep.put(ctx, "folder", id)
        return id
    }

    /** The pictures, newest first; everything when no folder is named. */
    fun pictures(folder: String?): List<Remote> = rows()
        .filter {
            // With no folder, untrashed files anywhere are taken but only picture names or video
            // entries are kept; with a folder, every untrashed file directly inside it is kept,
            // whatever its name.
            it.optString("kind") == "file" && it.isNull("trashed") &&
                (folder == null || it.optString("parent") == folder)
        }
        .mapNotNull { open(it) }
        .filter { folder != null || PICTURE.containsMatchIn(it.name) || it.video }
        .sortedByDescending { it.at }

    /** Everything outside the trash, keys opened. */
    fun all(): List<Remote> {
        val nodes = rows()
        // Only a node's own trashed flag and its direct parent's are checked; deeper ancestors are
        // not looked at.
        val gone = nodes.filter { !it.isNull("trashed") }.map { it.getString("id") }.toHashSet()
        return nodes
            .filter { n -> n.getString("id") !in gone && (n.isNull("parent") || n.getString("parent") !in gone) }
            .mapNotNull { open(it) }
    }

    /** A new folder under [parent], or at the root when it is empty. */
    fun newFolder(parent: String, name: String) {
        // Core supplies the sealed key, the sealed name and the new id that the request carries.
        val made = Core.ask("drive.new", "mk" to mk(), "name" to name)
        call(
            "/api/folder",
            JSONObject()
                .put("parent", parent.ifEmpty { JSONObject.NULL })
                .put("key", made.getString("key"))
                .put("name", made.getString("name"))
                .put("id", made.getString("id"))
                .put("bound", true),
        )
    }

    /** A fresh name, bound to the file's own id. */
    fun rename(r: Remote, name: String) {
        // The name is sealed with the node's existing fk and id, so its key stays the same.
        val bound = Core.ask("drive.rename", "fk" to r.fk, "id" to r.id, "name" to name)
            .getString("name")
        call(
            "/api/change",
            JSONObject()
                .put("id", r.id)
                .put("what", "rename")
                .put("name", bound)
                .put("bound", true),
        )
    }

    /** Moves the node to the trash. */
    fun trash(r: Remote) {
        call("/api/change", JSONObject().put("id", r.id).put("what", "trash"))
    }

    // -- transfer ------------------------------------------------------------

    /**
     * Stores [size] bytes read from [from] in [folder] under [name], sealed
     * chunk by chunk and sent to storage in parts.
     */
    fun upload(folder: String, name: String, size: Long, from: InputStream) {
        val made = Core.ask("drive.new", "mk" to mk(), "name" to name)
        // Each sealed chunk is 16 bytes longer, so Drive is told the sealed size.
        val parts = maxOf(1L, (size + CHUNK - 1) / CHUNK)
        // Example: 10 MiB makes 3 chunks of 4, 4 and 2 MiB and announces 10 MiB plus 48 bytes;
        // empty input still makes one chunk and announces 16.
        val announced = size + parts * 16
        val plan = call(
            "/api/upload",
            JSONObject()
                .put("parent", folder.ifEmpty { JSONObject.NULL })
                .put("key", made.getString("key"))
                .put("name", made.getString("name"))
                .put("id", made.getString("id"))
                .put("bound", true)
                .put("size", announced),
        )
        val id = plan.getString("id")
        try {
            val seal = plan.optString("seal").ifEmpty { id }
            val urls = ArrayList<String>()
            plan.getJSONArray("urls").let { a -> for (i in 0 until a.length()) urls += a.getString(i) }
            val want = plan.getInt("parts")
            val etags = JSONArray()
            val buf = ByteArrayOutputStream()
            val raw = ByteArray(CHUNK.toInt())
            var left = size

            // Sends PART-sized slices while the buffer holds one, and on the last chunk the rest
            // too, keeping any leftover for the next round. Example: 20 MiB makes five sealed
            // chunks. After four, the buffer holds 16 MiB + 64, one 16 MiB part goes and 64 bytes
            // stay, and the fifth chunk leaves 4 MiB + 80 as the second part.
            fun flush(last: Boolean) {
                while (buf.size() >= PART || (last && buf.size() > 0)) {
                    val bytes = buf.toByteArray()
                    val cut = minOf(PART, bytes.size.toLong()).toInt()
                    // When the known URLs run out, more are asked for from the next part number,
                    // counted from 1.
                    if (etags.length() >= urls.size) {
                        call("/api/parts", JSONObject().put("id", id).put("first", etags.length() + 1))
                            .getJSONArray("urls").let { a -> for (i in 0 until a.length()) urls += a.getString(i) }
                    }
                    etags.put(put(urls[etags.length()], bytes.copyOf(cut)))
                    buf.reset()
                    buf.write(bytes, cut, bytes.size - cut)
                }
            }

            for (i in 0 until parts) {
                val len = minOf(CHUNK, left).toInt()
                var done = 0
                // read may return fewer bytes than asked, so it loops until the chunk is full; an
                // early end aborts the upload.
                while (done < len) {
                    val n = from.read(raw, done, len - done)
                    if (n < 0) throw IOException("The file changed while it was read.")
                    done += n
                }
                left -= len
                // Each chunk is sealed with its index and a last flag, which the download methods
                // repeat when opening.
                val sealed = Core.ask(
                    "drive.seal",
                    "fk" to made.getString("fk"), "id" to seal,
                    "i" to i, "last" to (i == parts - 1),
                    "data" to Base64.encodeToString(raw, 0, len, Base64.NO_WRAP),
                )
                buf.write(Base64.decode(sealed.getString("data"), Base64.NO_WRAP))
                flush(i == parts - 1)
            }
            // The count of parts sent must equal the parts value Drive gave in the plan.
            if (etags.length() != want) throw IOException("The file did not fit the parts Drive asked for.")
            call("/api/commit", JSONObject().put("id", id).put("etags", etags))
        } catch (e: Exception) {
            // Any failure, a failed commit included, asks Drive to drop the upload. An IOException
            // from that request is ignored, so the original error is the one rethrown.
            try {
                call("/api/abort", JSONObject().put("id", id))
            } catch (_: IOException) {
            }
            throw e
        }
    }

    /** Puts one part at [url] and answers with its etag. */
    private fun put(url: String, data: ByteArray): String {
        val r = Http.bytes("PUT", DRIVE + url, data, "application/octet-stream", waitMs = 300_000)
        // A 2xx status without an etag also counts as a failure, since the commit needs every
        // etag.
        if (r.status !in 200..299 || r.etag.isEmpty()) {
            throw IOException("Drive's storage did not take a part of the file.")
        }
        return r.etag
    }

    /** A file of up to 60 MB, fetched whole and opened chunk by chunk. */
    fun download(r: Remote): ByteArray {
        val link = call("/api/download/${r.id}")
        val size = link.getLong("size")
        // The cap is checked on Drive's reported sealed size before fetching, because both the
        // sealed and the opened bytes are held in memory.
        if (size > 60_000_000) throw IOException("That file is too large to show on a phone.")
        val blob = Http.bytes("GET", DRIVE + link.getString("url"), waitMs = 300_000)
        if (blob.status != 200 || blob.body.size.toLong() != size) {
            throw IOException("The file could not be fetched from Drive.")
        }
        // Sealed chunks are CHUNK + 16 bytes, as upload wrote them: 10 MiB + 48 sealed bytes give
        // 3 slices, the last 2 MiB + 16.
        val chunk = CHUNK + 16
        val parts = maxOf(1L, (size + chunk - 1) / chunk)
        val out = ByteArrayOutputStream()
        for (i in 0 until parts) {
            val from = (i * chunk).toInt()
            val till = minOf(size, (i + 1) * chunk).toInt()
            val sealed = Base64.encodeToString(blob.body, from, till - from, Base64.NO_WRAP)
            val opened = Core.ask(
                "drive.open", "fk" to r.fk, "id" to r.id,
                "i" to i, "last" to (i == parts - 1), "data" to sealed,
            )
            out.write(Base64.decode(opened.getString("data"), Base64.NO_WRAP))
        }
        return out.toByteArray()
    }

    /**
     * A file, fetched chunk by chunk with ranged requests and written to [to],
     * reporting progress in percent to [said].
     */
    fun downloadTo(r: Remote, to: File, said: (Int) -> Unit) {
        // No size cap here: one sealed chunk at a time is fetched, opened and written straight to
        // the file.
        var link = call("/api/download/${r.id}")
        var minted = System.currentTimeMillis()
        val size = link.getLong("size")
        val chunk = CHUNK + 16
        val parts = maxOf(1L, (size + chunk - 1) / chunk)
        to.outputStream().use { out ->
            for (i in 0 until parts) {
                // Past ten minutes the link is renewed.
                if (System.currentTimeMillis() - minted > 10 * 60 * 1000) {
                    link = call("/api/download/${r.id}")
                    minted = System.currentTimeMillis()
                }
                val from = i * chunk
                // HTTP byte ranges include their end, hence the minus one.
                val till = minOf(size, from + chunk) - 1
                val blob = Http.bytes(
                    "GET", DRIVE + link.getString("url"),
                    waitMs = 120_000, range = "bytes=$from-$till",
                )
                // A full or partial reply is accepted, but its length must match the range
                // exactly.
                if (blob.status !in listOf(200, 206) || blob.body.size.toLong() != till - from + 1) {
                    throw IOException("The file could not be fetched from Drive.")
                }
                val sealed = Base64.encodeToString(blob.body, Base64.NO_WRAP)
                val opened = Core.ask(
                    "drive.open", "fk" to r.fk, "id" to r.id,
                    "i" to i, "last" to (i == parts - 1), "data" to sealed,
                )
                out.write(Base64.decode(opened.getString("data"), Base64.NO_WRAP))
                // Whole chunks done over the chunk count, rounded down: 3 chunks report 33, 66 and
                // 100.
                said((100 * (i + 1) / parts).toInt())
            }
        }
    }
}
