/*
 * Reports a completed sync to the callback, if one is given, with the current snapshot and the
 * source held in the mutable reference at call time, passing true where notifyCacheComplete passes
 * false.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.Snapshot
import io.ionic.liveupdates.data.model.Source
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.network.SyncCallback
import kotlin.jvm.internal.Ref

internal fun notifySyncComplete(
    callback: SyncCallback?,
    liveUpdateInstance: LiveUpdate,
    currentSnapshot: Snapshot,
    updateSource: Ref.ObjectRef<Source>
) {
    callback?.onAppComplete(
        SyncResult(
            liveUpdateInstance,
            currentSnapshot,
            updateSource.element,
            true
        )
    )
}
