package io.ionic.liveupdates

import android.content.Context
import android.util.Base64
import android.util.Log
import io.ionic.liveupdates.data.DataManager
import io.ionic.liveupdates.data.model.App
import io.ionic.liveupdates.data.model.Channel
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.SecureManifest
import io.ionic.liveupdates.data.model.Snapshot
import io.ionic.liveupdates.data.model.Source
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.data.model.network.response.CheckResponse
import io.ionic.liveupdates.data.model.network.response.DownloadResponse
import io.ionic.liveupdates.network.CheckCallback
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.DownloadCallback
import io.ionic.liveupdates.network.ExtractCallback
import io.ionic.liveupdates.network.SyncCallback
import java.io.File
import java.io.IOException
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.comparisons.compareValues
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okio.HashingSink
import okio.blackholeSink
import okio.buffer
import okio.source
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.util.io.pem.PemReader

object LiveUpdateManager {
    // Public Properties
    var secureLiveUpdatePEM = "ionic_cloud_public.pem"

    /**
     * Number of unprotected snapshots kept per app by cleanVersions, ordered by most recent use.
     */
    var maxVersions = 3

    // Properties
    internal val instances = mutableMapOf<String, LiveUpdate>()
    private val liveUpdateScope = CoroutineScope(Dispatchers.Default)
    internal val liveUpdateIOScope = CoroutineScope(Dispatchers.IO)
    internal val mainScope = CoroutineScope(Dispatchers.Main)

    private const val LIVE_UPDATES_DIR: String = "ionic_apps"
    private const val SECURE_LIVE_UPDATES_MANIFEST = "live-update-manifest.json"

    const val TAG = "LiveUpdates"

    // Mutator locks
    internal val syncJobs = ConcurrentHashMap<String, Job>()
    /**
     * Single permit: holders only check and update syncJobs and never suspend while holding it, so
     * syncs themselves still run in parallel.
     */
    internal val syncSemaphore = Semaphore(1) // Needed for concurrent actions

    // **************************************************************************************
    // Public Methods
    // **************************************************************************************

    /**
     * Performs the necessary setup actions for this class.
     *
     * This will attempt to initialize any structures needed to begin checking for updates.
     *
     * @param context Current app's Context.
     */
    @JvmStatic
    fun initialize(context: Context) {
        setupMainDirectory(context, false)
        DataManager.initialize(context)
    }

    /**
     * Resets the Live Update data and cancels any running synchronization.
     *
     * Unless [retainCache] is true, all downloaded app updates are removed from disk. The
     * registered apps are stored again afterwards.
     *
     * @param context     Current app's Context.
     * @param retainCache Whether downloaded app updates should be kept on disk.
     */
    @JvmStatic
    @JvmOverloads
    fun reset(context: Context, retainCache: Boolean = false) {
        cancelSync()

        setupMainDirectory(context, !retainCache)

        // App directories are recreated after the main directory may have been deleted, so every
        // registered app still has a folder to unpack into.
        instances.forEach { (key, _) ->
            setupAppDirectory(context, key)
            instances[key]?.appState = AppState.UNCHECKED
        }

        // DataManager is reset before app data is stored again; storing first would let the reset
        // wipe the registered apps.
        DataManager.reset(context, retainCache)

        instances.forEach { (_, instance) ->
            storeAppData(context, instance)
        }

        Log.d(TAG, "Live Updates data has been reset!")
    }

    /**
     * Add an instance of [LiveUpdate] to the list of Live Update data.
     *
     * @param context    Current app's Context.
     * @param liveUpdate [LiveUpdate] instance to add.
     */
    @JvmStatic
    fun addLiveUpdateInstance(context: Context, liveUpdate: LiveUpdate) {
        instances[liveUpdate.appId] = liveUpdate
        storeAppData(context, liveUpdate)
        setupAppDirectory(context, liveUpdate.appId)
    }

    /**
     * Retrieve a UNIX timestamp representing the last time an app id was synchronized.
     *
     * @param appId app id to look up.
     * @return UNIX timestamp representing the last time the app was synchronized, or `-1` if no
     * synchronization has completed yet.
     */
    @JvmStatic
    fun getLastSync(context: Context, appId: String): Long {
        return DataManager.getLastSync(context, appId)
    }

    /**
     * Retrieve the timestamp representing the last time all live update apps were synchronized.
     *
     * @return UNIX timestamp representing the last time any of the apps was synchronized.
     * Will return `-1` if no successful sync has been completed.
     */
    @JvmStatic
    fun getLastSync(context: Context): Long {
        // Long.MAX_VALUE is a sentinel for "no app has synced", turned into -1 below. The result
        // is the oldest lastSync across apps, not the newest.
        var lastSync = Long.MAX_VALUE;
        instances.forEach { keyValue ->
            val app = DataManager.getApp(context, keyValue.value.appId)
            val appSyncTime = app?.lastSync
            if (appSyncTime != null && appSyncTime < lastSync) {
                lastSync = appSyncTime
            }
        }
        if (lastSync == Long.MAX_VALUE)
            return -1L
        return lastSync
    }

    /**
     * Begins asynchronous sync process for all registered Live Updates apps.
     *
     * This method will return callbacks on the **main thread**, so they can be used for direct
     * user interface feedback and interaction.
     *
     * Callbacks are described in [SyncCallback].
     *
     * If an error occurs during the operation, app with issues will be skipped.
     *
     * @param context  Context of the application.
     * @param callback (Optional) [SyncCallback] object that will be triggered as the synchronization
     * progresses.
     *
     * @see [cancelSync]
     */
    @JvmStatic
    fun sync(
        context: Context,
        callback: SyncCallback? = null,
    ) {
        sync(context, emptyArray(), true, callback)
    }

