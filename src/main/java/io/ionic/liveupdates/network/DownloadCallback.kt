/*
 * Receives a download's result; the type allows it null.
 */
package io.ionic.liveupdates.network

import io.ionic.liveupdates.data.model.network.response.DownloadResponse

fun interface DownloadCallback {
    fun onComplete(result: DownloadResponse?)
}
