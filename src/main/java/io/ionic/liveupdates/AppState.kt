/*
 * Stages of an app's update sync, plus canceled and failed outcomes.
 */
package io.ionic.liveupdates

enum class AppState {
    UNCHECKED,
    CHECKING,
    CHECKED,
    AVAILABLE,
    DOWNLOADING,
    DOWNLOADED,
    UNPACKING,
    UNPACKED,
    VERIFYING,
    VERIFIED,
    UPDATING,
    UPDATED,
    CANCELED,
    FAILED
}
