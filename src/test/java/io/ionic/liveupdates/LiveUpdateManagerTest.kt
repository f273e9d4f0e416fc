/*
 * Exercises the manager's local work with no server: registering, extracting, applying, pruning
 * and resetting. setUp empties the registered instances, initializes the manager and registers app
 * on channel beta. applySnapshot builds each snapshot by writing its folder under ionic_apps
 * before applying it.
 */
package io.ionic.liveupdates

import android.content.Context
import io.ionic.liveupdates.data.DataManager
import io.ionic.liveupdates.network.ExtractCallback
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveUpdateManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val appsDir get() = File(context.filesDir, "ionic_apps")

    @Before
    fun setUp() {
        // The instance list belongs to the manager object and outlives a test, so it is emptied
        // first.
        LiveUpdateManager.instances.clear()
        LiveUpdateManager.initialize(context)
        LiveUpdateManager.addLiveUpdateInstance(context, LiveUpdate("app", "beta"))
    }

    // Applies a snapshot whose folder holds one file, as a sync leaves it.
    private fun applySnapshot(snapshotId: String) {
        File(appsDir, "app/$snapshotId").mkdirs()
        File(appsDir, "app/$snapshotId/index.html").writeText(snapshotId)
        LiveUpdateManager.applyUpdate(context, "app", snapshotId, "build-$snapshotId")
        Thread.sleep(2) // the next snapshot is used later
    }

    private fun setVersionName(versionName: String) {
        // Changes the versionName the package manager reports, so later calls read a different app
        // version.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName =
            versionName
    }

    /**
     * Registering stores the app with its one channel and makes its folder; registering it again
     * keeps the channel's current snapshot instead of resetting it.
     */
    @Test
    fun registerStoresAppAndKeepsItWhenRegisteredAgain() {
        assertEquals(setOf("app"), LiveUpdateManager.getApps().keys)
        assertEquals("beta", DataManager.getApp(context, "app")!!.channels.single().id)
        assertTrue(File(appsDir, "app").isDirectory)

        applySnapshot("s1")
        LiveUpdateManager.addLiveUpdateInstance(context, LiveUpdate("app", "beta"))
        assertEquals("s1", DataManager.getApp(context, "app")!!.getChannel("beta")!!.currentSnapshot)
    }

    /**
     * Unpacking a two-entry zip gives the sibling folder without .zip, nested path included. A
     * file that isn't a zip gives null, both directly and through the callback, and so does an
     * unknown app id with a valid zip.
     */
    @Test
    fun extractUnpacksZipAndRejectsOtherFiles() {
        val zip = File(appsDir, "app/s1.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            listOf("index.html", "js/app.js").forEach { name ->
                out.putNextEntry(ZipEntry(name))
                out.write(name.toByteArray())
                out.closeEntry()
            }
        }
        val dir = LiveUpdateManager.extractUpdate("app", zip)!!
        assertEquals(File(appsDir, "app/s1"), dir)
        assertEquals("js/app.js", File(dir, "js/app.js").readText())
        assertEquals("index.html", File(dir, "index.html").readText())

        val notZip = File(appsDir, "app/s2.zip").apply { writeText("not a zip") }
        assertNull(LiveUpdateManager.extractUpdate("app", notZip))
        assertNull(callbackResult<File?> { LiveUpdateManager.extractUpdate("app", notZip, ExtractCallback(it)) })
        assertNull(LiveUpdateManager.extractUpdate("unknown", zip))
    }

    /**
     * With nothing applied there is no directory; after s1 then s2 the latest is s2, and both ids
     * stay listed in apply order.
     */
    @Test
    fun applyPointsChannelAtSnapshot() {
        assertNull(LiveUpdateManager.getLatestAppDirectory(context, "app"))
        applySnapshot("s1")
        applySnapshot("s2")
        assertEquals(File(appsDir, "app/s2"), LiveUpdateManager.getLatestAppDirectory(context, "app"))
        assertEquals(listOf("s1", "s2"), DataManager.getApp(context, "app")!!.snapshots)
        assertEquals("build-s2", DataManager.getSnapshot(context, "s2")!!.buildId)
        assertNull(LiveUpdateManager.getLatestAppDirectory(context, "unknown"))
    }

    @Test
    fun cleanKeepsChannelAndMostRecentSnapshotsAndDropsStaleOnes() {
        // maxVersions is shared manager state, so finally sets it back to 3.
        LiveUpdateManager.maxVersions = 2
        try {
            setVersionName("0.9")
            applySnapshot("old")
            setVersionName("1.0")
            listOf("s1", "s2", "s3", "s4").forEach { applySnapshot(it) }
            LiveUpdateManager.applyUpdate(context, "app", "s1", "build-s1") // s1 used again
            Thread.sleep(2)
            applySnapshot("s4")

            // Last use, oldest first, is old, s2, s3, s1, s4. The channel holds s4, so the two
            // most recent others, s1 and s3, stay, while old and s2 lose both their records and
            // their folders.
            LiveUpdateManager.cleanVersions(context)

            assertEquals(listOf("s1", "s3", "s4"), DataManager.getApp(context, "app")!!.snapshots)
            listOf("old", "s2").forEach {
                assertNull(DataManager.getSnapshot(context, it))
                assertFalse(File(appsDir, "app/$it").exists())
            }
            assertTrue(File(appsDir, "app/s3/index.html").exists())
        } finally {
            LiveUpdateManager.maxVersions = 3
        }
    }

    /**
     * A reset that retains the cache clears the applied snapshot but keeps the app, s1's files and
     * its record; a plain reset keeps the app and its folder yet removes both.
     */
    @Test
    fun resetKeepsRegisteredAppsAndCacheOnlyWhenAsked() {
        applySnapshot("s1")

        LiveUpdateManager.reset(context, true)
        assertNull(LiveUpdateManager.getLatestAppDirectory(context, "app"))
        assertEquals("beta", DataManager.getApp(context, "app")!!.channels.single().id)
        assertTrue(File(appsDir, "app/s1/index.html").exists())
        assertEquals("build-s1", DataManager.getSnapshot(context, "s1")!!.buildId)

        LiveUpdateManager.reset(context)
        assertEquals("beta", DataManager.getApp(context, "app")!!.channels.single().id)
        assertTrue(File(appsDir, "app").isDirectory)
        assertFalse(File(appsDir, "app/s1").exists())
        assertNull(DataManager.getSnapshot(context, "s1"))
    }
}
