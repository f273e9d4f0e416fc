package io.ionic.liveupdates.data.model

import io.ionic.liveupdates.LiveUpdate

/**
 * Reported for an app whose sync stopped at [failStep], with a [failMsg] telling why.
 */
data class FailResult(
    val liveUpdate: LiveUpdate,
    val failStep: FailStep,
    val failMsg: String
)
