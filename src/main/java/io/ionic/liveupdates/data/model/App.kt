/*
 * Keeps an app's channels and its downloaded snapshot ids. getCurrentSnapshot returns a channel's
 * snapshot only while that id is still listed, and removeSnapshot clears the id from channels
 * before dropping it.
 */
package io.ionic.liveupdates.data.model

import kotlinx.serialization.Serializable

@Serializable
data class App(
    val id: String
) {
    val channels = mutableListOf<Channel>()
    val snapshots = mutableListOf<String>()
    var lastSync: Long = -1

    fun addChannel(channel: Channel) {
        if (!channels.contains(channel)) {
            channels.add(channel)
        }
    }

    fun getChannel(id: String): Channel? {
        return channels.firstOrNull { it.id == id }
    }

    fun getCurrentSnapshot(channelId: String): String? {
        val channel = getChannel(channelId)

        // An unknown channel gives null here, which the list cannot hold, so the result is null.
        return if (snapshots.contains(channel?.currentSnapshot)) {
            channel?.currentSnapshot
        } else {
            null
        }
    }

    fun removeSnapshot(snapshotId: String) {
        channels.forEach {
            if (it.currentSnapshot == snapshotId) {
                it.currentSnapshot = ""
            }
        }

        snapshots.remove(snapshotId)
    }
}
