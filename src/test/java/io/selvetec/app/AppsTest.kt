/*
 * Robolectric tests of the apps page. The shadow package manager stands in for installed packages
 * and downloaded archives, and the package installer's sessions show which packages were
 * committed. phone sets versions and signers, the tests drive the screen through Play, and
 * Play.party changes what the server publishes.
 */
package io.selvetec.app

import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val play = Play(compose)
    @After fun stop() = play.close()
    /**
     * A getter, so it always shadows the current application's package manager.
     */
    private val pm get() = shadowOf(play.app.packageManager)

    private fun signed(by: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(by))) }

    /** The phone's part: this app at version 1, [have] installed, each fetched archive signed by [signer]. */
    private fun phone(have: Map<String, Long>, signer: String = "5e1f") {
        // This app is at version 1, signed "5e1f"; a different signer for the archives makes every
        // fetched file mismatch.
        pm.getInternalMutablePackageInfo(play.app.packageName).apply { longVersionCode = 1; signingInfo = signed("5e1f") }
        have.forEach { (p, v) -> pm.installPackage(PackageInfo().apply { packageName = p; longVersionCode = v }) }
        // One archive per Apps.ALL name, at cacheDir/name.apk.
        for ((name) in Apps.ALL) pm.setPackageArchiveInfo(File(play.app.cacheDir, "$name.apk").path,
            PackageInfo().apply { signingInfo = signed(signer) })
    }

    /**
     * Sorted by session id so the list follows commit order.
     */
    private fun sessions() = play.app.packageManager.packageInstaller.allSessions
        .sortedBy { it.sessionId }.map { it.appPackageName }

    // The page lists each app's state; Install fetches, checks and commits a session; the answer says "Installed."
    @Test
    fun install() {
        play.start().signIn("ada@quillmere.example")
        // messages at 3 should show an update; mail, being absent, shows "Not installed".
        phone(mapOf("io.selvetec.messages" to 3L))
        play.tap("Quillmere apps")
        listOf("Update all (1)", "An update is ready", "Not installed", "Up to date").forEach(play::see)
        play.tap("Install")
        val back = play.started()
        assertEquals(listOf("io.selvetec.mail"), sessions())
        play.screen.newIntent(back.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals("Installed.", ShadowToast.getTextOfLatestToast())
        play.until("the page at rest") { !play.shows("Fetching") }
    }

    // Update all takes the apps that are behind, this app last; a digest or a signer unlike Veloria's is refused.
    @Test
    fun refusals() {
        play.start().signIn("ada@quillmere.example")
        phone(mapOf("io.selvetec.mail" to 5L, "io.selvetec.messages" to 1L))
        // Replaces this app's published digest with one no fetched file can match.
        Play.party("POST", "/apps", JSONObject().put("selvetec.sha256", "0".repeat(64)))
        play.tap("Quillmere apps")
        play.tap("Update all (3)")
        play.see("Veloria: The file that came is not the one Veloria published, so it was not installed.")
        // Only mail and messages got sessions, so this app, updated last, was refused before
        // committing.
        assertEquals(listOf("io.selvetec.mail", "io.selvetec.messages"), sessions())
        phone(emptyMap(), signer = "0bad")
        // The real digest is passed, so only the signer check can fail.
        val sha = Apps.latest().getJSONObject("mail").getString("sha256")
        assertEquals("That app is not signed by Veloria, so it was not installed.",
            assertThrows(IOException::class.java) { Apps.install(play.app, "mail", "io.selvetec.mail", sha) }.message)
    }
}
