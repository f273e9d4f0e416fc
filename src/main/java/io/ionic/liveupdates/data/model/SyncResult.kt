package io.ionic.liveupdates.data.model

import io.ionic.liveupdates.LiveUpdate

/**
 * Reported for an app whose sync succeeded: the channel's [snapshot] (null when none was ever
 * applied), where it came from, and whether the app's directory changed.
 */
data class SyncResult(
    val liveUpdate: LiveUpdate,
    val snapshot: Snapshot?,
    val source: Source,
    val activeApplicationPathChanged: Boolean
)