    /**
     * Begins an asynchronous sync process the given registered Live Update app.
     *
     * This method will return callbacks on the **main thread**, so they can be used for direct
     * user interface feedback and interaction.
     *
     * Callbacks are described in [SyncCallback].
     *
     * If an error occurs during the operation, app with issues will be skipped.
     *
     * @param context  Context of the application.
     * @param appId    Live Update app ID to update.
     * @param callback (Optional) [SyncCallback] object that will be triggered as the synchronization
     * progresses.
     *
     * @see [cancelSync]
     */
    @JvmStatic
    @JvmOverloads
    fun sync(
        context: Context,
        appId: String,
        callback: SyncCallback? = null,
    ) {
        sync(context, arrayOf(appId), true, callback)
    }

    /**
     * Begins a sync process for the given registered Live Update apps.
     *
     * This method will return callbacks on the **main thread**, so they can be used for direct
     * user interface feedback and interaction.
     *
     * Callbacks are described in [SyncCallback].
     *
     * If no app IDs are specified, all registered apps will be synchronized. If apps are specified
     * which are not currently registered, they will be skipped.
     *
     * If an error occurs during the operation of a single app, app with issues will be skipped.
     *
     * If a synchronization is already in progress for an app when this is called, it will **not**
     * cancel the existing actions, and that app will be skipped.
     *
     * @param context   Context of the application.
     * @param appIds    Array of app IDs that should be synchronized. Default or empty array will
     * result in all registered apps being synchronized.
     * @param async     Set to `true` to synchronize the apps concurrently, or `false` to
     * synchronize them one after another. The method itself returns immediately in both cases.
     * @param callback  (Optional) [SyncCallback] object that will be triggered as the
     * synchronization progresses.
     *
     * @see [cancelSync]
     */
    @JvmStatic
    @JvmOverloads
    fun sync(
        context: Context,
        appIds: Array<String> = emptyArray(),
        async: Boolean = true,
        callback: SyncCallback? = null
    ) {
        val appList =
            if (appIds.isEmpty()) instances
            else appArrayToInstances(appIds, callback)

        if (appList.isEmpty()) {
            Log.e(
                TAG,
                "Sync did not complete because there were no apps to be synced. Either there are no registered apps or the provided appIds were not registered.",
            )
            callback?.onSyncComplete()
            return
        }

        liveUpdateScope.launch {
            if (!async) {
                // Sync the apps one after another
                appList.map {
                    val appId = it.key
                    // The semaphore makes the check of syncJobs and the registration of a new job
                    // one atomic step, so two sequential syncs cannot both start work for the same
                    // app.
                    syncSemaphore.acquire()
                    val existingJob = syncJobs[appId]
                    if (existingJob != null && existingJob.isActive) {
                        Log.d(TAG, "Skipped adding sync task for $appId, one in progress!")
                        syncSemaphore.release()
                        mainScope.launch {
                            // Callbacks are posted through mainScope so they always run on the
                            // main thread, as documented for sync.
                            callback?.onAppComplete(
                                FailResult(
                                    it.value,
                                    FailStep.CHECK,
                                    "A sync is already in progress."
                                )
                            )
                        }
                    } else {
                        try {
                            // Switching to the IO context gives this block its own child Job,
                            // which is what gets stored in syncJobs and cancelled by cancelSync;
                            // cancelling it throws CancellationException out of withContext.
                            withContext(liveUpdateIOScope.coroutineContext) {
                                // Register the job so it can be canceled, then let other syncs through
                                syncJobs[appId] = coroutineContext.job
                                // Released only after the job is registered, so a concurrent
                                // caller arriving now sees the active job and skips this app.
                                syncSemaphore.release()
                                syncApp(context, appId, callback)
                            }
                        } catch (e: CancellationException) {
                            Log.d(TAG, "Update task canceled for $appId")
                            instances[appId]?.appState = AppState.CANCELED
                            mainScope.launch {
                                callback?.onAppComplete(
                                    FailResult(
                                        it.value,
                                        FailStep.CANCEL,
                                        "Sync was canceled."
                                    )
                                )
                            }
                        }
                        // The entry is removed under the semaphore so it cannot race with another
                        // caller that is checking or registering a job for the same app.
                        syncSemaphore.acquire()
                        syncJobs.remove(appId)
                        syncSemaphore.release()
                    }
                }
            } else {
                // Launch all app syncs and wait for them to finish
                val jobs = startSyncJobs(appList, context, callback)

                // onSyncComplete is posted only after every app job has finished or been
                // cancelled; joinAll does not throw when a joined job is cancelled.
                jobs.joinAll()
            }

            mainScope.launch {
                callback?.onSyncComplete()
            }
        }
    }

