/*
 * Receives an update check's result, which the type allows null.
 */
package io.ionic.liveupdates.network

import io.ionic.liveupdates.data.model.network.response.CheckResponse

fun interface CheckCallback {
    fun onComplete(result: CheckResponse?)
}
