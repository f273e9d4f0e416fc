/*
 * Receives the extracted folder, or null when extraction fails.
 */
package io.ionic.liveupdates.network

import java.io.File

fun interface ExtractCallback {
    fun onComplete(result: File?)
}