    /**
     * Begins a synchronous sync process the given Live Update app.
     *
     * This method will return callbacks on the **main thread**, so they can be used for direct
     * user interface feedback and interaction.
     *
     * Callbacks are described in [SyncCallback].
     *
     * If passed an app ID that is not registered it will be skipped.
     *
     * If an error occurs during the operation, app with issues will be skipped.
     *
     * @param context  Context of the application.
     * @param appId    Live Update app ID to update.
     * @param callback (Optional) [SyncCallback] object that will be triggered as the synchronization
     * progresses.
     *
     * @see [cancelSync]
     */
    internal suspend fun syncApp(
        context: Context,
        appId: String,
        callback: SyncCallback? = null
    ) {
        val instance = instances[appId]
        if (instance == null) {
            Log.e(TAG, "App ID $appId not setup for live updates!")
            return
        }

        val checkResponse = checkForUpdates(context, instance)
        // Did we have any connection or serialization problems? Stop if we do!
        if (checkResponse == null) {
            mainScope.launch {
                callback?.onAppComplete(
                    FailResult(
                        instance,
                        FailStep.CHECK,
                        "Unable to check for updates."
                    )
                )
            }
            return
        }
        // Did the server return errors? Stop if we do!
        if (checkResponse.error != null) {
            mainScope.launch {
                callback?.onAppComplete(
                    FailResult(
                        instance,
                        FailStep.CHECK,
                        checkResponse.error.toString()
                    )
                )
            }
            return
        }

        // Cancellation is checked between steps; once the check returns, a cancelled job stops
        // here instead of writing sync state.
        coroutineContext.ensureActive()

        // Was an update available? If not, we'll stop here!
        if (checkResponse.success?.data?.available != true) {
            // Update LastSync Timestamp
            DataManager.updateLastSync(context, appId)
            instance.appState = AppState.CHECKED
            instance.availableUpdate = null

            Log.d(TAG, "No update available for app $appId.")

            val app = DataManager.getApp(context, appId)
            if (app != null) {
                val lastUpdateId =
                    app.getCurrentSnapshot(instance.channelName)
                if (lastUpdateId != null) {
                    DataManager.getSnapshot(context, lastUpdateId)?.let {
                        mainScope.launch {
                            callback?.onAppComplete(
                                SyncResult(
                                    instance,
                                    it,
                                    Source.CACHE,
                                    false
                                )
                            )
                        }
                        // Returns from syncApp, not just from let, so the failure callback below
                        // runs only when the stored snapshot is missing.
                        return
                    }
                    mainScope.launch {
                        callback?.onAppComplete(
                            FailResult(
                                instance,
                                FailStep.UPDATE,
                                "No update available, but problem retrieving last update details."
                            )
                        )
                    }
                } else {
                    mainScope.launch {
                        callback?.onAppComplete(
                            SyncResult(
                                instance,
                                null,
                                Source.CACHE,
                                false
                            )
                        )
                    }
                }
            } else {
                mainScope.launch {
                    callback?.onAppComplete(
                        FailResult(
                            instance,
                            FailStep.UPDATE,
                            "No update available, but problem retrieving app details."
                        )
                    )
                }
            }

            return
        }

        // Missing snapshot or build details? If so, there's nothing we can do.
        val snapshotId = checkResponse.success?.data?.snapshot
        val buildId = checkResponse.success?.data?.build
        if (snapshotId == null || buildId == null) {
            mainScope.launch {
                callback?.onAppComplete(
                    FailResult(
                        instance,
                        FailStep.CHECK,
                        "Update is missing snapshot or build details."
                    )
                )
            }
            return
        }

        var source = Source.DOWNLOAD

        // Assuming update is available we'll start the download and apply process
        Log.d(TAG, "Update available for app $appId. Checking cache for $snapshotId...")

        val cachedSnapshots = getSnapshots(context)
            .filter { it.id == snapshotId }
        val cachedSnapshotDir = getSnapshotDirectory(context, appId, snapshotId)

        // A snapshot counts as cached only when both its stored record and its directory exist;
        // either alone triggers a fresh download.
        if (cachedSnapshots.isNotEmpty() && cachedSnapshotDir.exists()) {
            // Cached entry found
            source = Source.CACHE
            Log.d(
                TAG,
                "Cache for app $appId contains snapshot $snapshotId, reapplying..."
            )
        } else {
            // Cached entry not found. Download and unpack
            Log.d(
                TAG,
                "Snapshot not present in cache for $appId. Downloading snapshot $snapshotId..."
            )

            val downloadedFile = download(context, instance, snapshotId)

            if (downloadedFile == null) {
                mainScope.launch {
                    callback?.onAppComplete(
                        FailResult(
                            instance,
                            FailStep.DOWNLOAD,
                            "Unable to download the update."
                        )
                    )
                }
                return
            }

            // Stops before unpacking when the sync was cancelled during the download; the
            // downloaded file is left in place in that case.
            coroutineContext.ensureActive()

            val bundlePath = prepareSnapshot(
                instance,
                downloadedFile
            )
            if (bundlePath == null) {
                mainScope.launch {
                    callback?.onAppComplete(
                        FailResult(
                            instance,
                            FailStep.UNPACK,
                            "Unable to unpack the update."
                        )
                    )
                }
                return
            }

            // Secure Live Updates verification step
            if (instance.usesSecureLiveUpdates && !verifyManifest(context, instance, bundlePath)) {
                mainScope.launch {
                    callback?.onAppComplete(
                        FailResult(
                            instance,
                            FailStep.VERIFY,
                            "Unable to verify the update."
                        )
                    )
                }
                return
            }

            // Delete downloaded file since it's no longer needed.
            downloadedFile.delete()
        }

        // Applying only repoints the channel to the snapshot and stores metadata; it does not
        // touch the files on disk.
        if (!applyUpdate(context, instance, snapshotId, buildId)) {
            mainScope.launch {
                callback?.onAppComplete(
                    FailResult(
                        instance,
                        FailStep.UPDATE,
                        "Unable to apply the update."
                    )
                )
            }
            return
        }

        // Update LastSync Timestamp
        DataManager.updateLastSync(context, appId)

        // Update Get latest app directory path
        val appFile = getLatestAppDirectory(context, appId)
        if (appFile != null) {
            Log.d(TAG, "App $appId path updated to: ${appFile.path}")
        }

        // Notify the main thread that updating in completed
        val snapshot: Snapshot? =
            DataManager.getSnapshot(context, snapshotId)

        mainScope.launch {
            callback?.onAppComplete(
                SyncResult(
                    instance,
                    snapshot,
                    source,
                    true
                )
            )
        }
    }

