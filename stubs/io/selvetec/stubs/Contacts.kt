// Stand-in for the phone's contacts provider (com.android.contacts), which Robolectric lacks: raw
// contacts and their data rows in SQLite, with the rules a sync adapter meets there: a write that
// is not marked CALLER_IS_SYNCADAPTER makes its contact DIRTY, and its delete only sets DELETED.
// A test puts it in place with Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY).
package io.selvetec.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract

class Contacts : ContentProvider() {
    private val db: SQLiteDatabase by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL("create table raw_contacts(_id integer primary key, account_type, account_name, sourceid, " +
                "dirty integer default 0, deleted integer default 0, sync1)")
            execSQL("create table data(_id integer primary key, raw_contact_id integer, mimetype, " +
                (1..15).joinToString { "data$it" } + ")")
        }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null

    private fun table(u: Uri) = u.pathSegments[0]
    private fun user(u: Uri) = !u.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)

    /** Marks DIRTY the contacts whose rows [where] picks, when the user (not the adapter) writes them. */
    private fun touch(u: Uri, where: String?, args: Array<String>?) {
        if (!user(u)) return
        val ids = if (table(u) == "raw_contacts") "select _id from raw_contacts" + (where?.let { " where $it" } ?: "")
            else "select raw_contact_id from data" + (where?.let { " where $it" } ?: "")
        db.execSQL("update raw_contacts set dirty = 1 where _id in ($ids)", args ?: emptyArray())
    }

    override fun query(u: Uri, cols: Array<String>?, where: String?, args: Array<String>?, order: String?) =
        db.query(table(u), cols, where, args, null, null, order)

    override fun insert(u: Uri, v: ContentValues?): Uri {
        val id = db.insert(table(u), null, v)
        touch(u, "_id = ?", arrayOf(id.toString()))
        return ContentUris.withAppendedId(u, id)
    }

    override fun update(u: Uri, v: ContentValues?, where: String?, args: Array<String>?): Int {
        touch(u, where, args)
        return db.update(table(u), v, where, args)
    }

    override fun delete(u: Uri, where: String?, args: Array<String>?): Int {
        if (table(u) == "raw_contacts" && user(u))
            return db.update(table(u), ContentValues().apply { put("deleted", 1); put("dirty", 1) }, where, args)
        touch(u, where, args)
        // A contact goes with its data rows.
        if (table(u) == "raw_contacts") db.delete("data", "raw_contact_id in (select _id from raw_contacts" +
            (where?.let { " where $it" } ?: "") + ")", args)
        return db.delete(table(u), where, args)
    }
}
