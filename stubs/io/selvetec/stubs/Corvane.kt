// Stand-in for the contacts server https://account.corvane.example: the JMAP session, /jmap with
// AddressBook/get, ContactCard/query, ContactCard/get and ContactCard/set (create, update,
// destroy), and /plan/badges. Contacts need a token whose scope holds the contacts scope.
package io.selvetec.stubs

import io.selvetec.stubs.Servers.lock
import io.selvetec.stubs.Servers.who
import org.json.JSONArray
import org.json.JSONObject

object Corvane {
    const val BOOK = "b1"
    private const val CORE = "urn:ietf:params:jmap:core"
    private const val CONTACTS = "urn:ietf:params:jmap:contacts"
    private const val SCOPE = "urn:ietf:params:oauth:scope:contacts"

    fun serve(q: Req): Res {
        val body = if (q.method == "POST") q.json() else JSONObject()
        return synchronized(lock) {
            val (a, token) = who(q)
            val may = SCOPE in token.scope.split(' ')
            val r = when ("${q.method} ${q.path}") {
                "GET /jmap/session" -> ok(JSONObject()
                    .put("capabilities", JSONObject().put(CORE, JSONObject()).put(CONTACTS, JSONObject()))
                    .put("accounts", if (!may) JSONObject() else JSONObject().put(a.jmapId, JSONObject().put("name", a.email)
                        .put("isPersonal", true).put("accountCapabilities", JSONObject().put(CONTACTS, JSONObject()))))
                    .put("primaryAccounts", if (!may) JSONObject() else JSONObject().put(CONTACTS, a.jmapId))
                    .put("username", a.email).put("apiUrl", "https://account.corvane.example/jmap")
                    .put("state", a.cardState.toString()))
                "POST /jmap" -> {
                    if (!may) no(403, "This sign-in may not read contacts.")
                    val using = body.optJSONArray("using")?.strings().orEmpty()
                    if (CORE !in using || CONTACTS !in using) no(400, "The request does not say it uses contacts.")
                    ok(JSONObject().put("methodResponses", run(a, body.optJSONArray("methodCalls") ?: JSONArray()))
                        .put("sessionState", a.cardState.toString()))
                }
                "POST /plan/badges" -> {
                    val asked = body.optJSONArray("emails")?.strings() ?: no(400, "Which addresses?")
                    if (asked.size > 200) no(400, "At most 200 addresses at once.")
                    val out = JSONObject()
                    for (e in asked) Servers.state.accounts[e.lowercase()]?.badge?.let { out.put(e.lowercase(), it) }
                    ok(JSONObject().put("badges", out))
                }
                else -> no(404, "Nothing here.")
            }
            r
        }
    }

    /** Runs the method calls in order; "#name" arguments point back at earlier results. */
    private fun run(a: Acct, calls: JSONArray): JSONArray {
        val out = JSONArray()
        val done = HashMap<String, Pair<String, JSONObject>>()
        for (i in 0 until calls.length()) {
            val call = calls.getJSONArray(i)
            val name = call.getString(0)
            val args = call.getJSONObject(1)
            val id = call.getString(2)
            val answer = try {
                for (k in args.keys().asSequence().toList().filter { it.startsWith("#") }) {
                    val ref = args.getJSONObject(k)
                    val from = done[ref.str("resultOf")]?.takeIf { it.first == ref.str("name") } ?: throw Bad("invalidResultReference")
                    args.put(k.substring(1), pointer(from.second, ref.str("path")))
                    args.remove(k)
                }
                if (args.str("accountId") != a.jmapId) throw Bad("accountNotFound")
                name to method(a, name, args)
            } catch (e: Bad) {
                "error" to JSONObject().put("type", e.message).put("description", "The contacts server said ${e.message}.")
            }
            done[id] = answer
            out.put(JSONArray().put(answer.first).put(answer.second).put(id))
        }
        return out
    }

    private class Bad(type: String) : Exception(type)

    /**
     * Only objects are walked, so a path through an array, by index or by *, gives
     * invalidResultReference here, while JMAP result references can step into arrays.
     */
    private fun pointer(o: JSONObject, path: String): Any =
        path.trim('/').split('/').fold(o as Any) { at, step -> (at as? JSONObject)?.opt(step) ?: throw Bad("invalidResultReference") }

