package io.ionic.liveupdates.data.model

import kotlinx.serialization.Serializable

/**
 * One signature of a [SecureManifest], made over `protected + "." + payload`.
 */
@Serializable
data class Signature(
    val `protected`: String,
    val signature: String
)
