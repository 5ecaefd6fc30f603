/*
 * Mirrors a JMAP address book into the phone's contacts provider under one account type, in both
 * directions. turnOn creates the account and schedules syncing; each sync round first pushes the
 * user's deletions and edits up as ContactCard/set calls, then reads every card again and writes
 * new or changed ones down, removing local rows whose card is gone. read and card convert between
 * server cards and Person, person reads a raw contact's data rows into a Person, and write
 * replaces those rows. Each raw contact keeps its card id in SOURCE_ID and a hash of the last
 * written Person in SYNC1, which is how later rounds tell what changed. Badge labels are fetched
 * last and stored as rows of their own MIME type.
 */
package io.selvetec.app

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Base64
import io.selvetec.core.Accounts
import io.selvetec.core.Session
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Syncs the JMAP address book into the phone's contacts, under an account of
 * its own.
 */
object People {
    /**
     * Used as the account type in on, turnOn, turnOff and every raw-contact query, so accounts
     * created under another value are not seen by this code.
     */
    const val TYPE = "io.selvetec"
    private const val AUTHORITY = ContactsContract.AUTHORITY
    /**
     * Base for the session document, the JMAP endpoint, the sign-in callback and the badge
     * endpoint.
     */
    private const val HOST = "https://account.corvane.example"

    /** The one contacts account of this type on this phone, or null when there is none. */
    fun on(ctx: Context): String? =
        AccountManager.get(ctx).getAccountsByType(TYPE).firstOrNull()?.name

    /** Create the account and turn on syncing into the phone's contacts. */
    fun turnOn(ctx: Context, email: String) {
        // The email is the account name; sync later finds the sign-in by comparing it, ignoring
        // case, with the signed-in emails.
        val account = Account(email, TYPE)
        // No password or extras; if the account already exists addAccountExplicitly returns false
        // and the steps below still run on it.
        AccountManager.get(ctx).addAccountExplicitly(account, null, null)
        // Syncable 1 lets the framework run syncs for this account on the contacts authority,
        // which the automatic and periodic settings depend on.
        ContentResolver.setIsSyncable(account, AUTHORITY, 1)
        ContentResolver.setSyncAutomatically(account, AUTHORITY, true)
        // The period is in seconds, so 3_600 is one hour; the extras are empty.
        ContentResolver.addPeriodicSync(account, AUTHORITY, Bundle(), 3_600L)
        // Asks for a first round at once instead of waiting for the first period.
        now(account)
    }

    /** Take the account off the phone and with it the contacts copied onto it. */
    fun turnOff(ctx: Context) {
        // Removes every account of this type, and the provider deletes the raw contacts those
        // accounts own.
        for (account in AccountManager.get(ctx).getAccountsByType(TYPE)) {
            AccountManager.get(ctx).removeAccountExplicitly(account)
        }
    }

