/*
 * Reports to the callback, if one is given, that an app's sync ended on a cached snapshot, passing
 * false where notifySyncComplete passes true.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.Snapshot
import io.ionic.liveupdates.data.model.Source
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.network.SyncCallback

internal fun notifyCacheComplete(
    callback: SyncCallback?,
    liveUpdateInstance: LiveUpdate,
    snapshot: Snapshot
) {
    callback?.onAppComplete(
        SyncResult(
            liveUpdateInstance,
            snapshot,
            Source.CACHE,
            false
        )
    )
}
