package io.selvetec.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.selvetec.core.Http
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * The sibling apps. Each is fetched as an APK and handed to the system
 * installer only after its SHA-256 digest and its signer have been checked.
 */
object Apps {

    private const val BASE = "https://dl.vendor.example/android"

    /** The apps: download name, package id and the name shown for it. */
    val ALL = listOf(
        Triple("selvetec", "io.selvetec.app", "Veloria"),
        Triple("mail", "io.selvetec.mail", "Veloria Mail"),
        Triple("messages", "io.selvetec.messages", "Veloria Messages"),
        Triple("contacts", "io.selvetec.contacts", "Veloria Contacts"),
        Triple("album", "io.selvetec.album", "Veloria Album"),
        Triple("call", "io.selvetec.call", "Veloria Call"),
        Triple("drive", "io.selvetec.drive", "Veloria Drive"),
        Triple("remote", "io.selvetec.remote", "Veloria Remote"),
        Triple("calendar", "io.selvetec.calendar", "Veloria Calendar"),
    )

    /** The published list of current apps, with each one's digest. */
    fun latest(): org.json.JSONObject {
        // Any status but 200 throws; a body that is not a JSON object makes the constructor throw
        // JSONException.
        val r = Http.send("GET", "$BASE/latest.json")
        if (r.status != 200) throw IOException("The list of apps could not be fetched. Check your connection.")
        return org.json.JSONObject(r.body)
    }

    /** The version of an app that is on the phone, or null if it is not. */
    fun have(ctx: Context, pkg: String): Long? =
        try { ctx.packageManager.getPackageInfo(pkg, 0).longVersionCode }
        catch (e: PackageManager.NameNotFoundException) { null }

    /** The first key a package was signed with, or null if there is none. */
    private fun signer(ctx: Context, info: android.content.pm.PackageInfo?): ByteArray? =
        info?.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()

    /**
     * Fetch one app, check its digest and its signer, and ask the system to
     * install it.
     */
    fun install(ctx: Context, name: String, pkg: String, sha256: String) {
        val r = Http.bytes("GET", "$BASE/$name.apk",
            waitMs = 180_000)
        if (r.status != 200) throw IOException("The app could not be fetched. Check your connection.")
        // Lowercase hex, two digits per byte: 0x0A gives "0a", so the 32-byte digest is 64
        // characters. The comparison is case-sensitive, so the published digest must be lowercase
        // too.
        val got = java.security.MessageDigest.getInstance("SHA-256").digest(r.body)
            .joinToString("") { "%02x".format(it) }
        // The file must have the digest the caller was given.
        if (got != sha256) {
            // The published list may have changed while we fetched; check it once more.
            val again = latest().optJSONObject(name)?.optString("sha256")
            // If the app is missing from the list, again is null and this throws.
            if (got != again) throw IOException(
                "The file that came is not the one Veloria published, so it was not installed.")
        }

        // The archive has to be signed with the same key as this app.
        val cache = File(ctx.cacheDir, "$name.apk").apply { writeBytes(r.body) }
        // getPackageArchiveInfo reads from a path, so the bytes go to the cache first. The file is
        // deleted once both signers have been read.
        val disk = ctx.packageManager.getPackageArchiveInfo(cache.path,
            android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
        val here = signer(ctx, ctx.packageManager.getPackageInfo(ctx.packageName,
            android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES))
        cache.delete()
        val from = signer(ctx, disk)
        // Only the first signer on each side is compared; a missing signer on either side refuses
        // the install.
        if (from == null || here == null || !from.contentEquals(here))
            throw IOException("That app is not signed by Veloria, so it was not installed.")

        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply {
                // The system fails the session if the archive's package name differs from pkg.
                setAppPackageName(pkg)
                // Declared as coming from an app store.
                if (Build.VERSION.SDK_INT >= 33)
                    setPackageSource(PackageInstaller.PACKAGE_SOURCE_STORE)
                // Install without asking the user where the system allows it.
                if (Build.VERSION.SDK_INT >= 31)
                    // The system may still require confirmation; that comes back as
                    // STATUS_PENDING_USER_ACTION in answered.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            try {
                session.openWrite("base.apk", 0, r.body.size.toLong()).use {
                    // fsync before commit, so every byte written is on disk when the system reads it.
                    it.write(r.body); session.fsync(it)
                }
            } catch (e: IOException) { session.abandon(); throw e }
            val back = Intent(ctx, MainActivity::class.java).setAction(Apps.DONE)
            // Mutable, so the system can add the status extras that answered reads. The session id
            // as request code keeps each session's PendingIntent apart.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            session.commit(PendingIntent.getActivity(ctx, id, back, flags).intentSender)
        }
    }

