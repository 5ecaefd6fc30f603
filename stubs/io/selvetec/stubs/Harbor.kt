// Stand-in for the sign-in service https://account.harbor.example (a plain one): /login takes the
// account to sign in as (`email` or `login_hint`, and `password` when given) and redirects with a
// code and the state; /auth/token checks the PKCE verifier, issues and refreshes tokens (a spent
// or revoked refresh token gets 400); /auth/revoke revokes.
package io.selvetec.stubs

import io.selvetec.stubs.Servers.enc
import io.selvetec.stubs.Servers.lock
import io.selvetec.stubs.Servers.realMs
import io.selvetec.stubs.Servers.state
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

/**
 * Answers OAuth 2.0 authorization-code sign-in with PKCE S256 over in-memory state guarded by the
 * Servers lock. /login validates the link parameters and, once an email is given and any password
 * sent matches, stores a ten-minute code and redirects with it and the state; without an email it
 * returns a form that posts the same parameters back. /auth/token spends a code or refresh token
 * before issuing a new pair in the same family, so each works once, and revoking a refresh token
 * ends its whole family.
 */
object Harbor {
    private const val LIFE = 3600

    fun serve(q: Req): Res = when (q.path) {
        "/login" -> login(q)
        "/auth/token" -> if (q.method == "POST") token(q.form()) else no(405, "POST only.")
        "/auth/revoke" -> if (q.method == "POST") revoke(q.form()) else no(405, "POST only.")
        else -> no(404, "Nothing here.")
    }

    private fun login(q: Req): Res {
        val p = q.query + (if (q.method == "POST") q.form() else emptyMap())
        val redirect = p["redirect_uri"].orEmpty()
        val client = p["client_id"].orEmpty()
        val challenge = p["code_challenge"].orEmpty()
        if (p["response_type"] != "code" || client.isEmpty() || !redirect.startsWith("https://"))
            no(400, "That sign-in link is not complete.")
        if (p["code_challenge_method"] != "S256" || challenge.isEmpty()) no(400, "That sign-in link has no PKCE challenge.")
        val email = (p["email"] ?: p["login_hint"]).orEmpty().trim().lowercase()
        if (email.isEmpty()) return page(p)
        val code = synchronized(lock) {
            val a = state.accounts[email] ?: no(403, "There is no account with that email.")
            p["password"]?.let { if (it != a.password) no(403, "That password is not right.") }
            Servers.id("code").also {
                state.codes[it] = Code(it, a.email, client, redirect, challenge, p["scope"].orEmpty(), realMs() + 600_000)
            }
        }
        val to = redirect + (if ('?' in redirect) "&" else "?") + "code=${enc(code)}" +
            (p["state"]?.let { "&state=${enc(it)}" } ?: "")
        return Res(302, headers = mapOf("Location" to to))
    }

    /** The login page a person sees: the same parameters, plus email and password. */
    private fun page(p: Map<String, String>): Res {
        fun esc(s: String) = s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
        val hidden = p.filterKeys { it != "email" && it != "password" }
            .entries.joinToString("") { "<input type=\"hidden\" name=\"${esc(it.key)}\" value=\"${esc(it.value)}\">" }
        val html = "<!doctype html><title>Sign in</title><form method=\"post\" action=\"/login\">$hidden" +
            "<input name=\"email\" placeholder=\"Email\"><input name=\"password\" type=\"password\" placeholder=\"Password\">" +
            "<button>Sign in</button></form>"
        return Res(200, html.toByteArray(), "text/html; charset=utf-8")
    }

    private fun bad(why: String): Nothing = throw OAuth(why)
    private class OAuth(why: String) : Exception(why)

    private fun token(f: Map<String, String>): Res = try {
        synchronized(lock) {
            when (f["grant_type"]) {
                "authorization_code" -> {
                    val c = state.codes[f["code"].orEmpty()]
                    if (c == null || c.used || c.until < realMs()) bad("That sign-in code is not valid any more.")
                    // Spent before the checks: one try per code.
                    c.used = true
                    if (c.client != f["client_id"] || c.redirect != f["redirect_uri"]) bad("That code was given to another app.")
                    if (s256(f["code_verifier"].orEmpty()) != c.challenge) bad("The PKCE verifier does not match.")
                    issue(c.email, c.scope, Servers.id("fam"), c.client)
                }
                "refresh_token" -> {
                    val r = state.refresh[f["refresh_token"].orEmpty()]
                    if (r == null || r.spent) bad("That refresh token is spent or revoked.")
                    if (f["client_id"] != null && f["client_id"] != r.client) bad("That refresh token belongs to another app.")
                    r.spent = true
                    issue(r.email, r.scope, r.family, r.client)
                }
                else -> Res(400, JSONObject().put("error", "unsupported_grant_type").toString().toByteArray())
            }
        }
    } catch (e: OAuth) {
        Res(400, JSONObject().put("error", "invalid_grant").put("error_description", e.message).toString().toByteArray())
    }

    private fun issue(email: String, scope: String, family: String, client: String): Res {
        val access = Servers.id("at")
        val refresh = Servers.id("rt")
        state.access[access] = Access(access, email, scope, family, realMs() + LIFE * 1000L)
        state.refresh[refresh] = Refresh(refresh, email, scope, family, client)
        return ok(JSONObject().put("access_token", access).put("token_type", "Bearer").put("expires_in", LIFE)
            .put("refresh_token", refresh).put("scope", scope))
    }

    /** RFC 7009: 200 whatever the token; a refresh token ends its whole sign-in. */
    private fun revoke(f: Map<String, String>): Res {
        val t = f["token"].orEmpty()
        synchronized(lock) {
            state.refresh[t]?.let { end(it.family) }
            state.access.remove(t)
        }
        return ok()
    }

    /** Ends one sign-in (its access and refresh tokens). Call inside the lock. */
    fun end(family: String) {
        state.access.values.removeIf { it.family == family }
        state.refresh.values.filter { it.family == family }.forEach { it.spent = true }
    }

    fun s256(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
}
