package io.ionic.liveupdates.data.model.network.response

/**
 * Result of a check: [success] when the server answered, else [error].
 */
data class CheckResponse(
    val success: SuccessResponse?,
    val error: ErrorResponse?
)