    /**
     * MainActivity must pass intents with this action to answered.
     */
    const val DONE = "io.selvetec.app.INSTALLED"

    /** The system has an answer. */
    fun answered(activity: MainActivity, intent: Intent) {
        // A missing status counts as failure.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS ->
                Toast.makeText(activity, "Installed.", Toast.LENGTH_LONG).show()
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The system wants the user to confirm; show its screen.
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let(activity::startActivity)
            }
            // Aborted, for example when the user declines the confirmation screen; nothing is
            // shown.
            PackageInstaller.STATUS_FAILURE_ABORTED -> {}
            else -> {
                // Pass on whatever the system said about the failure.
                val why = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
                Toast.makeText(activity, "Not installed. $why", Toast.LENGTH_LONG).show()
            }
        }
    }

}

// Lists Selvetec's apps with their install state and lets each be installed or updated, one at a time
// or all pending updates together.
@Composable
fun AppsList(activity: MainActivity) {
    val scope = rememberCoroutineScope()
    var latest by remember { mutableStateOf<JSONObject?>(null) }
    // Holds the id of the app being fetched, or is empty when idle. Every button is disabled while
    // it is set, so only one install runs at a time.
    var busy by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // Bumping this re-runs the remembered lookups, so installed versions are read again after an
    // install.
    var rev by remember { mutableStateOf(0) }

    // Runs once. If it fails, latest stays null, so no install buttons are shown.
    LaunchedEffect(Unit) {
        try { latest = withContext(Dispatchers.IO) { Apps.latest() } }
        catch (e: IOException) { note = e.message ?: "" }
        catch (e: JSONException) { note = "The list of apps could not be read." }
    }

    Text("Install and update Selvetec's apps from here. Android then trusts them as it does apps from a store.",
        color = MaterialTheme.colorScheme.onSurfaceVariant)
    if (note.isNotEmpty()) Text(note, color = MaterialTheme.colorScheme.error)

    // Installed apps with a newer build on offer, with this app itself last.
    val ours = remember(rev, latest) {
        // A null from Apps.have drops the app, so Update all never installs a missing app. Sorting
        // on a Boolean puts false first, so this app's own package is updated last.
        Apps.ALL.filter {
            val code = Apps.have(activity, it.second) ?: return@filter false
            // A missing entry or code counts as 0, so it is never newer.
            code < (latest?.optJSONObject(it.first)?.optLong("code") ?: 0L)
        }.sortedBy { it.second == activity.packageName }
    }
    if (ours.isNotEmpty()) {
        Button(
            onClick = {
                note = ""
                scope.launch {
                    var what = ""
                    try {
                        // The first failure ends the loop, and later apps stay pending.
                        for ((id, pkg, label) in ours) {
                            // The label is kept so an error names the app that failed.
                            busy = id; what = label
                            withContext(Dispatchers.IO) {
                                Apps.install(activity, id, pkg, latest!!.getJSONObject(id).optString("sha256"))
                            }
                            rev++
                        }
                    } catch (e: SecurityException) {
                        note = "Allow Selvetec to install apps in the phone's settings, then try again."
                    } catch (e: IOException) {
                        note = "$what: ${e.message ?: "that did not work."}"
                    }
                    busy = ""
                }
            },
            enabled = busy.isEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy.isNotEmpty()) "Updating…" else "Update all (${ours.size})") }
    } else if (latest != null) {
        Text("Everything is up to date.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    for ((id, pkg, label) in Apps.ALL) {
        val ref = latest?.optJSONObject(id)
        val code = remember(rev, pkg) { Apps.have(activity, pkg) }
        val new = ref != null && code != null && code < ref.optLong("code")
        val word = when {
            // The status is blank when the list has not loaded or does not offer this app.
            ref == null -> ""
            code == null -> "Not installed"
            new -> "An update is ready"
            else -> "Up to date"
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(label)
                Text(word, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            if (ref == null) return@Row
            Button(
                onClick = {
                    busy = id; note = ""
                    scope.launch {
                        try {
                            withContext(Dispatchers.IO) {
                                Apps.install(activity, id, pkg, ref.optString("sha256"))
                            }
                        } catch (e: IOException) { note = e.message ?: "That did not work. Try again." }
                        catch (e: SecurityException) { note = "Allow Selvetec to install apps in the phone's settings, then try again." }
                        // Bumped even after a failure, so the row reflects whatever did install.
                        busy = ""; rev++
                    }
                },
                enabled = busy.isEmpty(),
            ) { Text(if (busy == id) "Fetching…" else when {
                code == null -> "Install"
                new -> "Update"
                else -> "Install again"
            }) }
        }
        HorizontalDivider()
    }
}