    /**
     * Cancels currently in-progress synchronization for the given App ID.
     *
     * @param appId App ID to cancel.
     * Does nothing if this app is not synchronizing or has not yet been registered.
     *
     * @see [sync]
     */
    @JvmStatic
    fun cancelSync(appId: String) {
        syncJobs[appId]?.cancel()
    }

    /**
     * Cancels any currently in-progress synchronization tasks.
     *
     * @see [sync]
     */
    @JvmStatic
    fun cancelSync() {
        syncJobs.forEach { (appId, job) ->
            job.cancel()
            Log.d(TAG, "Canceling job $appId")
        }
    }

    /**
     * Clean any versions that were built for a different version of the Android binary.
     *
     * If the binary was updated in App Store or Play Store, the old files are no longer valid and
     * should be removed to free up disk space.
     *
     * @param context Current app's Context.
     * @param appId   App ID
     */
    @JvmStatic
    fun cleanStaleVersions(context: Context, appId: String) {
        val binaryVersion =
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        val deploySnapshots = mutableListOf<String>()

        val app = DataManager.getApp(context, appId)
        app?.let { appData ->
            // Add current Channel Snapshot to protected list
            appData.channels.forEach { channel ->
                deploySnapshots.add(channel.currentSnapshot);

                val currentSnapshotData: Snapshot? =
                    DataManager.getSnapshot(context, channel.currentSnapshot)
                if (currentSnapshotData != null &&
                    currentSnapshotData.binaryVersion != binaryVersion
                ) {
                    Log.d(
                        TAG,
                        "Update ${channel.currentSnapshot} for app ${appData.id} was built for " +
                                "a different binary version (v${currentSnapshotData.binaryVersion}) " +
                                "caching...",
                    )
                    // The current snapshot of a channel built for another binary version is unset
                    // but kept on disk: its id was already added to the protected list above, so
                    // this pass does not delete it.
                    channel.currentSnapshot = ""
                }
            }

            val removed = mutableListOf<String>()
            val unusedSnapshots: MutableList<String> =
                appData.snapshots.toMutableList()
            // removeAll also strips every empty id, so a channel with no snapshot protects nothing
            // extra.
            unusedSnapshots.removeAll(deploySnapshots)

            unusedSnapshots.forEach { snapshotId ->
                val snapshotData: Snapshot? = DataManager.getSnapshot(context, snapshotId)
                if (snapshotData != null && snapshotData.binaryVersion != binaryVersion) {
                    Log.d(
                        TAG,
                        "Update $snapshotId for app ${appData.id} was built for " +
                                "a different binary version (v${snapshotData.binaryVersion}) and " +
                                "no longer used, removing from device",
                    )
                    removed.add(snapshotId)
                    removeSnapshot(context, appData.id, snapshotId)
                }
            }

            appData.snapshots.removeAll(removed)
            DataManager.saveApp(context, appData)
        }
    }

    /**
     * Removes excess versions of every registered app. Snapshots set on a channel are kept, as
     * well as the [LiveUpdateManager.maxVersions] most recently used other snapshots.
     *
     * @param context Current app's Context.
     */
    @JvmStatic
    fun cleanVersions(context: Context) {
        instances.forEach { instance ->
            cleanVersions(context, instance.key)
        }
    }

    /**
     * Removes excess versions of the given app. Snapshots set on a channel are kept, as well as
     * the [LiveUpdateManager.maxVersions] most recently used other snapshots.
     *
     * @param context Current app's Context.
     * @param appId   App ID
     */
    @JvmStatic
    fun cleanVersions(context: Context, appId: String) {
        cleanStaleVersions(context, appId)

        val app = DataManager.getApp(context, appId)
        app?.let { appData ->
            val deploySnapshots = mutableListOf<String>()
            val removed = mutableListOf<String>()

            // Add current Channel Snapshot to protected list
            appData.channels.forEach { channel ->
                deploySnapshots.add(channel.currentSnapshot)
            }

            // Add non Channel Snapshots to a delete list
            val toDelete: MutableList<String> =
                appData.snapshots.toMutableList()
            toDelete.removeAll(deploySnapshots)

            // Sorting is skipped for a single entry, since nothing can be reordered.
            if (toDelete.size > 1) {
                // Sort by lastUsed, most recently used first
                toDelete.sortWith { snapshotId1, snapshotId2 ->
                    val snapshot2: Snapshot? =
                        DataManager.getSnapshot(context, snapshotId2)
                    val snapshot1: Snapshot? =
                        DataManager.getSnapshot(context, snapshotId1)
                    compareValues(snapshot2?.lastUsed, snapshot1?.lastUsed)
                }
            }

            // Get oldest snapshots that should be removed
            val maxCount = max(toDelete.size, maxVersions)
            toDelete.slice(maxVersions until maxCount).forEach { snapshotId ->
                Log.d(TAG, "Cleanup - Removing excess app $appId snapshot $snapshotId")
                removed.add(snapshotId)
                removeSnapshot(context, appId, snapshotId)
            }

            appData.snapshots.removeAll(removed)
            DataManager.saveApp(context, appData)
        }
    }

