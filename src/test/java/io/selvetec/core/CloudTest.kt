package io.selvetec.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import io.selvetec.app.Play
import io.selvetec.stubs.Servers
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** A sibling app signed in to Drive as [email], holding ada's mk as KeysActivity hands it over. */
    private fun cloud(email: String): Cloud {
        Servers.reset()
        val c = Cloud(app, "io.selvetec.drive", "https://drive.storage.example/app/callback")
        // The sign-in URL is opened with the email appended and redirects turned off, so the
        // Location header holds the callback that finish takes in place of a browser.
        val login = URL(c.session.start() + "&email=" + email).openConnection() as HttpURLConnection
        login.instanceFollowRedirects = false
        c.session.finish(login.getHeaderField("Location"))
        Keep.put(app, "mk", "awnhMUUthYVyqmMTraS1etxeid35TCTpo6JNXSf4J8w=")
        return c
    }

    /** What [r] gives back through downloadTo, with the progress it said. */
    private fun fetched(c: Cloud, r: Remote): Pair<ByteArray, List<Int>> {
        val said = ArrayList<Int>()
        val to = File(app.cacheDir, r.id)
        c.downloadTo(r, to) { said += it }
        return to.readBytes() to said
    }

    // A sibling app's calls to Drive through Cloud, against the Drive stand-in.
    @Test
    fun drive() {
        val c = cloud("ada@quillmere.example")
        // ada passes the gate, so gate gives null; in refusals(), cy is refused.
        assertNull(c.gate())
        // The folder the servers start with holds beach.jpg, and pictures lists that file too when
        // it is given no folder.
        val seeded = c.folder()
        assertEquals(listOf("beach.jpg"), c.pictures(seeded).map { it.name })
        assertEquals(listOf("beach.jpg"), c.pictures(null).map { it.name })
        // Once the seeded folder is trashed, folder() gives a new id. Renaming that folder to
        // Pictures keeps folder() on the same one.
        c.trash(c.all().first { it.id == seeded })
        val album = c.folder()
        assertNotEquals(seeded, album)
        c.rename(c.all().first { it.id == album }, "Pictures")
        assertEquals(album, c.folder())
        c.newFolder(album, "Trips")
        val bytes = "a picture of the sea".toByteArray()
        c.upload(album, "sea.png", bytes.size.toLong(), bytes.inputStream())
        c.rename(c.pictures(album).single(), "bay.png")
        // Trips and bay.png sit in album, while Pictures and notes.txt have an empty parent.
        // beach.jpg is no longer listed because its folder was trashed.
        assertEquals(mapOf("Pictures" to "", "Trips" to album, "bay.png" to album, "notes.txt" to ""),
            c.all().associate { it.name to it.parent })
        val bay = c.pictures(album).single()
        assertEquals("bay.png", bay.name)
        assertArrayEquals(bytes, c.download(bay))
        assertArrayEquals(bytes, fetched(c, bay).first)
        c.trash(bay)
        assertEquals(emptyList<Remote>(), c.pictures(album))
    }

    // Files of several 16 MB parts and of none come back whole, with progress by chunk; a short read aborts.
    @Test
    fun transfer() {
        val c = cloud("ada@quillmere.example")
        val album = c.folder()
        // 33 MiB plus 5 bytes: with 16 MiB parts, that is two full parts and a last part of 1 MiB
        // and 5 bytes.
        val size = 33L * 1024 * 1024 + 5
        val made = object : InputStream() {
            var i = 0L
            // Bytes cycle with period 251, which does not divide 16 MiB, so parts swapped or
            // shifted by whole parts would change the digest.
            override fun read() = if (i < size) (i++ % 251).toInt() else -1
        }
        val sent = MessageDigest.getInstance("SHA-256")
        // The digest fills as Cloud reads the stream, so sent hashes exactly the bytes that were
        // uploaded.
        c.upload(album, "big.bin", size, DigestInputStream(made, sent))
        c.upload(album, "empty.txt", 0, InputStream.nullInputStream())
        val files = c.all().associateBy { it.name }
        val (big, said) = fetched(c, files.getValue("big.bin"))
        val sha = { b: ByteArray -> MessageDigest.getInstance("SHA-256").digest(b).toList() }
        assertEquals(sent.digest().toList(), sha(big))
        assertEquals(sha(big), sha(c.download(files.getValue("big.bin"))))
        // Nine reports of 100*k/9 rounded down: 11, 22, 33, 44, 55, 66, 77, 88 and then exactly
        // 100.
        assertEquals((1..9).map { 100 * it / 9 }, said)
        assertEquals(0, c.download(files.getValue("empty.txt")).size)
        val (none, saidNone) = fetched(c, files.getValue("empty.txt"))
        // A file of no bytes still reports 100 once.
        assertEquals(0 to listOf(100), none.size to saidNone)
        assertEquals("The file changed while it was read.",
            assertThrows(IOException::class.java) { c.upload(album, "short", 10, ByteArray(5).inputStream()) }.message)
    }

    // The gate's three refusals follow the plan and the keys; a sign-in that has ended throws DriveOut.
    @Test
    fun refusals() {
        val c = cloud("cy@quillmere.example")
        val plan = { drive: String -> Play.party("POST", "/plan", JSONObject().put("email", "cy@quillmere.example").put("drive", drive)) }
        // cy starts without Drive on the plan; setting drive to readonly and then to open leads
        // the gate through its other two refusals in turn.
        assertEquals("Drive is not part of your plan. See the plans on your account page.", c.gate())
        plan("readonly")
        assertEquals("Your plan has ended, so nothing new can be stored in Drive.", c.gate())
        plan("open")
        assertEquals("Set up your recovery key on your account page first.", c.gate())
        // After the refresh token kept under main.refresh is revoked at the account server,
        // Cloud's next call throws DriveOut.
        Http.send("POST", "${Session.ACCOUNT}/auth/revoke", "token=" + Keep.get(app, "main.refresh"), Http.FORM)
        assertThrows(DriveOut::class.java) { c.all() }
    }
}
