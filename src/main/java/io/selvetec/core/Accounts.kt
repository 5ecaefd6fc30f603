/*
 * Stores the account list as one JSON array string under the Keep key "accounts", with the
 * selected slot kept separately under "current"; save rewrites the whole list each time.
 */
package io.selvetec.core

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object Accounts {
    fun list(ctx: Context): List<Account> {
        // A missing or unparsable stored value yields an empty list rather than an error.
        val array = try { JSONArray(Keep.get(ctx, "accounts") ?: "[]") } catch (e: Exception) { JSONArray() }
        return (0 until array.length()).map { array.getJSONObject(it) }.map { Account(it.getString("slot"), it.getString("email")) }
    }
    fun save(ctx: Context, list: List<Account>) {
        val array = JSONArray()
        for (acct in list) array.put(JSONObject().put("slot", acct.slot).put("email", acct.email))
        Keep.put(ctx, "accounts", array.toString())
    }
    fun current(ctx: Context): String? = Keep.get(ctx, "current")
    fun open(ctx: Context, slot: String?) { Keep.put(ctx, "current", slot) }
}
