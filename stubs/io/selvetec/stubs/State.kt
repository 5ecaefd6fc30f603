// Stand-in for the servers' stores: accounts (seeded from stubs/seed.json), tokens, sign-in asks,
// pairings, find asks, calls and uploads, all in memory.
package io.selvetec.stubs

import io.selvetec.stubs.Servers.b64
import io.selvetec.stubs.Servers.bytes
import io.selvetec.stubs.Servers.core
import io.selvetec.stubs.Servers.realMs
import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class Access(val token: String, val email: String, val scope: String, val family: String, var until: Long)
class Refresh(val token: String, val email: String, val scope: String, val family: String, val client: String, var spent: Boolean = false)
class Code(val code: String, val email: String, val client: String, val redirect: String, val challenge: String,
           val scope: String, val until: Long, var used: Boolean = false)

/** A computer of the account: its erase key, and that key sealed with mk as the app reads it. */
class Computer(val id: String, val name: String, val model: String, var state: String, var erased: Long?,
               val erase: String, val keys: String)

/** A Drive node; key and name are sealed by the app, data is the stored (sealed) bytes. */
class Node(val id: String, val parent: String?, val kind: String, val key: String, var name: String,
           val data: ByteArray, val updated: Double, var trashed: Double? = null)

class Upload(val id: String, val email: String, val token: String, val parent: String?, val key: String,
             val name: String, val size: Long, val parts: Int, val got: HashMap<Int, Pair<String, ByteArray>> = HashMap())

/** A computer asking to sign in; it shows [number] on its screen. */
class Ask(val id: String, val email: String, val name: String, val where: String, val number: String,
          var state: String = "waiting", var grant: String? = null)

/** A computer showing a pairing code: its pair.key, and what the phone handed it. */
class Pairing(val id: String, val name: String, val secret: String, val public: String, var state: String = "waiting",
              var email: String? = null, var sealed: String? = null, var grant: String? = null)

class FindAsk(val id: String, val email: String, val what: String, var sealed: String? = null)

class Acct(val email: String, var password: String, val code: String, val recovery: String, val mk: String,
           var drive: String, val badge: JSONObject?) {
    var vault: JSONObject? = null
    var mail: JSONObject? = null
    val phones = LinkedHashMap<String, JSONObject>()      // id -> {id, name, key}
    val grants = LinkedHashMap<String, String>()          // id -> name
    val computers = LinkedHashMap<String, Computer>()
    val events = ArrayList<JSONObject>()                  // the link's queue, each handed out once
    var relayKey: String? = null
    val said = ArrayList<String>()                        // what the phone said through the relay, opened
    val nodes = LinkedHashMap<String, Node>()
    val cards = LinkedHashMap<String, JSONObject>()       // JMAP ContactCards by id
    var cardSeq = 0
    var cardState = 0
    val jmapId = "u" + Integer.toHexString(email.hashCode())
}

class State {
    val accounts = LinkedHashMap<String, Acct>()
    val codes = HashMap<String, Code>()
    val access = HashMap<String, Access>()
    val refresh = HashMap<String, Refresh>()
    val asks = LinkedHashMap<String, Ask>()
    val pairings = HashMap<String, Pairing>()
    val finds = HashMap<String, FindAsk>()
    val calls = HashMap<String, Call>()
    val uploads = HashMap<String, Upload>()
    val links = HashMap<String, Triple<String, String, Long>>()   // download token -> (email, node id, until)
    var apps = JSONObject()

    fun account(email: String): Acct = accounts[email.trim().lowercase()] ?: no(404, "No account $email here.")

    companion object {
        /** OpenPGP keys are slow to make and depend only on mk: made once per JVM. */
        private val mails = HashMap<String, JSONObject>()

        fun seed(): State {
            val seed = JSONObject(File(Servers.dir, "seed.json").readText())
            val s = State()
            s.apps = seed.optJSONObject("apps") ?: JSONObject()
            val list = seed.getJSONArray("accounts")
            for (i in 0 until list.length()) {
                val o = list.getJSONObject(i)
                val a = Acct(o.getString("email").lowercase(), o.getString("password"), o.getString("code"),
                    o.str("recovery"), o.getString("mk"), o.optString("drive", "none"),
                    if (o.has("badge")) JSONObject().put("name", o.opt("badge")) else null)
                if (o.optBoolean("vault")) a.vault = core("ring.make", "mk" to a.mk, "code" to a.recovery)
                if (o.optBoolean("mail")) a.mail = mails.getOrPut(a.mk) { core("mail.make", "mk" to a.mk) }
                o.optJSONArray("computers")?.let { cs ->
                    for (j in 0 until cs.length()) {
                        val c = cs.getJSONObject(j)
                        val erase = b64(bytes(32))
                        val id = c.getString("id")
                        val keys = core("box.seal", "mk" to a.mk, "text" to JSONObject().put("erase", erase).toString(),
                            "purpose" to "device-keys:$id").getString("sealed")
                        a.computers[id] = Computer(id, c.getString("name"), c.str("model"), c.optString("state", "none"),
                            if (c.isNull("erased")) null else c.getLong("erased"), erase, keys)
                    }
                }
                o.optJSONArray("grants")?.let { g -> for (j in 0 until g.length()) a.grants[g.getJSONObject(j).getString("id")] = g.getJSONObject(j).getString("name") }
                o.optJSONArray("contacts")?.let { cs ->
                    for (j in 0 until cs.length()) {
                        val card = JSONObject(cs.getJSONObject(j).toString())
                        if (!card.has("addressBookIds")) card.put("addressBookIds", JSONObject().put(Corvane.BOOK, true))
                        val id = "c" + (++a.cardSeq)
                        a.cards[id] = card.put("id", id)
                    }
                }
                o.optJSONArray("files")?.let { fs ->
                    val named = HashMap<String, String>()
                    for (j in 0 until fs.length()) {
                        val f = fs.getJSONObject(j)
                        val made = core("drive.new", "mk" to a.mk, "name" to f.getString("name"))
                        val id = made.getString("id")
                        val folder = f.optString("kind") == "folder"
                        val data = if (folder) ByteArray(0) else Base64.getDecoder().decode(core("drive.seal",
                            "fk" to made.getString("fk"), "id" to id, "i" to 0, "last" to true,
                            "data" to b64(f.str("text").toByteArray())).getString("data"))
                        a.nodes[id] = Node(id, f.str("in").ifEmpty { null }?.let { named[it] }, if (folder) "folder" else "file",
                            made.getString("key"), made.getString("name"), data, realMs() / 1000.0)
                        named[f.getString("name")] = id
                    }
                }
                s.accounts[a.email] = a
            }
            return s
        }
    }
}

fun jsonList(items: Iterable<Any>) = JSONArray().apply { items.forEach { put(it) } }