    /**
     * Begins a synchronous update (`Check`) operation on the given Live Update app.
     *
     * If no connection can be made, or if a response cannot be parsed, this will return `null`.
     *
     * If the provided [appId] has not been registered, null will be returned.
     *
     * @param context Context of the application.
     * @param appId   Live Update app ID to update.
     * @return [CheckResponse] from Ionic Cloud, or `null` if the method encounter an error handling
     * the HTTP request to Ionic Cloud.
     */
    @JvmStatic
    fun checkForUpdate(
        context: Context,
        appId: String,
    ): CheckResponse? {
        val instance = instances[appId]
        if (instance == null) {
            Log.e(TAG, "App ID $appId not setup for live updates!")
            return null
        }

        return checkForUpdates(context, instance)
    }

    /**
     * Begins the update (`Check`) process the given Live Update app.
     *
     * If no connection is made, or if a response cannot be parsed, the callback receives null.
     *
     * If the provided [appId] has not been registered, the callback receives null.
     *
     * This begins an asynchronous operation which will execute on a background thread. Once the
     * operation completes, the callback provided via the [callback] parameter will be executed.
     *
     * @param context  Current Context
     * @param appId    Live Update app ID to update.
     * @param callback [CheckCallback] object that will be triggered when the operation completes.
     */
    @JvmStatic
    fun checkForUpdate(
        context: Context,
        appId: String,
        callback: CheckCallback,
    ) {
        val instance = instances[appId]
        if (instance == null) {
            Log.e(TAG, "App ID $appId not setup for live updates!")
            callback.onComplete(null)
            return
        }

        liveUpdateIOScope.launch {
            val checkResponse = checkForUpdates(context, instance)
            callback.onComplete(checkResponse)
        }
    }

    /**
     * Downloads a Live Update app update for the given snapshot ID.
     *
     * If no connection is made, or if a response cannot be parsed, this will return null.
     *
     * If the provided [appId] has not been registered, null will be returned.
     *
     * This method will return a [DownloadResponse] object which can be used to process the
     * result of the request. The response's `error` property will equal null if the bundle was
     * successfully downloaded. The `file` property will hold a [java.io.File] object pointing to
     * the location of the downloaded Live Update archive.
     *
     * @param context     Current Context.
     * @param appId       Live Update app ID to update.
     * @param snapshotId  App Snapshot ID to download.
     * @return          [DownloadResponse] object with details about the request.
     */
    @JvmStatic
    fun downloadUpdate(
        context: Context,
        appId: String,
        snapshotId: String,
    ): DownloadResponse? {
        val instance = instances[appId]
        if (instance == null) {
            Log.e(TAG, "App ID $appId not setup for live updates!")
            return null
        }

        return Client.downloadUpdate(
            context,
            appId,
            snapshotId,
        )
    }

    /**
     * Downloads a Live Update app update for the given snapshot ID.
     *
     * If no connection is made, or if a response cannot be parsed, this will return null.
     *
     * If the provided [appId] has not been registered, null will be returned.
     *
     * This begins an asynchronous operation which will execute on a background thread. Once the
     * operation completes, the callback provided via the `callback` parameter will be executed.
     *
     * @param context     Current Context.
     * @param appId       Live Update app ID to update.
     * @param snapshotId  App Snapshot ID to download.
     * @param callback    [DownloadCallback] object that will be triggered when the operation
     * completes.
     */
    @JvmStatic
    fun downloadUpdate(
        context: Context,
        appId: String,
        snapshotId: String,
        callback: DownloadCallback,
    ) {
        val instance = instances[appId]
        if (instance == null) {
            Log.e(TAG, "App ID $appId not setup for live updates!")
            callback.onComplete(null)
            return
        }

        liveUpdateIOScope.launch {
            val downloadResponse = Client.downloadUpdate(
                context,
                appId,
                snapshotId,
            )

            callback.onComplete(downloadResponse)
        }
    }

    /**
     * Unpacks a Live Update zip package and returns the path to the bundle directory.
     *
     * If the provided [appId] has not been registered, null will be returned.
     *
     * This method will synchronously unzip the update. If any errors are encountered, null will be
     * returned.
     *
     * @param appId   Live Update app ID to update.
     * @param zipFile Live Update app zip [File] object to extract.
     * @return Directory of the extracted bundle, or `null` if the app is not registered or the
     * archive could not be extracted.
     */
    @JvmStatic
    fun extractUpdate(
        appId: String,
        zipFile: File,
    ): File? {
        val instance = instances[appId]
        if (instance == null) {
            Log.e(TAG, "App ID $appId not setup for live updates!")
            return null
        }

        return prepareSnapshot(instance, zipFile)
    }

    /**
     * Unpacks a Live Update zip package and returns the path to the bundle directory.
     *
     * If the provided **appId** has not been registered, null will be returned.
     *
     * This begins an asynchronous operation which will execute on a background thread. Once the
     * operation completes, the callback provided via the `callback` parameter will be executed.
     *
     * @param appId       Live Update app ID to update.
     * @param zipFile     Live Update app zip [File] object to extract.
     * @param callback    [ExtractCallback] object that will be triggered when the operation
     *                    completes.
     */
    @JvmStatic
    fun extractUpdate(
        appId: String,
        zipFile: File,
        callback: ExtractCallback,
    ) {
        val instance = instances[appId]
        if (instance == null) {
            Log.e(TAG, "App ID $appId not setup for live updates!")
            callback.onComplete(null)
            return
        }

        liveUpdateIOScope.launch {
            val bundlePath = prepareSnapshot(instance, zipFile)
            callback.onComplete(bundlePath)
        }
    }