    private fun method(a: Acct, name: String, args: JSONObject): JSONObject {
        val base = JSONObject().put("accountId", a.jmapId)
        return when (name) {
            "AddressBook/get" -> base.put("state", "1").put("notFound", JSONArray()).put("list",
                JSONArray().put(JSONObject().put("id", BOOK).put("name", "Contacts").put("isDefault", true)))
            "ContactCard/query" -> {
                val all = a.cards.keys.toList()
                // A negative position is clamped to 0 here, while JMAP counts it back from the
                // end; filter and sort are not read.
                val from = args.optInt("position", 0).coerceIn(0, all.size)
                val limit = if (args.has("limit")) args.getInt("limit") else all.size
                base.put("queryState", a.cardState.toString()).put("canCalculateChanges", false).put("position", from)
                    .put("total", all.size).put("ids", jsonList(all.drop(from).take(limit)))
            }
            "ContactCard/get" -> {
                val ids = args.optJSONArray("ids")?.strings() ?: a.cards.keys.toList()
                val props = args.optJSONArray("properties")?.strings()
                val list = JSONArray()
                val missing = JSONArray()
                for (id in ids) {
                    val card = a.cards[id] ?: run { missing.put(id); null } ?: continue
                    list.put(if (props == null) JSONObject(card.toString())
                        else JSONObject().put("id", id).apply { props.forEach { p -> card.opt(p)?.let { put(p, it) } } })
                }
                base.put("state", a.cardState.toString()).put("list", list).put("notFound", missing)
            }
            "ContactCard/set" -> set(a, args, base)
            else -> throw Bad("unknownMethod")
        }
    }

    /** ContactCard/set: create, update (top-level properties replaced, null removes) and destroy. */
    fun set(a: Acct, args: JSONObject, base: JSONObject = JSONObject().put("accountId", a.jmapId)): JSONObject {
        // ifInState is not read, so this never answers stateMismatch as JMAP's set does when the
        // states differ.
        base.put("oldState", a.cardState.toString())
        val created = JSONObject(); val notCreated = JSONObject()
        val updated = JSONObject(); val notUpdated = JSONObject()
        val destroyed = JSONArray(); val notDestroyed = JSONObject()
        fun why(type: String, text: String) = JSONObject().put("type", type).put("description", text)
        args.optJSONObject("create")?.let { c ->
            for (k in c.keys()) {
                val card = c.getJSONObject(k)
                val books = card.optJSONObject("addressBookIds")
                if (books == null || books.length() == 0 || books.keys().asSequence().any { it != BOOK }) {
                    notCreated.put(k, why("invalidProperties", "The card must be filed in an address book that exists."))
                    continue
                }
                val id = "c" + (++a.cardSeq)
                a.cards[id] = JSONObject(card.toString()).put("id", id)
                created.put(k, JSONObject().put("id", id))
            }
        }
        args.optJSONObject("update")?.let { u ->
            for (id in u.keys()) {
                val card = a.cards[id] ?: run { notUpdated.put(id, why("notFound", "No such card.")); null } ?: continue
                val patch = u.getJSONObject(id)
                // Each patch key is taken as a whole top-level property, while a JMAP PatchObject
                // key is a path that can reach inside a property.
                for (k in patch.keys()) if (k != "id") { if (patch.isNull(k)) card.remove(k) else card.put(k, patch.get(k)) }
                updated.put(id, JSONObject.NULL)
            }
        }
        args.optJSONArray("destroy")?.strings()?.forEach { id ->
            if (a.cards.remove(id) != null) destroyed.put(id) else notDestroyed.put(id, why("notFound", "No such card."))
        }
        if (created.length() + updated.length() + destroyed.length() > 0) a.cardState++
        return base.put("newState", a.cardState.toString()).put("created", created).put("updated", updated)
            .put("destroyed", destroyed).put("notCreated", notCreated).put("notUpdated", notUpdated)
            .put("notDestroyed", notDestroyed)
    }
}
