/*
 * Reports an UNPACK-step failure for the app to the callback; a null callback makes this do
 * nothing.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal fun notifyUnpackFailed(callback: SyncCallback?, liveUpdateInstance: LiveUpdate) {
    callback?.onAppComplete(
        FailResult(
            liveUpdateInstance,
            FailStep.UNPACK,
            "Unzip failed."
        )
    )
}
