package io.ionic.liveupdates.example

import android.content.Context
import android.os.Looper
import io.ionic.liveupdates.LiveUpdate
import io.ionic.liveupdates.LiveUpdateManager
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.network.SyncCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Uses the library as an app would, against the update server named by the system property
 * liveupdates.api: registers example-app and the secure secure-app, syncs both and prints each
 * result with the app's files, then syncs again. The test command skips it; the README runs it.
 */
@RunWith(RobolectricTestRunner::class)
class LiveUpdateExample {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun syncExampleApps() {
        LiveUpdateManager.initialize(context)
        LiveUpdateManager.addLiveUpdateInstance(context, LiveUpdate("example-app", "production"))
        LiveUpdateManager.addLiveUpdateInstance(context, LiveUpdate("secure-app", "production", true))
        // The second round syncs with the snapshots the first left on the device.
        repeat(2) { syncAndPrint() }
    }

    private fun syncAndPrint() {
        // Set by onSyncComplete on the main thread, which this loop drives by idling the looper.
        var complete = false
        LiveUpdateManager.sync(context, object : SyncCallback {
            override fun onAppComplete(syncResult: SyncResult) {
                val appId = syncResult.liveUpdate.appId
                println("$appId: ${syncResult.source}, snapshot ${syncResult.snapshot?.id}")
                // An app with no applied snapshot prints no files.
                val dir = LiveUpdateManager.getLatestAppDirectory(context, appId) ?: return
                // Sorted, so the listing is the same on every run.
                dir.walk().filter { it.isFile }.sorted().forEach { println("    ${it.relativeTo(dir)}") }
            }

            override fun onAppComplete(failResult: FailResult) {
                println("${failResult.liveUpdate.appId}: failed at ${failResult.failStep}, ${failResult.failMsg}")
            }

            override fun onSyncComplete() {
                complete = true
            }
        })
        // The callbacks run on the main thread, as the app's main looper turns.
        while (!complete) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
