package io.ionic.liveupdates.data.model

/**
 * The step of a sync at which an app failed.
 */
enum class FailStep {
    CHECK,
    DOWNLOAD,
    UNPACK,
    VERIFY,
    UPDATE,
    CANCEL,
    /**
     * Reported when a sync of the same app is still running.
     */
    ALREADY_RUNNING
}
