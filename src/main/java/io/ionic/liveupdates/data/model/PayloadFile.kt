package io.ionic.liveupdates.data.model

import kotlinx.serialization.Serializable

/**
 * A file listed in a [SecureManifest] payload: its path in the bundle and `sha256-<hex>`.
 */
@Serializable
data class PayloadFile(
    val href: String,
    val integrity: String
)
