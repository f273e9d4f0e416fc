/*
 * Starts one background sync job per app and returns the jobs in the order the map gives them. A
 * shared semaphore serializes each check of the shared syncJobs map with the matching insert or
 * removal. An app whose recorded job is still active is skipped and given an ALREADY_RUNNING
 * result. Otherwise a new job records itself, frees the permit, runs syncApp, and removes its
 * entry when it ends. For a skipped app, the returned job only posts the callback and does no
 * sync.
 */
package io.ionic.liveupdates

import android.content.Context
import android.util.Log
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

internal suspend fun startSyncJobs(
    syncApps: Map<String, LiveUpdate>,
    context: Context,
    callback: SyncCallback?
): List<Job> {
    return syncApps.map { (appId, instance) ->
        // The semaphore guards access to syncJobs
        LiveUpdateManager.syncSemaphore.acquire()
        // Only an active job blocks a new sync, so a finished or cancelled job still left in the
        // map does not.
        if (LiveUpdateManager.syncJobs[appId]?.isActive == true) {
            Log.d(LiveUpdateManager.TAG, "Skipped adding sync task for $appId, one in progress!")
            LiveUpdateManager.syncSemaphore.release()
            LiveUpdateManager.mainScope.launch {
                callback?.onAppComplete(
                    FailResult(
                        instance,
                        FailStep.ALREADY_RUNNING,
                        "Skipped adding sync task for $appId, one in progress!"
                    )
                )
            }
        } else {
            // ATOMIC runs the body even when the job is cancelled before it starts, so the permit
            // held from the loop is always released.
            LiveUpdateManager.liveUpdateIOScope.launch(start = CoroutineStart.ATOMIC) {
                // The job is stored before the permit is freed, so a later check for the same app
                // already sees it as active.
                LiveUpdateManager.syncJobs[appId] = coroutineContext.job
                LiveUpdateManager.syncSemaphore.release()
                try {
                    LiveUpdateManager.syncApp(context, appId, callback)
                } catch (e: CancellationException) {
                    Log.d(LiveUpdateManager.TAG, "Update task canceled for $appId")
                    LiveUpdateManager.instances[appId]?.appState = AppState.CANCELED
                    LiveUpdateManager.mainScope.launch {
                        callback?.onAppComplete(
                            FailResult(
                                instance,
                                FailStep.CANCEL,
                                "App sync canceled."
                            )
                        )
                    }
                }
                // The removal also takes the permit, so it can't interleave with another caller's
                // check-and-launch for this app.
                LiveUpdateManager.syncSemaphore.acquire()
                LiveUpdateManager.syncJobs.remove(appId)
                LiveUpdateManager.syncSemaphore.release()
            }
        }
    }
}
