/*
 * The server's error fields; each may be absent, so each defaults to null.
 */
package io.ionic.liveupdates.data.model.network.response

import kotlinx.serialization.Serializable

@Serializable
data class Error(
    val link: String? = null,
    val message: String? = null,
    val type: String? = null,
    val details: String? = null,
    val event_id: String? = null
)
