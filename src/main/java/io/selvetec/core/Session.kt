package io.selvetec.core

import android.content.Context
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection

// The signed-in path for one "slot": every kept token is stored under
// the slot's name.
class Session(
    private val ctx: Context,
    private val client: String,
    private val redirect: String,
    private val scope: String,
    private val slot: String,
) {
    companion object {
        const val ACCOUNT = "https://account.harbor.example"
        private const val TOKEN = "$ACCOUNT/auth/token"
    }

    private fun now() = System.currentTimeMillis() / 1000
    /**
     * Slot "main" keeps its access token as "main.access". moveTo builds names the same way.
     */
    private fun key(name: String) = "$slot.$name"

    // Start a sign-in and keep what the finishing step must match (the
    // PKCE secret, and the state that ties the reply to this attempt).
    // `another` forces the account picker.
    fun start(another: Boolean = false): String {
        val plan = Core.ask(
            "signin.start",
            "login" to "$ACCOUNT/login",
            "client" to client,
            "redirect" to redirect,
            "scope" to scope,
        )
        Keep.put(ctx, key("verifier"), plan.getString("verifier"))
        Keep.put(ctx, key("state"), plan.getString("state"))
        return plan.getString("url") + if (another) "&prompt=select_account" else ""
    }

    // Exchange the redirect URL and keep the tokens in the Keep.
    fun finish(url: String) {
        val verifier = Keep.get(ctx, key("verifier"))
        val state = Keep.get(ctx, key("state"))
        // Both are cleared before the check, so each start can be finished at most once. Any
        // failure needs a new start.
        Keep.put(ctx, key("verifier"), null)
        Keep.put(ctx, key("state"), null)
        if (verifier == null || state == null) throw IOException("That sign-in was not started here. Try again.")
        val form = Core.ask(
            "signin.finish",
            "url" to url,
            "state" to state,
            "redirect" to redirect,
            "client" to client,
            "verifier" to verifier,
        ).getString("body")
        val grant = Http.send("POST", TOKEN, form, Http.FORM)
        if (grant.status != 200) throw IOException("The sign-in did not finish. Try again.")
        keep(grant.body)
    }

    private fun keep(reply: String): String {
        val tokens = Core.ask("signin.token", "reply" to reply, "now" to now())
        Keep.put(ctx, key("access"), tokens.getString("access"))
        Keep.put(ctx, key("until"), tokens.getLong("until").toString())
        // When the reply carries no new refresh token, the kept one stays.
        if (tokens.optString("refresh").isNotEmpty()) Keep.put(ctx, key("refresh"), tokens.getString("refresh"))
        return tokens.getString("access")
    }

    /**
     * This depends only on the refresh token, because the access token may be spent.
     */
    fun signedIn() = Keep.get(ctx, key("refresh")) != null

    private fun forget() {
        for (name in arrayOf("access", "until", "refresh")) Keep.put(ctx, key(name), null)
    }

    // Hand this slot's tokens over to the slot `to` and forget them here.
    fun moveTo(to: String) {
        for (name in arrayOf("access", "until", "refresh")) {
            // A name missing here is removed under `to` as well, since a null put deletes.
            Keep.put(ctx, "$to.$name", Keep.get(ctx, key(name)))
        }
        forget()
    }

    // A fresh access token, refreshing when the held one is spent.
    // Refreshes are serialised across all sessions.
    fun token(again: Boolean = false): String {
        // Companion is one lock for every Session in the process, so two refreshes never spend the
        // same refresh token at once.
        return synchronized(Companion) {
            val held = Keep.get(ctx, key("access"))
            val until = Keep.get(ctx, key("until"))?.toLongOrNull() ?: 0L
            // again skips the held token, for use after a 401. until is in seconds, like now().
            if (!again && held != null && until > now()) return held
            val refresh = Keep.get(ctx, key("refresh")) ?: return ""
            val form = Core.ask("signin.refresh", "refresh" to refresh, "client" to client).getString("body")
            val grant = Http.send("POST", TOKEN, form, Http.FORM)
            // A rejected refresh signs the slot out. Other failures throw and keep the tokens.
            if (grant.status == 400 || grant.status == 401) { forget(); return "" }
            if (grant.status != 200) throw IOException("Harbor did not answer. Try again.")
            keep(grant.body)
        }
    }

    // A JSON call. Null means not signed in any more: the caller should
    // hand the user back to sign-in.
    fun call(
        method: String,
        url: String,
        body: JSONObject? = null,
        waitMs: Int = 15_000,
        held: ((HttpURLConnection) -> Unit)? = null,
    ): Reply? =
        bytes(method, url, body?.toString()?.toByteArray(Charsets.UTF_8), "application/json",
            waitMs, held)?.let { Reply(it.status, String(it.body, Charsets.UTF_8)) }

    // The byte path under a Session, for big files. On a 401 the token is
    // refreshed once and the request retried. Null means not signed in.
    fun bytes(
        method: String,
        url: String,
        body: ByteArray? = null,
        type: String = "application/json",
        waitMs: Int = 60_000,
        held: ((HttpURLConnection) -> Unit)? = null,
    ): Bytes? {
        val access = token()
        if (access.isEmpty()) return null
        var reply = Http.bytes(method, url, body, type, access, waitMs, held)
        // There is one retry only, with a forced refresh. held runs again on the new connection,
        // and the body is sent again.
        if (reply.status == 401) {
            val again = token(true)
            if (again.isEmpty()) return null
            reply = Http.bytes(method, url, body, type, again, waitMs, held)
        }
        return if (reply.status == 401) null else reply
    }

    // Forget everything and revoke this device's refresh token.
    fun signOut() {
        val refresh = Keep.get(ctx, key("refresh"))
        // Local tokens go first, so signing out holds even if the revoke step throws.
        forget()
        // Best effort; a failed revoke must not block signing out.
        if (refresh != null) {
            val form = Core.ask("signin.revoke", "token" to refresh, "client" to client).getString("body")
            try { Http.send("POST", "$ACCOUNT/auth/revoke", form, Http.FORM) } catch (e: IOException) {}
        }
    }
}
