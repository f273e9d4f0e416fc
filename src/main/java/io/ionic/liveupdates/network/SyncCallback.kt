package io.ionic.liveupdates.network

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.SyncResult

/**
 * Receives the progress of a sync on the main thread: one result per app, then [onSyncComplete].
 */
interface SyncCallback {
    fun onAppComplete(syncResult: SyncResult)
    /**
     * Called instead of the other overload when the app's sync stops at a FailStep.
     */
    fun onAppComplete(failResult: FailResult)
    fun onSyncComplete()
}
