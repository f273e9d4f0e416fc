package io.ionic.liveupdates.data.model.network.response

import kotlinx.serialization.Serializable

/**
 * The server's answer to a check.
 */
@Serializable
data class SuccessResponse(
    val data: CheckData
)

/**
 * Whether a snapshot other than the device's is deployed on the channel, and which.
 */
@Serializable
data class CheckData(
    val available: Boolean,
    val compatible: Boolean? = null,
    val partial: Boolean? = null,
    val snapshot: String? = null,
    val build: String? = null,
    val url: String? = null
)
