package io.ionic.liveupdates.data.model

import kotlinx.serialization.Serializable

/**
 * A snapshot applied on this device, with the binary version it was applied under and the time it
 * was last used.
 */
@Serializable
data class Snapshot(
    val id: String,
    val buildId: String,
    var binaryVersion: String?,
    var lastUsed: Long
)
