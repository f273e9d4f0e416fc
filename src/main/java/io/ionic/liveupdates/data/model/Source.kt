package io.ionic.liveupdates.data.model

/**
 * Where a synced snapshot came from.
 */
enum class Source {
    /**
     * CACHE: the snapshot was reapplied from disk without a download.
     */
    CACHE,
    DOWNLOAD
}
