package io.ionic.liveupdates.data.model.network.response

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The server's error body, or an error made on the device for a failed request.
 */
@Serializable
data class ErrorResponse(
    val error: Error,
    val meta: JsonObject? = null
)
