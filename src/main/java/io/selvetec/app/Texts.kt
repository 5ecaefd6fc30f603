package io.selvetec.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import io.selvetec.core.Core
import io.selvetec.core.Keep
import org.json.JSONArray
import org.json.JSONObject

/** Commands and results carried as text messages through the companion
 *  messages app, sealed under a key kept in [Keep]. */
object Texts {
    /** Package of the companion messages app */
    const val MESSAGES = "io.selvetec.messages"

    /** The slot texts are turned on for, or null */
    fun slot(ctx: Context): String? = Keep.get(ctx, "texts.slot")

    /**
     * The slot is written last because slot() is what reports texts as on, so the key is already
     * stored when it does.
     */
    fun on(ctx: Context, slot: String, key: String) {
        Keep.put(ctx, "texts.key", key)
        Keep.put(ctx, "texts.fresh", "1")
        Keep.put(ctx, "texts.slot", slot)
    }

    fun off(ctx: Context) {
        // This also clears the seen ids and the send times, so a later on() starts with no
        // duplicate history and a full hourly allowance.
        for (k in listOf("slot", "key", "fresh", "seen", "sent")) Keep.put(ctx, "texts.$k", null)
    }

    /** True once after [on]; reading it clears the flag. */
    fun fresh(ctx: Context): Boolean {
        val fresh = Keep.get(ctx, "texts.fresh") != null
        if (fresh) Keep.put(ctx, "texts.fresh", null)
        return fresh
    }

    /** Whether the messages app is signed with the same key as this app */
    fun installed(ctx: Context): Boolean =
        ctx.packageManager.checkSignatures(ctx.packageName, MESSAGES) == PackageManager.SIGNATURE_MATCH

    /** Whether the messages app holds both READ_SMS and SEND_SMS */
    fun allowed(ctx: Context): Boolean = listOf(Manifest.permission.READ_SMS,
        Manifest.permission.SEND_SMS).all {
        ctx.packageManager.checkPermission(it, MESSAGES) == PackageManager.PERMISSION_GRANTED
    }

    /** Seals [event] for sending under the stored key. */
    fun seal(ctx: Context, event: String): String = Core.ask("box.seal",
        "mk" to (Keep.get(ctx, "texts.key") ?: error("no key")),
        "text" to event, "purpose" to "sms").getString("sealed")

    /** Hands a received sealed command to the core under the stored key. */
    fun command(ctx: Context, sealed: String): JSONObject = Core.ask("sms.command",
        "key" to (Keep.get(ctx, "texts.key") ?: error("no key")),
        "sealed" to sealed, "now" to System.currentTimeMillis() / 1000)

    /** A failed result for command [cid] */
    fun failed(cid: String, why: String): String = JSONObject()
        .put("v", 1).put("kind", "result").put("cid", cid)
        .put("ok", false).put("why", why).toString()

    /**
     * A missing or unparsable stored list reads as empty, so bad stored data resets the history
     * instead of throwing.
     */
    private fun list(ctx: Context, name: String): JSONArray = runCatching {
        JSONArray(Keep.get(ctx, name) ?: "[]")
    }.getOrDefault(JSONArray())

    /** True the first time [cid] is seen; remembers the last SEEN_MAX ids */
    fun first(ctx: Context, cid: String): Boolean {
        val seen = list(ctx, "texts.seen")
        // A repeated id returns false without writing anything.
        for (i in 0 until seen.length()) if (seen.getString(i) == cid) return false
        seen.put(cid)
        // Oldest ids are dropped from the front; an id pushed out can later be taken as new again.
        while (seen.length() > SEEN_MAX) seen.remove(0)
        Keep.put(ctx, "texts.seen", seen.toString())
        return true
    }

    /** Sliding one-hour limit on sent texts; records [now] when there is room */
    fun room(ctx: Context, now: Long): Boolean {
        val recent = list(ctx, "texts.sent")
        val kept = JSONArray()
        for (i in 0 until recent.length())
            // [now] must be in milliseconds, because 3600_000 is one hour in milliseconds; older
            // entries are dropped here.
            if (now - recent.getLong(i) < 3600_000) kept.put(recent.getLong(i))
        // A refused send is not recorded, and the trimmed list is not saved, so refusals do not
        // use up room.
        if (kept.length() >= HOUR_MAX) return false
        kept.put(now)
        Keep.put(ctx, "texts.sent", kept.toString())
        return true
    }
}