    /**
     * Verifies the Secure Live Updates manifest contained in the given bundle.
     *
     * If the provided [appId] has not been registered, the method will return `false`. If the
     * given Live Update app is not configured to use Secure Live Updates, the method will
     * return `true`.
     *
     * This will load the file pointed to by the bundle path and attempt to find a manifest.
     * If the manifest exists and is formatted properly, it will be verified, the signature(s)
     * compared against the public key configured in [secureLiveUpdatePEM], and each of the
     * files contained within the bundle will be compared against the checksums provided via the
     * manifest.
     *
     * @param context    Current Context.
     * @param appId      Live Update app ID to update.
     * @param updatePath Live Update app bundle [File] object extracted to disk.
     * @return Result of the verification operation.
     */
    @JvmStatic
    fun verifyUpdate(
        context: Context,
        appId: String,
        updatePath: File,
    ): Boolean {
        val instance = instances[appId]
        if (instance == null) {
            Log.e(TAG, "App ID $appId not setup for live updates!")
            return false
        }

        if (!instance.usesSecureLiveUpdates) {
            Log.i(TAG, "App ID $appId is not configured to use Secure Live Updates.")
            return true
        }

        return verifyManifest(context, instance, updatePath)
    }

    /**
     * Applies the given Live Update app snapshot for that app to the channel set on configuration.
     *
     * Any errors that occur during application of the update will be logged via the device's
     * standard logging mechanism (e.g `logcat`).
     *
     * @param context    Current Context.
     * @param appId      Live Update app ID to update.
     * @param snapshotId AppSnapshot ID to apply to this app for its channel.
     * @param buildId    Live Update app build ID to apply to this app for its channel.
     */
    @JvmStatic
    fun applyUpdate(
        context: Context,
        appId: String,
        snapshotId: String,
        buildId: String,
    ) {
        val instance = instances[appId]
        if (instance == null) {
            Log.e(TAG, "App ID $appId not setup for live updates!")
            return
        }

        applyUpdate(context, instance, snapshotId, buildId)
    }

    // **************************************************************************************
    // Convenience Getters
    // **************************************************************************************

    // Returns defined Live Update Apps instances
    @JvmStatic
    fun getApps(): Map<String, LiveUpdate> {
        return instances
    }

    @JvmStatic
    fun getLatestAppDirectory(context: Context, appId: String): File? {
        val instance = instances[appId]
        instance?.let {

            val app = DataManager.getApp(context, appId)
            app?.let {
                val channel = app.getChannel(instance.channelName)
                // An empty currentSnapshot means the channel has no applied update, so no
                // directory is returned.
                if (channel != null && channel.currentSnapshot.isNotEmpty()) {
                    return getSnapshotDirectory(context, appId, channel.currentSnapshot)
                }
            }

        }
        return null
    }

    // **************************************************************************************
    // Private Methods
    // **************************************************************************************

    internal fun getSnapshots(
        context: Context
    ): List<Snapshot> {
        return DataManager.getSnapshots(context)
    }

    // Helper for Misc Methods
    // Returns the Live Updates directory inside the app's files directory
    internal fun getLiveUpdatesDirectory(
        context: Context
    ): File {
        return File(context.filesDir, LIVE_UPDATES_DIR)

    }

    private fun getSnapshotDirectory(
        context: Context,
        appId: String,
        snapshotId: String
    ): File {
        // The path is built as filesDir/ionic_apps/appId/snapshotId, the same layout that
        // setupAppDirectory creates and removeSnapshot deletes.
        val liveUpdatesDir = context.filesDir.path +
                File.separator + LIVE_UPDATES_DIR +
                File.separator + appId +
                File.separator + snapshotId

        return File(liveUpdatesDir)
    }

    // Helper for Getter Methods
    // Builds LiveUpdate instance map from appArray
    private fun appArrayToInstances(
        appArray: Array<String>,
        callback: SyncCallback? = null,
    ): Map<String, LiveUpdate> {

        val instances = mutableMapOf<String, LiveUpdate>()
        appArray.forEach { appId ->
            val instance = this.instances[appId]
            if (instance == null) {
                Log.e(TAG, "appId $appId was not found in the registered app list.")
                // Unregistered ids are reported right away on the calling thread, before any sync
                // starts, using a bare LiveUpdate built from the id.
                callback?.onAppComplete(
                    FailResult(
                        LiveUpdate(appId),
                        FailStep.CHECK,
                        "App was not registered.",
                    ),
                )
            } else {
                instances[appId] = instance
            }
        }
        return instances
    }

    // Contacts Ionic Cloud servers and checks for updates
    private fun checkForUpdates(
        context: Context,
        instance: LiveUpdate,
    ): CheckResponse? {
        instance.appState = AppState.CHECKING
        instance.availableUpdate = null

        // Get current app data to formulate check request
        val appCheckData = DataManager.getCheckUpdateData(context, instance) ?: return null
        // Query Ionic Cloud servers
        val checkResponse = Client.checkForUpdate(appCheckData)

        // Process / Log Response
        if (checkResponse != null) {
            if (checkResponse.error != null) {
                // There was an error
                Log.e(TAG, checkResponse.error.toString())
                instance.appState = AppState.FAILED
                instance.availableUpdate = null
            } else if (checkResponse.success?.data?.available == true) {
                // There's an update that needs to be applied
                instance.appState = AppState.AVAILABLE
                instance.availableUpdate = AvailableUpdateState.AVAILABLE
            }
        }

        return checkResponse
    }

    // Contacts Ionic Cloud servers and downloads the given update
    private fun download(
        context: Context,
        instance: LiveUpdate,
        snapshotId: String
    ): File? {
        instance.appState = AppState.DOWNLOADING

        val downloadResponse = Client.downloadUpdate(
            context,
            instance.appId,
            snapshotId
        )

        // A null response skips both branches and returns null without setting FAILED.
        if (downloadResponse?.error != null) {
            // There was an error
            instance.appState = AppState.FAILED
            Log.e(
                TAG,
                "Error downloading update for app ${instance.appId} snapshot $snapshotId."
            )
        } else {
            downloadResponse?.file?.let { file ->
                // Download successful, process data
                Log.d(
                    TAG,
                    "The saved ${file.path} file is ${file.length()} bytes"
                )

                // Data available, proceed...

                instance.appState = AppState.DOWNLOADED
                instance.availableUpdate = AvailableUpdateState.PENDING

                return file
            }
        }

        return null
    }

