package io.selvetec.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import io.selvetec.core.Http
import java.io.File
import java.io.IOException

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
            timeoutMs = 180_000)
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
            session.openWrite("base.apk", 0, r.body.size.toLong()).use {
                // fsync before commit, so every byte written is on disk when the system reads it.
                it.write(r.body); session.fsync(it)
            }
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