    /** Run a sync now rather than wait the hour. */
    fun now(a: Account) {
        // Manual and expedited extras ask the framework to run this request ahead of queued work
        // and regardless of backoff.
        ContentResolver.requestSync(a, AUTHORITY, Bundle().apply {
            putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
            putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true)
        })
    }

    /** Whether the sign-in may read the addressbook, without moving any contact. */
    fun allowed(session: Session): Boolean = try {
        // A fresh Remote fetches the session document first, so a sign-in without the contacts
        // account fails here with IOException, as does a method-level error response.
        Remote(session).call("AddressBook/get" to JSONObject())
        true
    } catch (e: IOException) {
        // Only IOException and JSONException give false; any other exception reaches the caller.
        false
    } catch (e: JSONException) {
        false
    }

    // The non-empty values of one field across every entry of a card's map.
    private fun values(map: JSONObject?, key: String): List<String> {
        // Order follows the map's key iteration; a null map gives an empty list, and entries
        // without the field or with an empty value add nothing.
        val out = mutableListOf<String>()
        map?.let { obj ->
            for (k in obj.keys()) {
                obj.optJSONObject(k)?.optString(key)?.let { if (it.isNotEmpty()) out.add(it) }
            }
        }
        return out
    }

    /**
     * Returns the value of the first component whose kind matches; later components of the same
     * kind are ignored, and a null array or no match gives an empty string.
     */
    private fun readPart(array: JSONArray?, kind: String): String {
        for (i in 0 until (array?.length() ?: 0)) {
            // The !! holds because a null array makes the loop run zero times.
            val c = array!!.optJSONObject(i)
            if (c != null && c.optString("kind") == kind) return c.optString("value")
        }
        return ""
    }

    /** A server card as a phone contact: the name, the phones kept apart, every
     *  address, the first organisation and note, and the photo. */
    fun read(card: JSONObject): Person {
        val parts = card.optJSONObject("name")?.optJSONArray("components")
        var first = readPart(parts, "given")
        var last = readPart(parts, "surname")
        val full = card.optJSONObject("name")?.optString("full") ?: ""
        // The full name is split at its last space only when the components give neither part:
        // "Ana Maria Silva" gives first "Ana Maria" and last "Silva", while "Cher" gives first
        // "Cher" and an empty last, since substringBeforeLast returns the whole string when there
        // is no space.
        if (first.isEmpty() && last.isEmpty() && full.isNotEmpty()) {
            first = full.substringBeforeLast(' ')
            last = if (' ' in full) full.substringAfterLast(' ') else ""
        }
        // The first private number is home and the first work number is work.
        // Without a private one, home takes the first number with no context;
        // numbers with no context come before those filed to something else.
        val plain = mutableListOf<String>()
        val filed = mutableListOf<String>()
        var home = ""
        var work = ""
        val numbers = card.optJSONObject("phones")
        // A null phones map gives an empty iterator, so the loop is skipped.
        for (k in numbers?.keys() ?: emptyList<String>().iterator()) {
            val number = numbers?.optJSONObject(k) ?: continue
            val n = number.optString("number")
            if (n.isEmpty()) continue
            val contexts = number.optJSONObject("contexts")
            // Branch order decides ties: a number marked both work and private fills work first,
            // and once work is taken a later work number falls to the private test or else into
            // filed. An empty contexts object counts as no context.
            when {
                contexts?.optBoolean("work") == true && work.isEmpty() -> work = n
                contexts?.optBoolean("private") == true && home.isEmpty() -> home = n
                contexts == null || contexts.length() == 0 -> plain.add(n)
                else -> filed.add(n)
            }
        }
        // Example: numbers A and B with no context and no private number give home A and others
        // [B]; with a private number C as well, home is C and others are [A, B].
        if (home.isEmpty() && plain.isNotEmpty()) home = plain.removeAt(0)
        var photo = ""
        val media = card.optJSONObject("media")
        // Only the first photo whose uri is an inline data:image URI is taken, because write can
        // only decode inline base64 into bytes.
        for (k in media?.keys() ?: emptyList<String>().iterator()) {
            val m = media?.optJSONObject(k) ?: continue
            if (photo.isEmpty() && m.optString("kind") == "photo" &&
                m.optString("uri").startsWith("data:image/")) photo = m.optString("uri")
        }
        // others lists context-free numbers before filed ones; only the first organisation name
        // and the first note survive.
        return Person(
            first, last,
            values(card.optJSONObject("emails"), "address"),
            home, work, plain + filed,
            values(card.optJSONObject("organizations"), "name").firstOrNull() ?: "",
            values(card.optJSONObject("notes"), "note").firstOrNull() ?: "",
            photo,
        )
    }

    /**
     * Keys are numbered from 1 under the prefix: ["a@x", "b@y"] with "e" gives
     * {"e1":{"address":"a@x"},"e2":{"address":"b@y"}}. An empty list gives JSONObject.NULL, so the
     * property is written as JSON null.
     */
    private fun cardMap(values: List<String>, prefix: String, field: String): Any {
        if (values.isEmpty()) return JSONObject.NULL
        val out = JSONObject()
        values.forEachIndexed { i, v -> out.put("$prefix${i + 1}", JSONObject().put(field, v)) }
        return out
    }

    /** A phone contact as a server card. Home is written as private, work as
     *  work and every other number as other; empty parts are null. */
    fun card(p: Person): JSONObject {
        // Only non-empty parts become components, so a contact with neither name sends an empty
        // components array.
        val parts = JSONArray()
        if (p.first.isNotEmpty()) parts.put(
            JSONObject().put("kind", "given").put("value", p.first))
        if (p.last.isNotEmpty()) parts.put(
            JSONObject().put("kind", "surname").put("value", p.last))
        val numbers = JSONObject()
        // Map keys are made here rather than kept from the server card, so each upload sends
        // phones under home, work, p1, p2 and so on.
        if (p.home.isNotEmpty()) numbers.put("home", JSONObject().put("number", p.home)
            .put("contexts", JSONObject().put("private", true)))
        if (p.work.isNotEmpty()) numbers.put("work", JSONObject().put("number", p.work)
            .put("contexts", JSONObject().put("work", true)))
        p.others.forEachIndexed { i, v -> numbers.put("p${i + 1}",
            JSONObject().put("number", v).put("contexts", JSONObject().put("other", true))) }
        // Empty maps go out as JSON null; sync strips those keys before a create but sends them as
        // they are in an update.
        return JSONObject()
            .put("name", JSONObject().put("full", p.name).put("components", parts))
            .put("phones", if (numbers.length() == 0) JSONObject.NULL else numbers)
            .put("emails", cardMap(p.emails, "e", "address"))
            .put("organizations", cardMap(listOfNotNull(p.org.ifEmpty { null }), "o", "name"))
            .put("notes", cardMap(listOfNotNull(p.notes.ifEmpty { null }), "n", "note"))
            .put("media", if (p.photo.isEmpty()) JSONObject.NULL
                else JSONObject().put("photo", JSONObject().put("kind", "photo").put("uri", p.photo)))
    }

    // ---- the remote side --------------------------------------------------

    private class Remote(val session: Session) {
        /**
         * Contacts account id from the session's primaryAccounts, fetched on the first call and
         * reused by every later call on this Remote.
         */
        var account = ""

        fun call(vararg calls: Pair<String, JSONObject>): List<JSONObject> {
            if (account.isEmpty()) {
                // A null reply from the session is treated as signed out.
                val reply = session.call("GET", "$HOST/jmap/session")
                    ?: throw IOException("signed out")
                if (reply.status != 200) throw IOException("no session: " + reply.status)
                // A missing primaryAccounts or contacts entry leaves account empty and throws
                // below; because it stays empty, the next call tries the lookup again.
                account = JSONObject(reply.body).optJSONObject("primaryAccounts")
                    ?.optString(CONTACTS).orEmpty()
                if (account.isEmpty()) throw IOException(
                    "This sign-in may not read contacts. Sign in again in the Corvane app.")
            }
            // Each call becomes [name, arguments, callId] with its index as the id, so a later
            // call can refer to an earlier one's result as "0", "1" and so on. The arguments
            // object is changed in place to carry accountId.
            val methods = JSONArray()
            calls.forEachIndexed { i, call ->
                methods.put(JSONArray()
                    .put(call.first).put(call.second.put("accountId", account)).put(i.toString()))
            }
            val body = JSONObject()
                .put("using", JSONArray().put("urn:ietf:params:jmap:core")
                    .put(CONTACTS))
                .put("methodCalls", methods)
            val reply = session.call("POST", "$HOST/jmap", body, 60_000)
                ?: throw IOException("signed out")
            if (reply.status != 200) throw IOException("the mail server answered " + reply.status)
            val out = mutableListOf<JSONObject>()
            // Responses are kept in request order, so callers index them by position, as all does
            // with answer[1]. Any "error" response fails the whole batch with its description;
            // per-record failures such as notCreated are not errors here and callers check them.
            val list = JSONObject(reply.body).getJSONArray("methodResponses")
            for (i in 0 until list.length()) {
                val entry = list.getJSONArray(i)
                if (entry.getString(0) == "error") throw IOException(
                    entry.getJSONObject(1).optString("description"))
                out.add(entry.getJSONObject(1))
            }
            return out
        }
    }

    /** Every contact on the server by id, read in pages of 500. */
    private fun all(remote: Remote): Map<String, Person> {
        // Insertion-ordered, so cards appear in server query order; a repeated id keeps the Person
        // read last.
        val out = linkedMapOf<String, Person>()
        var position = 0
        // At most 40 pages of 500, that is 20,000 positions, are read.
        while (position < 20_000) {
            // The query and the get go in one request: #ids is a back-reference to call "0"'s ids,
            // so one round trip returns a whole page of cards with only the listed properties.
            val answer = remote.call(
                "ContactCard/query" to JSONObject().put("position", position).put("limit", 500),
                "ContactCard/get" to JSONObject()
                    .put("#ids", JSONObject().put("resultOf", "0")
                        .put("name", "ContactCard/query").put("path", "/ids"))
                    .put("properties", JSONArray(listOf(
                        "name", "emails", "phones", "organizations", "notes", "media"))),
            )
            val cards = answer[1].getJSONArray("list")
            for (i in 0 until cards.length()) {
                out[cards.getJSONObject(i).getString("id")] =
                    read(cards.getJSONObject(i))
            }
            // A page shorter than 500 is the last one; a book of exactly 500 costs one more
            // request that returns none.
            if (answer[0].getJSONArray("ids").length() < 500) break
            position += 500
        }
        return out
    }

    // ---- the phone side ---------------------------------------------------

    private class Local(
        val id: Long,
        val source: String?,
        val dirty: Boolean,
        val deleted: Boolean,
        val seen: String?,
    )

    /**
     * CALLER_IS_SYNCADAPTER makes the provider treat the change as the adapter's own: updates do
     * not set DIRTY, and deletes remove rows outright instead of marking them DELETED.
     */
    private fun asSync(uri: Uri): Uri = uri.buildUpon()
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build()

    /**
     * Every raw contact of this account, including ones the user deleted, which stay flagged until
     * drop removes them. The column order in cols fixes the indexes read below; index 4, SYNC1,
     * holds the hash write stored.
     */
    private fun locals(ctx: Context, a: Account): List<Local> {
        val cols = arrayOf(
            ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SOURCE_ID,
            ContactsContract.RawContacts.DIRTY, ContactsContract.RawContacts.DELETED,
            ContactsContract.RawContacts.SYNC1,
        )
        val out = mutableListOf<Local>()
        ctx.contentResolver.query(
            asSync(ContactsContract.RawContacts.CONTENT_URI), cols,
            "${ContactsContract.RawContacts.ACCOUNT_TYPE} = ? and " +
                "${ContactsContract.RawContacts.ACCOUNT_NAME} = ?",
            arrayOf(a.type, a.name), null)?.use { c ->
            while (c.moveToNext()) out.add(Local(
                c.getLong(0), c.getString(1), c.getInt(2) != 0, c.getInt(3) != 0, c.getString(4)))
        }
        return out
    }

    /**
     * Reads one raw contact's data rows back into a Person with the same home, work and other
     * split that write uses, so a contact written and read back keeps its numbers in place.
     */
    private fun person(ctx: Context, raw: Long): Person {
        var first = ""
        var last = ""
        var full = ""
        var home = ""
        var work = ""
        val others = mutableListOf<String>()
        var org = ""
        var notes = ""
        var photo = ""
        val emails = mutableListOf<String>()
        ctx.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(
                ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2, ContactsContract.Data.DATA3,
                ContactsContract.Data.DATA15,
            ),
            "${ContactsContract.Data.RAW_CONTACT_ID} = ?", arrayOf(raw.toString()), null,
        )?.use { c ->
            while (c.moveToNext()) {
                // DATA1 is the display name, number, address, company or note text, depending on
                // the row's MIME type.
                val value = c.getString(1) ?: ""
                when (c.getString(0)) {
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                        full = value
                        // For a name row DATA2 and DATA3 are the given and family names.
                        first = c.getString(2) ?: ""
                        last = c.getString(3) ?: ""
                    }
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> if (value.isNotEmpty()) {
                        // For a phone row DATA2 is the type; a type not tested here, such as a
                        // custom one, files the number under others.
                        val typed = c.getInt(2)
                        // Mobile counts as home, so a mobile number becomes the card's private
                        // number; a second home or mobile number goes to others, and work is
                        // tested first.
                        val isHome = typed == ContactsContract.CommonDataKinds.Phone.TYPE_HOME ||
                            typed == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                        when {
                            typed == ContactsContract.CommonDataKinds.Phone.TYPE_WORK && work.isEmpty() ->
                                work = value
                            isHome && home.isEmpty() -> home = value
                            else -> others.add(value)
                        }
                    }
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE ->
                        if (value.isNotEmpty()) emails.add(value)
                    // A second organisation or note row overwrites the first, so the last one read
                    // wins.
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> org = value
                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE -> notes = value
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE ->
                        c.getBlob(4)?.let {
                            // The blob is labelled as JPEG whatever its actual format, and NO_WRAP
                            // keeps the data URI on one line.
                            photo = "data:image/jpeg;base64," + Base64.encodeToString(it, Base64.NO_WRAP)
                        }
                }
            }
        }
        // Same last-space split as read, for a name row that has only a display name.
        if (first.isEmpty() && last.isEmpty() && full.isNotEmpty()) {
            first = full.substringBeforeLast(' ')
            last = if (' ' in full) full.substringAfterLast(' ') else ""
        }
        return Person(first, last, emails, home, work, others, org, notes, photo)
    }

    /** Write a contact onto the phone, replacing it if it is already there. */
    private fun write(ctx: Context, a: Account, raw: Long?, source: String, p: Person) {
        val ops = ArrayList<ContentProviderOperation>()
        // This hash goes into SYNC1; the download step compares it with the hash of the server's
        // Person and rewrites the row only when they differ.
        val seen = p.hashCode().toString()
        // With no raw id a new raw contact is inserted as operation 0, and every data row below
        // refers back to it.
        if (raw == null) {
            ops.add(ContentProviderOperation.newInsert(
                asSync(ContactsContract.RawContacts.CONTENT_URI))
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, a.type)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, a.name)
                .withValue(ContactsContract.RawContacts.SOURCE_ID, source)
                .withValue(ContactsContract.RawContacts.SYNC1, seen).build())
        } else {
            // The update also clears DIRTY, so the contact is not pushed again on the next round.
            ops.add(ContentProviderOperation.newUpdate(
                asSync(ContactsContract.RawContacts.CONTENT_URI))
                .withSelection(ContactsContract.RawContacts._ID + " = ?", arrayOf(raw.toString()))
                .withValue(ContactsContract.RawContacts.SOURCE_ID, source)
                .withValue(ContactsContract.RawContacts.SYNC1, seen)
                .withValue(ContactsContract.RawContacts.DIRTY, 0).build())
            // All old data rows are deleted and rebuilt below, so write replaces the contact
            // rather than merging into it.
            ops.add(ContentProviderOperation.newDelete(
                asSync(ContactsContract.Data.CONTENT_URI))
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",
                    arrayOf(raw.toString())).build())
        }
        fun row(mime: String, vararg values: Pair<String, Any?>) {
            val op = ContentProviderOperation
                .newInsert(asSync(ContactsContract.Data.CONTENT_URI))
                .withValue(ContactsContract.Data.MIMETYPE, mime)
            // Operation 0 is the raw contact insert, so new rows take its id by back-reference; an
            // update uses the known id.
            if (raw == null) op.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            else op.withValue(ContactsContract.Data.RAW_CONTACT_ID, raw)
            values.forEach { op.withValue(it.first, it.second) }
            ops.add(op.build())
        }
        if (p.name.isNotEmpty()) row(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME to p.name,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME to p.first,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME to p.last)
        if (p.home.isNotEmpty()) row(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER to p.home,
            ContactsContract.CommonDataKinds.Phone.TYPE to
                ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
        if (p.work.isNotEmpty()) row(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER to p.work,
            ContactsContract.CommonDataKinds.Phone.TYPE to
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
        // Extra numbers are typed other, which person reads back into others.
        for (number in p.others) row(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER to number,
            ContactsContract.CommonDataKinds.Phone.TYPE to
                ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
        p.emails.forEach { address -> row(
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Email.ADDRESS to address,
            ContactsContract.CommonDataKinds.Email.TYPE to
                ContactsContract.CommonDataKinds.Email.TYPE_OTHER) }
        if (p.org.isNotEmpty()) row(
            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Organization.COMPANY to p.org)
        if (p.notes.isNotEmpty()) row(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Note.NOTE to p.notes)
        // Everything after "base64," is decoded, or the whole string if the marker is absent; text
        // that cannot be decoded leaves the contact without a photo instead of failing the batch.
        val blob = try {
            if (p.photo.isNotEmpty()) Base64.decode(p.photo.substringAfter("base64,"),
                Base64.DEFAULT) else null
        } catch (e: IllegalArgumentException) { null }
        if (blob != null) row(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Photo.PHOTO to blob)
        // All operations are applied as one batch.
        ctx.contentResolver.applyBatch(AUTHORITY, ops)
    }

    /**
     * Through the sync URI the raw contact is removed outright; a plain delete would only mark it
     * DELETED, and the next round would then destroy its card on the server.
     */
    private fun drop(ctx: Context, raw: Long) {
        ctx.contentResolver.delete(
            asSync(ContactsContract.RawContacts.CONTENT_URI),
            ContactsContract.RawContacts._ID + " = ?", arrayOf(raw.toString()))
    }

    /** One round: push the user's edits up, take the server's contacts down. */
    fun sync(ctx: Context, a: Account) {
        // The account name must match a signed-in email, ignoring case; that sign-in's slot picks
        // the stored session.
        val signedIn = Accounts.list(ctx).firstOrNull {
            it.email.equals(a.name, ignoreCase = true) } ?: throw IOException("not signed in")
        val slot = signedIn.slot
        val session = Session(ctx.applicationContext, "YOUR_CLIENT_ID", "$HOST/app/callback",
            "openid offline_access urn:selvetec:scope:phone urn:ietf:params:oauth:scope:contacts", slot)
        // One Remote serves the whole round, so the session document is fetched only once.
        val remote = Remote(session)
        // The default address book's id, or else the first book's; it is used only as
        // addressBookIds for newly created cards.
        val book = remote.call("AddressBook/get" to JSONObject())[0]
            .getJSONArray("list").let { list ->
                (0 until list.length()).map { list.getJSONObject(it) }
            }.let { books -> books.firstOrNull { it.optBoolean("isDefault") } ?: books.firstOrNull() }
            ?.getString("id") ?: throw IOException("no address book")
        // Server state before pushing, used to look up each edited contact's server photo.
        val server = all(remote)
        // Push the phone's own edits first, so the server round below never
        // throws away something the user changed.
        for (row in locals(ctx, a)) {
            // A deleted row with a card id destroys that card; one never uploaded has no source
            // and is only removed locally. Only a method-level error stops the round here.
            if (row.deleted) {
                row.source?.let { remote.call("ContactCard/set" to
                    JSONObject().put("destroy", JSONArray().put(it))) }
                drop(ctx, row.id)
                continue
            }
            // Rows that are not dirty are left for the download step.
            if (!row.dirty) continue
            var edited = person(ctx, row.id)
            val old = row.source?.let { server[it] }
            // While both sides have a photo, the server's copy is kept.
            val keep = old?.photo.orEmpty()
            // Example: the user sets a new photo on a contact whose card already has one; edited
            // takes the server's photo, so the new one is not sent and is overwritten by the write
            // below.
            if (edited.photo.isNotEmpty() && keep.isNotEmpty()) edited = edited.copy(photo = keep)
            val source = row.source
            val made: String?
            if (source == null) {
                // New cards get @type, version and the address book, and their null properties are
                // removed so only filled ones are sent.
                val card = card(edited).also { card ->
                    listOf("phones", "emails", "organizations", "notes", "media")
                        .filter { card.isNull(it) }.forEach(card::remove)
                    card.put("@type", "Card").put("version", "1.0")
                        .put("addressBookIds", JSONObject().put(book, true))
                }
                val reply = remote.call("ContactCard/set" to
                    JSONObject().put("create", JSONObject().put("n", card)))
                // The creation id "n" maps to the server's new id under created; when it is
                // absent, as for a card listed under notCreated, the round throws.
                made = reply[0].optJSONObject("created")
                    ?.optJSONObject("n")?.optString("id")
                if (made == null) throw IOException("a contact was not taken")
            } else {
                // Every property card builds, including the null ones, is sent as the patch for
                // this id.
                val reply = remote.call("ContactCard/set" to JSONObject()
                    .put("update", JSONObject().put(source, card(edited))))
                // A per-record refusal appears under notUpdated rather than as a method error, so
                // it is checked here.
                val refused = reply[0].optJSONObject("notUpdated")
                if (refused != null && refused.has(source)) throw IOException("a contact was not taken")
                made = null
            }
            // Writing the uploaded Person back stores the new card id as SOURCE_ID, clears DIRTY
            // and records the hash; on update made is null and the existing source is kept.
            write(ctx, a, row.id, made ?: source ?: continue, edited)
        }
        // Then take the server's contacts down: anything new there and anything
        // changed, and drop what is gone from the server.
        val fresh = all(remote)
        // Keyed by source and read after pushing, so new rows already carry their card ids; rows
        // without a source share the null key and are skipped below.
        val have = locals(ctx, a).associateBy { it.source }
        for ((source, person) in fresh) {
            val row = have[source]
            // A card with no local row is inserted; a row whose stored hash differs from the
            // card's is rewritten.
            if (row == null) write(ctx, a, null, source, person)
            else if (row.seen != person.hashCode().toString()) write(ctx, a, row.id, source, person)
        }
        for ((source, row) in have) {
            // Local rows whose card is no longer on the server are removed.
            if (source != null && source !in fresh) drop(ctx, row.id)
        }
        // The badges come last, in rows of their own, so a failure there leaves
        // the contacts as written.
        try {
            badges(ctx, a, session, fresh)
        } catch (e: Exception) {
            // No badge is not a reason to lose the contacts already written.
        }
    }

    /** The badge label for the first of these addresses that has one, or empty. */
    fun label(found: JSONObject, emails: List<String>): String {
        // Addresses are lowercased to match the keys, because badges asks with lowercased
        // addresses. The first address found decides the label; a JSON null name gives the bare
        // prefix, any other name is appended after a space.
        for (address in emails) {
            val got = found.optJSONObject(address.lowercase()) ?: continue
            return if (got.isNull("name")) "Corvane" else "Corvane " + got.getString("name")
        }
        return ""
    }

    /** Asks the server for the badges of every address in the book and writes
     *  them to the phone as data rows of their own. */
    private fun badges(ctx: Context, a: Account, session: Session, there: Map<String, Person>) {
        // Every distinct address in the book, asked in chunks of 200.
        val found = JSONObject()
        // Addresses are lowercased and deduplicated across all cards, so each is asked once: 450
        // addresses make three requests of 200, 200 and 50.
        val asked = there.values.flatMap { it.emails }.map { it.lowercase() }.distinct()
        for (step in asked.chunked(200)) {
            val reply = session.call("POST", "$HOST/plan/badges",
                JSONObject().put("emails", JSONArray(step))) ?: throw IOException("signed out")
            // A failed chunk throws before the batch below is applied, so no badge rows change in
            // that round; sync swallows the exception.
            if (reply.status != 200) throw IOException("no badges")
            val marks = JSONObject(reply.body).getJSONObject("badges")
            // Entries from every chunk are merged into one lookup object.
            for (key in marks.keys()) found.put(key, marks.getJSONObject(key))
        }
        // Clear every old badge first, so a person who has lost theirs since
        // last time loses the row too.
        val ops = ArrayList<ContentProviderOperation>()
        // The delete is the first operation in the same batch as the inserts, so clearing and
        // rewriting apply together.
        ops.add(ContentProviderOperation.newDelete(
            asSync(ContactsContract.Data.CONTENT_URI))
            .withSelection(ContactsContract.Data.MIMETYPE + " = ?", arrayOf(BADGE)).build())
        // Locals are read fresh so rows inserted this round get badges; rows without a source, or
        // whose card is not in there, are skipped.
        for (row in locals(ctx, a)) {
            val person = row.source?.let { there[it] } ?: continue
            val mark = label(found, person.emails)
            if (mark.isEmpty()) continue
            // DATA1 holds the label text for the badge row.
            ops.add(ContentProviderOperation.newInsert(
                asSync(ContactsContract.Data.CONTENT_URI))
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, row.id)
                .withValue(ContactsContract.Data.MIMETYPE, BADGE)
                .withValue(ContactsContract.Data.DATA1, mark).build())
        }
        ctx.contentResolver.applyBatch(AUTHORITY, ops)
    }

    /**
     * Used both in the request's using list and as the key into primaryAccounts.
     */
    private const val CONTACTS = "urn:ietf:params:jmap:contacts"
    /**
     * Every row of this MIME type is deleted and rewritten on each badge pass.
     */
    const val BADGE = "vnd.android.cursor.item/vnd.io.selvetec.badge"
}
