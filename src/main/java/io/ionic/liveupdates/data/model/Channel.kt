package io.ionic.liveupdates.data.model

import kotlinx.serialization.Serializable

/**
 * A channel of an app, equal to another by id alone; [currentSnapshot] is empty until an update is
 * applied to it.
 */
@Serializable
data class Channel(
    val id: String
) {
    /**
     * Declared in the body, so data-class equality and hashCode ignore it.
     */
    var currentSnapshot: String = ""
}