    // Creates the Live Updates directory, deleting it first when reset is true.
    private fun setupMainDirectory(
        context: Context,
        reset: Boolean
    ) {
        val liveUpdatesDir = getLiveUpdatesDirectory(context)

        if (reset) {
            liveUpdatesDir.deleteRecursively()
        }

        if (!liveUpdatesDir.exists()) {
            // mkdir creates only the last path segment; filesDir is expected to exist already.
            liveUpdatesDir.mkdir()
        }
    }

    private fun setupAppDirectory(context: Context, appId: String) {
        val liveUpdatesDir = getLiveUpdatesDirectory(context)

        val appDir = File(liveUpdatesDir, appId)

        if (!appDir.exists()) {
            appDir.mkdir()
        }
    }

    // Unzips Live Update bundle returned from downloadUpdate method
    private fun prepareSnapshot(instance: LiveUpdate, zipBundle: File): File? {
        instance.appState = AppState.UNPACKING

        var bundleDir: File? = null
        try {
            // The extracted directory is chosen by ZipUtility from the archive; only IOException
            // is caught, so other exceptions propagate to the caller.
            bundleDir = ZipUtility.unzip(zipBundle)
            instance.appState = AppState.UNPACKED
        } catch (e: IOException) {
            instance.appState = AppState.FAILED
            Log.e(
                TAG,
                "Error preparing downloaded update for app ${instance.appId} file ${zipBundle.path}."
            )
            Log.e(TAG, "Error unzipping ${zipBundle.path}!")
            Log.e(TAG, e.stackTraceToString())
        }

        return bundleDir
    }

    // Verifies Live Update bundle based on Secure Live Updates spec
    private fun verifyManifest(
        context: Context,
        instance: LiveUpdate,
        bundlePath: File
    ): Boolean {
        instance.appState = AppState.VERIFYING

        val manifestPath = bundlePath.path + File.separator + SECURE_LIVE_UPDATES_MANIFEST

        val manifestFile = File(manifestPath)
        // A bundle without a manifest is rejected, not treated as unsigned, since this runs only
        // for apps using Secure Live Updates.
        if (!manifestFile.exists()) {
            Log.e(
                TAG,
                "Secure Live Update manifest file for app ${instance.appId} does not exist."
            )
            instance.appState = AppState.FAILED
            return false
        }

        var isVerified = false

        // Load manifest
        val secureManifest = try {
            val jsonText = manifestFile.readText()
            // Deserialize JSON text into structured manifest data class
            Json.decodeFromString(SecureManifest.serializer(), jsonText)
        } catch (e: Exception) {
            Log.e(
                TAG,
                "Problem reading Secure Live Updates manifest from app update ${instance.appId}."
            )
            Log.e(TAG, manifestFile.path)
            Log.e(TAG, e.toString())
            instance.appState = AppState.FAILED
            return false
        }

        // Verify manifest
        try {
            // Load the public key from the PEM file
            val reader = PEMParser(
                PemReader(
                    context.assets.open(secureLiveUpdatePEM).bufferedReader()
                )
            )

            val converter = JcaPEMKeyConverter()
            // The asset must hold a single PEM public key wrapped as SubjectPublicKeyInfo; a
            // different object type or a non-RSA key throws and is caught below, failing
            // verification.
            val publicKey = reader.use {
                converter.getPublicKey(SubjectPublicKeyInfo.getInstance(it.readObject())) as RSAPublicKey
            }

            // Signatures expect UTF-8 encoding of text
            val payload = secureManifest.payload.toByteArray(Charsets.UTF_8)

            // Loop through the signatures present in the manifest JSON.
            // As soon as one is verified, stop and validate file checksums.
            for (signatureEntry in secureManifest.signatures) {
                // Signatures expect UTF-8 encoding of text
                val protected = signatureEntry.`protected`.toByteArray(Charsets.UTF_8)
                val signature = Base64.decode(signatureEntry.signature, Base64.DEFAULT)

                // Each signature covers the protected header, a '.' separator and the payload, in
                // that order, all as UTF-8 bytes; changing the order or the separator makes every
                // valid signature fail.
                val verifier = Signature.getInstance("SHA256withRSA")
                verifier.initVerify(publicKey)
                verifier.update(protected)
                verifier.update('.'.code.toByte())
                verifier.update(payload)

                // One matching signature is enough; the loop stops at the first entry that
                // verifies, and an empty signature list leaves isVerified false so the update is
                // rejected.
                if (verifier.verify(signature)) {
                    isVerified = true
                    break
                }
            }

            if (!isVerified) {
                Log.e(
                    TAG,
                    "Verification of Live Update app update ${instance.appId} failed."
                )
                instance.appState = AppState.FAILED
                return false
            }

            // Signature verification succeeded, start the individual file verification
            if (!verifyHashes(bundlePath, secureManifest)) {
                instance.appState = AppState.FAILED
                return false
            }

            Log.i(TAG, "Verification of Live Update succeeded.")
            instance.appState = AppState.VERIFIED
            return true
        } catch (e: Exception) {
            Log.e(
                TAG,
                "Problem validating Secure Live Updates manifest from app update ${instance.appId}."
            )
            Log.e(TAG, manifestFile.path)
            Log.e(TAG, e.toString())
            instance.appState = AppState.FAILED
            return false
        }
    }

