/*
 * Tests contact sync between the phone's contacts provider and the server's address book, using
 * the stub Contacts provider. bind finds the app's service for a system action, checks the XML
 * named in its meta-data, and returns its binder. sync checks that the app has asked for a sync,
 * calls startSync through the hidden ISyncAdapter interface by reflection, and waits for the
 * adapter's threads. phone() and server() then show both sides. The cards test checks People.read,
 * card and label on plain JSON.
 */
package io.selvetec.app

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.accounts.Account
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import android.provider.ContactsContract.AUTHORITY
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import io.selvetec.stubs.Contacts
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowContentResolver
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val play by lazy { Play(compose) }
    private val app get() = play.app
    /**
     * The system account that sync requests and startSync are made for.
     */
    private val ada = Account(ADA, People.TYPE)

    @After fun stop() = play.close()

    /**
     * single() fails unless exactly one service in this package handles the action.
     */
    private fun bind(action: String, check: String, value: String): IBinder {
        val s = app.packageManager.queryIntentServices(Intent(action).setPackage(app.packageName), PackageManager.GET_META_DATA)
            .single().serviceInfo
        // The meta-data stored under the action's name points to an XML resource; the loop stops
        // at its root tag.
        val xml = app.resources.getXml(s.metaData.getInt(action))
        while (xml.next() != XmlPullParser.START_TAG) continue
        val ns = "http://schemas.android.com/apk/res/android"
        // The XML must name People.TYPE and the expected value of the attribute given as check.
        assertEquals(listOf(People.TYPE, value), listOf(xml.getAttributeValue(ns, "accountType"), xml.getAttributeValue(ns, check)))
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildService(Class.forName(s.name) as Class<Service>).create().get().onBind(Intent(action))!!
    }

    private fun sync() {
        // The app itself must have requested a sync for this account and authority before the test
        // runs one.
        assertTrue(ShadowContentResolver.getStatus(ada, AUTHORITY).syncRequests > 0)
        val binder = bind("android.content.SyncAdapter", "contentAuthority", AUTHORITY)
        // ISyncAdapter is hidden from the public API, so its Stub and startSync are reached by
        // reflection.
        val adapter = Class.forName("android.content.ISyncAdapter\$Stub").getMethod("asInterface", IBinder::class.java).invoke(null, binder)!!
        // startSync runs with the system uid as caller; the reset returns later binder calls to
        // the default.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID)
        adapter.javaClass.getMethod("startSync", Class.forName("android.content.ISyncContext"), String::class.java,
            Account::class.java, Bundle::class.java).invoke(adapter, null, AUTHORITY, ada, Bundle())
        ShadowBinder.reset()
        // The adapter works on threads named SyncAdapterThread; joining them makes the sync's
        // writes visible before any assertion.
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("SyncAdapterThread") }.forEach { it.join() }
    }

    /**
     * Each row becomes a list of strings in column order; use closes the cursor.
     */
    private fun rows(table: android.net.Uri, cols: Array<String>, where: String? = null, vararg args: String) =
        app.contentResolver.query(table, cols, where, arrayOf(*args), null)!!.use { c ->
            buildList { while (c.moveToNext()) add((0 until c.columnCount).map { c.getString(it) }) }
        }

    /**
     * Maps each contact's name to the data1 of its People.BADGE row, or to null when it has none;
     * equal names collapse into one key.
     */
    private fun phone(): Map<String, String?> {
        val names = rows(Data.CONTENT_URI, arrayOf(Data.RAW_CONTACT_ID, Data.DATA1), "mimetype = ?", StructuredName.CONTENT_ITEM_TYPE)
        val badges = rows(Data.CONTENT_URI, arrayOf(Data.RAW_CONTACT_ID, Data.DATA1), "mimetype = ?", People.BADGE).associate { it[0] to it[1] }
        return names.associate { it[1] to badges[it[0]] }
    }

    private fun server() = Play.party("GET", "/contacts?email=$ADA").getJSONArray("list").let { l -> (0 until l.length()).map { l.getJSONObject(it) } }

    private fun on() {
        // The stub provider is registered under the contacts authority before permissions are
        // granted and Ada signs in.
        Robolectric.setupContentProvider(Contacts::class.java, AUTHORITY)
        shadowOf(app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS)
        play.start().signIn(ADA)
    }

    @Test fun contacts() { // 13
        on()
        play.flip("Contacts")
        play.until("the contacts account") { People.on(app) == ADA }
        sync()
        // The first sync brings the two server cards down, and only Charles gets a badge row.
        assertEquals(mapOf("Charles Babbage" to "Corvane", "Mary Somerville" to null), phone())
        val mary = server().first { it.getJSONObject("name").getString("full") == "Mary Somerville" }.getString("id")
        // On the server, Mary is destroyed and an Ada card is created in book b1.
        Play.party("POST", "/contacts", JSONObject("""{"email":"$ADA","set":{"destroy":["$mary"],"create":{"n":{"@type":"Card",
            "version":"1.0","addressBookIds":{"b1":true},"name":{"full":"Ada Lovelace"},"emails":{"e1":{"address":"$ADA"}}}}}}"""))
        // Meanwhile, on the phone, the note reading Difference engine is changed, and the next
        // sync pushes it to Charles's card as note n1.
        app.contentResolver.update(Data.CONTENT_URI, ContentValues().apply { put(Note.NOTE, "Analytical") },
            "mimetype = ? and data1 = ?", arrayOf(Note.CONTENT_ITEM_TYPE, "Difference engine"))
        sync()
        assertEquals(mapOf("Charles Babbage" to "Corvane", "Ada Lovelace" to "Corvane Family"), phone())
        assertEquals("Analytical", server().first { it.getJSONObject("name").getString("full") == "Charles Babbage" }
            .getJSONObject("notes").getJSONObject("n1").getString("note"))
        // Turning Contacts off clears the account that People.on reports.
        play.flip("Contacts")
        assertNull(People.on(app))
    }

    @Test fun system() { // 21
        // The authenticator's binder must have the system's IAccountAuthenticator descriptor.
        val auth = bind("android.accounts.AccountAuthenticator", "accountType", People.TYPE)
        assertEquals("android.accounts.IAccountAuthenticator", auth.interfaceDescriptor)
        on()
        // Turned on directly, without the screen, the sync still fills both contacts.
        People.turnOn(app, ADA)
        sync()
        assertEquals(2, phone().size)
    }

    @Test fun pushes() { // the sync's push: a phone-made contact is created once in the book, a phone-deleted one is destroyed
        on()
        People.turnOn(app, ADA)
        sync()
        // Charles's raw contact is found through its name row and deleted on the phone.
        val charles = rows(Data.CONTENT_URI, arrayOf(Data.RAW_CONTACT_ID), "data1 = ?", "Charles Babbage")[0][0]
        app.contentResolver.delete(RawContacts.CONTENT_URI, "_id = ?", arrayOf(charles))
        // A raw contact is made on the phone under Ada's account, with a name row for Grace
        // Hopper.
        val made = app.contentResolver.insert(RawContacts.CONTENT_URI, ContentValues().apply {
            put(RawContacts.ACCOUNT_TYPE, People.TYPE); put(RawContacts.ACCOUNT_NAME, ADA) })!!
        app.contentResolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.RAW_CONTACT_ID, made.lastPathSegment); put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
            put(StructuredName.DISPLAY_NAME, "Grace Hopper"); put(StructuredName.GIVEN_NAME, "Grace"); put(StructuredName.FAMILY_NAME, "Hopper") })
        sync()
        val cards = server().associateBy { it.getJSONObject("name").getString("full") }
        assertEquals(setOf("Mary Somerville", "Grace Hopper"), cards.keys)
        // The pushed card lands in book b1.
        assertEquals("b1", cards.getValue("Grace Hopper").getJSONObject("addressBookIds").keys().next())
        // After the push, the raw contact holds the new card's id as SOURCE_ID and is no longer
        // dirty, so a later sync does not create it again.
        assertEquals(listOf(listOf(cards.getValue("Grace Hopper").getString("id"), "0")),
            rows(RawContacts.CONTENT_URI, arrayOf(RawContacts.SOURCE_ID, RawContacts.DIRTY), "_id = ?", made.lastPathSegment!!))
        assertEquals(setOf("Mary Somerville", "Grace Hopper"), phone().keys)
    }

    @Test fun cards() { // People.read and card: names, phones, addresses and photo, both ways
        val read = People.read(JSONObject("""{"name":{"full":"Ada King Lovelace"},
            "phones":{"a":{"number":"1","contexts":{"other":true}},"b":{"number":"2"},"c":{"number":"3","contexts":{"work":true}},
                "d":{"number":"4","contexts":{"work":true}},"e":{"number":""}},
            "emails":{"e1":{"address":"a@x"},"e2":{}},"organizations":{"o1":{"name":"A"},"o2":{"name":"B"}},
            "media":{"m1":{"kind":"photo","uri":"https://x/p.jpg"},"m2":{"kind":"photo","uri":"data:image/png;base64,AA=="}}}"""))
        // The full name splits at its last space; number 2, which has no context, and 3, the first
        // work number, fill the two single phone slots, while 1 and 4 go to the list and the empty
        // number is dropped; the email with no address and the https photo are also dropped, and
        // only the first organization is kept.
        assertEquals(Person("Ada King", "Lovelace", listOf("a@x"), "2", "3", listOf("1", "4"), "A", "", "data:image/png;base64,AA=="), read)
        // A one-word name gives first Cher and an empty last.
        assertEquals(listOf("Cher", ""), People.read(JSONObject("""{"name":{"full":"Cher"}}""")).let { listOf(it.first, it.last) })
        val p = Person("Ada", "Lovelace", listOf("a@x", "b@x"), "1", "2", listOf("3", "4"), "Engines", "Notes", "data:image/jpeg;base64,AA==")
        // A full Person turned into a card and read back gives the same Person.
        assertEquals(p, People.read(People.card(p)))
        val empty = People.card(Person("", "Cher", emptyList(), "", "", emptyList(), "", "", ""))
        // Empty fields leave their keys null in the card, and an empty first name leaves only the
        // surname component.
        assertEquals(listOf(true, true, true, true, true), listOf("phones", "emails", "organizations", "notes", "media").map { empty.isNull(it) })
        assertEquals("""[{"kind":"surname","value":"Cher"}]""", empty.getJSONObject("name").getJSONArray("components").toString())
        // The emails match the key whatever their case; with no entry at all, the label is empty.
        assertEquals("Corvane", People.label(JSONObject("""{"b@x":{"name":null}}"""), listOf("A@x", "B@X")))
        assertEquals("", People.label(JSONObject(), listOf("a@x")))
    }
}
