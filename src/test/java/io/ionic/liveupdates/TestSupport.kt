package io.ionic.liveupdates

import android.content.Context
import android.os.Looper
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.SyncCallback
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.UpdateServer

/**
 * Records what a sync reports: each app's result, how many came before onSyncComplete, and how
 * many callbacks ran off the main thread.
 */
class SyncRecorder : SyncCallback {
    /**
     * Thread-safe, so a callback that arrives off the main thread is still recorded.
     */
    val results = CopyOnWriteArrayList<Any>()
    /**
     * -1 until onSyncComplete runs, then the number of results seen before it.
     */
    @Volatile var completedAfter = -1
    @Volatile private var offMainThread = 0

    override fun onAppComplete(syncResult: SyncResult) = record(syncResult)

    override fun onAppComplete(failResult: FailResult) = record(failResult)

    override fun onSyncComplete() {
        checkThread()
        completedAfter = results.size
    }

    private fun record(result: Any) {
        checkThread()
        results.add(result)
    }

    private fun checkThread() {
        // Counted rather than asserted here, since an assertion on another thread would not fail
        // the test; await checks the count.
        if (Looper.myLooper() != Looper.getMainLooper()) offMainThread++
    }

    /** Idles the main looper until onSyncComplete has run, as an app's main thread would. */
    fun await(): SyncRecorder {
        val deadline = System.currentTimeMillis() + 20_000
        // Gives up after 20 seconds, so a lost callback fails the test instead of hanging it.
        while (completedAfter < 0 && System.currentTimeMillis() < deadline) {
            // Callbacks posted to the main looper run only when it is idled.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("sync did not complete", completedAfter >= 0)
        assertEquals("callbacks off the main thread", 0, offMainThread)
        return this
    }

    /**
     * Fails when the sync reported other than exactly one result, or when that result was a
     * failure.
     */
    fun syncResult() = results.single() as SyncResult

    fun failResult() = results.single() as FailResult
}

/** Runs a call that answers through a callback on another thread, and returns the answer. */
fun <T> callbackResult(call: (callback: (T) -> Unit) -> Unit): T {
    val latch = CountDownLatch(1)
    var result: T? = null
    call { result = it; latch.countDown() }
    // Fails after 20 seconds without an answer rather than blocking.
    assertTrue("no answer", latch.await(20, TimeUnit.SECONDS))
    @Suppress("UNCHECKED_CAST")
    return result as T
}

/** Runs the library against the update-server stand-in, started on a free loopback port. */
abstract class ServerTest {
    @get:Rule
    val data = TemporaryFolder()
    protected val context: Context = RuntimeEnvironment.getApplication()
    protected val appsDir get() = File(context.filesDir, "ionic_apps")
    protected lateinit var server: UpdateServer

    @Before
    fun startServer() {
        server = UpdateServer(data.root).start()
        // Points the library's client at this server for the test.
        System.setProperty(Client.API_PROPERTY, server.url)
        // The manager's instances outlive a test, so they are cleared before each one registers
        // apps.
        LiveUpdateManager.instances.clear()
        LiveUpdateManager.initialize(context)
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty(Client.API_PROPERTY)
    }

    protected fun register(appId: String, secure: Boolean = false) {
        LiveUpdateManager.addLiveUpdateInstance(context, LiveUpdate(appId, "production", secure))
    }

    /** Deploys a snapshot on the app's production channel. */
    protected fun deploy(appId: String, snapshotId: String, files: Map<String, String> = mapOf("index.html" to snapshotId)) {
        files.forEach { (name, text) ->
            File(data.root, "snapshots/$snapshotId/$name").apply { parentFile!!.mkdirs() }.writeText(text)
        }
        File(data.root, "apps/$appId/channels").mkdirs()
        // The channel file holds "<snapshot> <build>", for example "s1 build-s1".
        File(data.root, "apps/$appId/channels/production").writeText("$snapshotId build-$snapshotId")
    }

    protected fun sync(start: (SyncCallback) -> Unit) = SyncRecorder().also { start(it) }.await()

    /** Starts a call and returns once the server holds its request, with the latch that lets it go. */
    protected fun holdRequest(start: () -> Unit): CountDownLatch {
        val arrived = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Every request blocks here until release is counted down.
        server.beforeAnswer = { arrived.countDown(); release.await() }
        start()
        assertTrue("no request", arrived.await(20, TimeUnit.SECONDS))
        // Cleared before returning, so later requests are answered at once.
        server.beforeAnswer = null
        return release
    }

    protected fun latestFile(appId: String, name: String) =
        File(LiveUpdateManager.getLatestAppDirectory(context, appId), name).readText()
}