    // Helper function to [verifyManifest]
    // Iterates through all files in the filesSet object and ensures their checksums match the
    // actual files' SHA256 hashes
    private fun verifyHashes(
        extractedBundlePath: File,
        manifest: SecureManifest
    ): Boolean {
        // Set to false when any checksum does not match
        var result = true
        try {
            val listedFiles: MutableSet<File> = HashSet()

            manifest.decodedPayload.forEach { payloadFile ->
                val file = File(extractedBundlePath.path + File.separator + payloadFile.href)

                // Verify file exists
                if (!file.exists()) {
                    // A listed file that is missing fails verification, as a changed one does.
                    Log.e(TAG, "Secure Live Updates verification error: file ${file.path} not found.")
                    result = false
                    return@forEach
                }

                // Verify checksum
                val checksumIndex = 7 // "sha256-"
                // The integrity value is expected to begin with a 7-character algorithm prefix
                // followed by the hex digest, e.g. "sha256-ab12..." yields "ab12...". A value
                // shorter than 7 characters throws, which the outer catch turns into a failed
                // verification.
                val checksum = payloadFile.integrity.substring(checksumIndex)

                file.source().buffer().use { fileSource ->
                    // The data only needs to be hashed, so it is written to a blackhole sink.
                    HashingSink.sha256(blackholeSink()).use { hashingSink ->
                        fileSource.readAll(hashingSink)

                        // okio's hex() is lowercase, so the comparison is case sensitive and an
                        // uppercase checksum in the manifest never matches.
                        val hash = hashingSink.hash.hex()
                        if (hash != checksum) {
                            Log.e(TAG, "Secure Live Updates verification error: checksum for file ${file.path} invalid.")
                            result = false
                        }
                    }
                }

                listedFiles.add(file)
            }

            // Verification through each file in the archive
            // Every regular file under the bundle except the manifest must be listed in the
            // payload; any extra file makes verification fail even when all listed checksums
            // match.
            val filesNotInPayload: Set<File> = extractedBundlePath.walk()
                .mapNotNull { diskFile ->
                    // Directories and the manifest itself are not listed in the payload
                    if (diskFile.isDirectory ||
                        diskFile.path == extractedBundlePath.path + File.separator + SECURE_LIVE_UPDATES_MANIFEST
                    ) null else diskFile
                }
                .toHashSet()
                .subtract(listedFiles)

            filesNotInPayload.forEach() { file ->
                Log.e(TAG, "Secure Live Updates verification error: file ${file.path} present in Live Update bundle but not in the manifest.")
            }

            // Both conditions are required: no unlisted files on disk and no checksum mismatch.
            return filesNotInPayload.isEmpty() && result
        } catch (e: Exception) {
            Log.e(TAG, "Secure Live Updates verification error: manifest for ${extractedBundlePath.path} invalid.")
            return false
        }
    }

    private fun applyUpdate(
        context: Context,
        instance: LiveUpdate,
        snapshotId: String,
        buildId: String
    ): Boolean {
        instance.appState = AppState.UPDATING

        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)

        // Store snapshot data
        var snapshot = DataManager.getSnapshot(context, snapshotId)
        // A snapshot seen for the first time records the current binary version and time; a known
        // one refreshes both, which keeps it from being treated as stale or least recently used by
        // the cleanup.
        if (snapshot == null) {
            snapshot = Snapshot(
                snapshotId,
                buildId,
                packageInfo.versionName,
                System.currentTimeMillis()
            )
        } else {
            snapshot.lastUsed = System.currentTimeMillis()
            snapshot.binaryVersion = packageInfo.versionName
        }
        DataManager.addSnapshot(context, snapshot)

        // Note App Snapshot Instance to local storage
        val app = DataManager.getApp(context, instance.appId)
        if (app != null) {
            val channel =
                app.let { it.channels.filter { channel -> channel.id == instance.channelName } }
            // Only the first channel whose id matches channelName is updated. If no channel
            // matches, nothing is saved and the snapshot record added above stays without being
            // listed on the app.
            if (channel.isNotEmpty()) {
                channel[0].currentSnapshot = snapshotId
                if (!app.snapshots.contains(snapshotId)) {
                    app.snapshots.add(snapshotId)
                }
                DataManager.saveApp(context, app)

                instance.appState = AppState.UPDATED
                instance.availableUpdate = AvailableUpdateState.READY
                return true
            } else {
                // Problem retrieving app data from local store
                instance.appState = AppState.FAILED
                Log.e(TAG, "Error retrieving App channel data from local store.")
            }
        } else {
            // Problem retrieving app data from local store
            instance.appState = AppState.FAILED
            Log.e(TAG, "Error retrieving App data from local store.")
        }

        return false
    }

    private fun removeSnapshot(context: Context, appId: String, snapshotId: String) {
        // The stored record is deleted before the directory, so a failed directory delete leaves
        // files that no record refers to.
        DataManager.deleteSnapshot(context, snapshotId)

        val dataPath = getSnapshotDirectory(context, appId, snapshotId)
        if (dataPath.exists()) {
            dataPath.deleteRecursively()
        }
    }

    private fun storeAppData(context: Context, liveUpdate: LiveUpdate) {
        val app =
            DataManager.getApp(context, liveUpdate.appId) ?: App(
                liveUpdate.appId
            )
        val channel = Channel(liveUpdate.channelName)
        // Registering an app that is already stored reuses the saved App and adds the configured
        // channel to it.
        app.addChannel(channel)

        DataManager.saveApp(context, app)
    }
}
