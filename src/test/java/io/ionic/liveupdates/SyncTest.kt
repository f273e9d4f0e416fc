/*
 * Drives whole syncs, and the single check and download steps, against the UpdateServer. Helpers
 * register apps on the production channel, deploy snapshots and wait on a SyncRecorder. The tests
 * cover where a snapshot comes from on each sync, that every app reports before onSyncComplete,
 * the failures a sync reports by step, cancellation, the raw check and download answers, and the
 * last-sync time.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.DataManager
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.data.model.Source
import io.ionic.liveupdates.data.model.network.response.CheckResponse
import io.ionic.liveupdates.data.model.network.response.DownloadResponse
import io.ionic.liveupdates.network.CheckCallback
import io.ionic.liveupdates.network.DownloadCallback
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest : ServerTest() {
    /**
     * Checks one app's result: where the snapshot came from, its id, and whether the app's
     * directory moved.
     */
    private fun assertSynced(result: SyncResult, source: Source, snapshotId: String, changed: Boolean) {
        assertEquals(source, result.source)
        assertEquals(snapshotId, result.snapshot!!.id)
        assertEquals(changed, result.activeApplicationPathChanged)
    }

    @Test
    fun syncDownloadsNewSnapshotsAndReusesCachedOnes() {
        register("app")
        deploy("app", "s1")
        // With nothing cached, the first sync downloads s1 and moves the app's path.
        assertSynced(sync { LiveUpdateManager.sync(context, "app", it) }.syncResult(), Source.DOWNLOAD, "s1", true)
        assertEquals("s1", latestFile("app", "index.html"))
        // The downloaded zip must not remain beside the extracted folder.
        assertFalse(File(appsDir, "app/s1.zip").exists())

        // Nothing new is deployed, so the same snapshot comes from cache and the path stays.
        assertSynced(sync { LiveUpdateManager.sync(context, "app", it) }.syncResult(), Source.CACHE, "s1", false)

        deploy("app", "s2")
        assertSynced(sync { LiveUpdateManager.sync(context, "app", it) }.syncResult(), Source.DOWNLOAD, "s2", true)
        assertEquals("s2", latestFile("app", "index.html"))

        // s1 is still on disk and in the store, so it is reapplied without a download
        deploy("app", "s1", mapOf("index.html" to "changed on the server"))
        // The path still changes because the channel moves back from s2, and the file edited on
        // the server is never seen.
        assertSynced(sync { LiveUpdateManager.sync(context, "app", it) }.syncResult(), Source.CACHE, "s1", true)
        assertEquals("s1", latestFile("app", "index.html"))
    }

    @Test
    fun syncReportsEveryAppThenCompletes() {
        register("app")
        register("app2")
        deploy("app", "s1")
        deploy("app2", "s2")

        // Both apps sync in one call; results are matched by app id, so their order doesn't
        // matter.
        val parallel = sync { LiveUpdateManager.sync(context, it) }
        assertEquals(
            mapOf("app" to "s1", "app2" to "s2"),
            parallel.results.associate { (it as SyncResult).liveUpdate.appId to it.snapshot!!.id }
        )
        // onSyncComplete comes only after both app results.
        assertEquals(2, parallel.completedAfter)

        // The array form, given false, syncs the same apps again; neither snapshot changed, so
        // both come from cache.
        val sequential = sync { LiveUpdateManager.sync(context, arrayOf("app", "app2"), false, it) }
        assertEquals(listOf(Source.CACHE, Source.CACHE), sequential.results.map { (it as SyncResult).source })
        assertEquals(2, sequential.completedAfter)
    }

    @Test
    fun syncReportsAppsItCannotSync() {
        // With no app registered, onSyncComplete still arrives, after zero results.
        val nothing = sync { LiveUpdateManager.sync(context, it) }
        assertEquals(0, nothing.completedAfter)

        register("app")
        register("unknown-to-server")
        deploy("app", "s1")
        // An unregistered id fails with a fixed message, and an app the server has no channel for
        // fails at CHECK.
        val unregistered = sync { LiveUpdateManager.sync(context, "not-registered", it) }
        assertEquals("App was not registered.", unregistered.failResult().failMsg)
        val unknown = sync { LiveUpdateManager.sync(context, "unknown-to-server", it) }
        assertEquals(FailStep.CHECK, unknown.failResult().failStep)

        val running = SyncRecorder()
        // The first sync is held at the server, so a second sync of the same app fails as
        // ALREADY_RUNNING, while the first, once released, still downloads.
        val release = holdRequest { LiveUpdateManager.sync(context, "app", running) }
        val skipped = sync { LiveUpdateManager.sync(context, "app", it) }
        assertEquals(FailStep.ALREADY_RUNNING, skipped.failResult().failStep)
        release.countDown()
        assertEquals(Source.DOWNLOAD, running.await().syncResult().source)

        // Removing s1's record after it was applied makes the next sync fail at UPDATE.
        DataManager.deleteSnapshot(context, "s1")
        val lost = sync { LiveUpdateManager.sync(context, "app", it) }
        assertEquals(FailStep.UPDATE, lost.failResult().failStep)
    }

    @Test
    fun cancelStopsRunningSyncAtItsNextStep() {
        register("app")
        deploy("app", "s1")
        listOf<Pair<(SyncRecorder) -> Unit, () -> Unit>>(
            Pair({ LiveUpdateManager.sync(context, "app", it) }, { LiveUpdateManager.cancelSync("app") }),
            Pair({ LiveUpdateManager.sync(context, arrayOf("app"), false, it) }, { LiveUpdateManager.cancelSync() })
        ).forEach { (start, cancel) ->
            val recorder = SyncRecorder()
            val release = holdRequest { start(recorder) }
            cancel()
            release.countDown()
            assertEquals(FailStep.CANCEL, recorder.await().failResult().failStep)
            assertEquals(AppState.CANCELED, LiveUpdateManager.getApps().getValue("app").appState)
            assertNull(LiveUpdateManager.getLatestAppDirectory(context, "app"))
        }

        // Launched from an IO thread, the job waits in that thread's queue and is cancelled before
        // it starts; it still releases the permit, so later syncs run
        runBlocking(Dispatchers.IO) { startSyncJobs(LiveUpdateManager.instances, context, null).forEach { it.cancel() } }
        assertEquals(Source.DOWNLOAD, sync { LiveUpdateManager.sync(context, "app", it) }.syncResult().source)
    }

    @Test
    fun checkReportsServerAnswer() {
        register("app")
        register("unknown-to-server")
        deploy("app", "s1")

        // Before any sync, the server reports s1 available with its build, both directly and
        // through the callback.
        val answer = LiveUpdateManager.checkForUpdate(context, "app")!!.success!!.data
        assertTrue(answer.available)
        assertEquals("build-s1", answer.build)
        val viaCallback = callbackResult<CheckResponse?> { LiveUpdateManager.checkForUpdate(context, "app", CheckCallback(it)) }
        assertEquals("s1", viaCallback!!.success!!.data.snapshot)

        // A server error comes back with success null and the server's message; an unregistered
        // app gets null.
        val error = LiveUpdateManager.checkForUpdate(context, "unknown-to-server")!!
        assertNull(error.success)
        assertEquals("App unknown-to-server has no channel production.", error.error!!.error.message)
        assertNull(LiveUpdateManager.checkForUpdate(context, "not-registered"))
    }

    @Test
    fun downloadSavesZipInAppFolder() {
        register("app")
        deploy("app", "s1")

        // The zip is saved as the snapshot id plus .zip in the app's folder under ionic_apps.
        val zip = LiveUpdateManager.downloadUpdate(context, "app", "s1")!!.file!!
        assertEquals(File(appsDir, "app/s1.zip"), zip)
        ZipFile(zip).use { assertNotNull(it.getEntry("index.html")) }

        val missing = callbackResult<DownloadResponse?> {
            LiveUpdateManager.downloadUpdate(context, "app", "missing", DownloadCallback(it))
        }!!
        assertNull(missing.file)
        // A snapshot the server lacks yields a response with no file and the server's message; an
        // unregistered app yields null.
        assertEquals("App app has no snapshot missing.", missing.error!!.error.message)
        assertNull(LiveUpdateManager.downloadUpdate(context, "not-registered", "s1"))
    }

    @Test
    fun lastSyncIsSetBySync() {
        register("app")
        deploy("app", "s1")
        // Before any sync, both the per-app and the overall last sync read -1.
        assertEquals(-1, LiveUpdateManager.getLastSync(context, "app"))
        assertEquals(-1, LiveUpdateManager.getLastSync(context))

        val before = System.currentTimeMillis()
        sync { LiveUpdateManager.sync(context, it) }
        assertTrue(LiveUpdateManager.getLastSync(context, "app") >= before)
        // With one app registered, the overall last sync equals that app's.
        assertEquals(LiveUpdateManager.getLastSync(context, "app"), LiveUpdateManager.getLastSync(context))
    }
}
