package io.ionic.liveupdates

/**
 * Progress of an update that a check has found: AVAILABLE once checked, PENDING once downloaded,
 * READY once applied.
 */
enum class AvailableUpdateState {
    /**
     * Kept in the order an update moves through: checked, downloaded, applied.
     */
    AVAILABLE,
    PENDING,
    READY
}
