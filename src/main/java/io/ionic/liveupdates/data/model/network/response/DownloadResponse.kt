package io.ionic.liveupdates.data.model.network.response

import java.io.File

/**
 * Result of a download: the saved zip in [file], or an [error].
 */
data class DownloadResponse(
    val error: ErrorResponse?,
    val file: File?
)
