package io.ionic.liveupdates.data.model.network.request

import kotlinx.serialization.Serializable

/**
 * Body of the check-device request for one app's channel.
 */
@Serializable
data class CheckRequest(
    val app_id: String,
    val channel_name: String,
    val device: Device
)

/**
 * The device and the snapshot and build that the channel currently holds, or null.
 */
@Serializable
data class Device(
    val binary_version: String?,
    val device_id: String,
    val platform: String,
    val platform_version: String,
    val snapshot: String?,
    val build: String?
)
