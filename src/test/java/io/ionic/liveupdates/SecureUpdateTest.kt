/*
 * Covers signature checks for secure apps against the UpdateServer. An intact fetched bundle
 * verifies. An edited, added or deleted file, a missing manifest, an unfindable PEM or a signing
 * key the app doesn't know each make it fail, while a plain app verifies any folder and an
 * unregistered one verifies none.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.Source
import java.io.File
import java.security.KeyPairGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureUpdateTest : ServerTest() {
    private val files = mapOf("index.html" to "s1", "js/app.js" to "app")

    @Before
    fun registerSecureApp() {
        register("app", secure = true)
        deploy("app", "s1", files)
    }

    // Downloads and extracts the snapshot afresh through the library.
    private fun fetch(snapshotId: String = "s1"): File {
        // Removing the folder first means each tamper acts on a freshly extracted copy.
        File(appsDir, "app/$snapshotId").deleteRecursively()
        val zip = LiveUpdateManager.downloadUpdate(context, "app", snapshotId)!!.file!!
        return LiveUpdateManager.extractUpdate("app", zip)!!
    }

    private fun verify(dir: File) = LiveUpdateManager.verifyUpdate(context, "app", dir)

    @Test
    fun verifyAcceptsIntactBundle() {
        assertTrue(verify(fetch()))
    }

    @Test
    fun verifyRejectsTamperedOrUntrustedBundles() {
        listOf<(File) -> Unit>(
            { File(it, "index.html").writeText("changed") },
            { File(it, "extra.js").writeText("added") },
            { File(it, "js/app.js").delete() },
            { File(it, "live-update-manifest.json").delete() }
        ).forEach { tamper ->
            val dir = fetch()
            tamper(dir)
            assertFalse(verify(dir))
        }

        // The PEM name is shared manager state, so finally restores it even if the assertion
        // fails.
        LiveUpdateManager.secureLiveUpdatePEM = "missing.pem"
        try {
            assertFalse(verify(fetch()))
        } finally {
            LiveUpdateManager.secureLiveUpdatePEM = "ionic_cloud_public.pem"
        }

        // From here on the server signs with a freshly generated key.
        server.signingKey = KeyPairGenerator.getInstance("RSA").genKeyPair().private
        val untrusted = fetch()
        assertFalse(verify(untrusted))

        register("plain")
        assertTrue(LiveUpdateManager.verifyUpdate(context, "plain", untrusted))
        assertFalse(LiveUpdateManager.verifyUpdate(context, "not-registered", untrusted))
    }

    @Test
    fun secureSyncAppliesOnlyVerifiedBundles() {
        // The first sync of the intact s1 bundle comes from a download.
        assertEquals(Source.DOWNLOAD, sync { LiveUpdateManager.sync(context, "app", it) }.syncResult().source)

        // A sync of a bundle signed by that new key stops at VERIFY and leaves s1 as the latest
        // directory.
        server.signingKey = KeyPairGenerator.getInstance("RSA").genKeyPair().private
        deploy("app", "s2")
        assertEquals(FailStep.VERIFY, sync { LiveUpdateManager.sync(context, "app", it) }.failResult().failStep)
        assertEquals(File(appsDir, "app/s1"), LiveUpdateManager.getLatestAppDirectory(context, "app"))
    }
}
