package io.ionic.liveupdates.network

import android.content.Context
import android.util.Log
import io.ionic.liveupdates.LiveUpdateManager
import io.ionic.liveupdates.data.model.network.request.CheckRequest
import io.ionic.liveupdates.data.model.network.response.CheckResponse
import io.ionic.liveupdates.data.model.network.response.DownloadResponse
import io.ionic.liveupdates.data.model.network.response.Error
import io.ionic.liveupdates.data.model.network.response.ErrorResponse
import io.ionic.liveupdates.data.model.network.response.SuccessResponse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object Client {
    private const val API_PROD = "https://api.ionicjs.com"
    private const val API_STAGE = "https://api-staging.ionicjs.com"

    /**
     * System property that, when set, replaces API_PROD as the base address of both endpoints.
     */
    const val API_PROPERTY = "liveupdates.api"

    /**
     * One shared OkHttpClient for the object so both calls reuse its connection pool; calls are
     * made with execute, so both public methods block and must not run on the main thread.
     */
    private val client = OkHttpClient()

    /**
     * Runs the check-device API, sending a provided JSON payload and returning the result
     * @param checkRequest The structured check request data ready to be posted.
     * @return the parsed check response, holding either the success data or an error.
     */
    fun checkForUpdate(checkRequest: CheckRequest): CheckResponse {
        // The request is serialized with the same Json configuration used to decode the responses.
        val requestBody = json.encodeToString(checkRequest).toRequestBody(type)
        val request = Request.Builder()
            .url(getEndpointCheck(checkRequest.app_id))
            .post(requestBody)
            .build()

        // Every failure, including network errors and malformed success JSON, is reported through
        // the error field rather than thrown, so callers only need to test which of success or
        // error is non-null.
        return try {
            client.newCall(request).execute().use { response ->
                val responseBody = response.body
                // This return exits checkForUpdate from inside the use block; the explicit close
                // calls in each branch are repeated by use, and closing an OkHttp response twice
                // has no further effect.
                return if (response.isSuccessful) {
                    if (responseBody != null) {
                        val successResponse: SuccessResponse =
                            json.decodeFromString<SuccessResponse>(responseBody.string())
                        response.close()
                        CheckResponse(success = successResponse, error = null)
                    } else {
                        response.close()
                        CheckResponse(
                            success = null,
                            error = ErrorResponse(
                                Error(
                                    null,
                                    "Check request failed with server code ${response.code}",
                                    "Server error",
                                    null,
                                    null
                                ),
                                null
                            )
                        )
                    }
                } else {
                    if (responseBody != null) {
                        val bodyText = responseBody.string()
                        // A failed response whose body is not a valid ErrorResponse falls back to
                        // an error that embeds the raw body text and status code.
                        try {
                            val errorResponse: ErrorResponse =
                                json.decodeFromString<ErrorResponse>(bodyText)
                            Log.e(
                                LiveUpdateManager.TAG,
                                "Check update request failed for ${checkRequest.app_id}"
                            )
                            Log.e(LiveUpdateManager.TAG, bodyText)
                            response.close()
                            CheckResponse(success = null, error = errorResponse)
                        } catch (ex: Exception) {
                            Log.e(
                                LiveUpdateManager.TAG,
                                "Check update request failed for ${checkRequest.app_id} for $bodyText with request code ${response.code}"
                            )
                            response.close()
                            CheckResponse(
                                success = null,
                                error = ErrorResponse(
                                    Error(
                                        null,
                                        "Check request failed for $bodyText with request code ${response.code}",
                                        "Server error",
                                        null,
                                        null
                                    ),
                                    null
                                )
                            )
                        }
                    } else {
                        Log.e(
                            LiveUpdateManager.TAG,
                            "Check update request failed for ${checkRequest.app_id} with request code ${response.code}"
                        )
                        response.close()
                        CheckResponse(
                            success = null,
                            error = ErrorResponse(
                                Error(
                                    null,
                                    "Check request failed with server code ${response.code}",
                                    "Server error",
                                    null,
                                    null
                                ),
                                null
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // The message is the exception's toString, carrying its class name and message.
            return CheckResponse(
                success = null,
                error = ErrorResponse(
                    Error(
                        null,
                        "$e",
                        "Exception",
                        null,
                        null
                    ),
                    null
                )
            )
        }
    }

    /**
     * Runs the download API, sending a path to the file or returning an error.
     * @param context From whichever context
     * @param appId The app ID to download and save
     * @param snapshotId The specific snapshot in appId that we want to download
     * @return the downloaded zip file on success, or an error response on failure
     */
    fun downloadUpdate(context: Context, appId: String, snapshotId: String): DownloadResponse {
        val liveUpdatesDirectory = LiveUpdateManager.getLiveUpdatesDirectory(context)
        val saveDirectory: File = File(liveUpdatesDirectory, appId)
        val request = Request.Builder()
            .url(getEndpointDownload(appId, snapshotId))
            .build()
        try {
            client.newCall(request).execute().use { response ->
                val responseBody = response.body
                if (!response.isSuccessful) {
                    if (responseBody != null) {
                        val bodyText = responseBody.string()
                        // Unlike the check path, a non-JSON error body makes this decode throw;
                        // the outer catch then turns it into a generic "Exception" error and the
                        // body text is not logged.
                        val errorResponse: ErrorResponse =
                            json.decodeFromString<ErrorResponse>(bodyText)
                        Log.e(
                            LiveUpdateManager.TAG,
                            "Download update request failed for app $appId snapshot $snapshotId"
                        )
                        Log.e(LiveUpdateManager.TAG, bodyText)
                        response.close()
                        return DownloadResponse(error = errorResponse, file = null)
                    } else {
                        response.close()
                        return DownloadResponse(
                            error = ErrorResponse(
                                Error(
                                    null,
                                    "Download response not successful but no error body provided.",
                                    "Server Error",
                                    null,
                                    null
                                ),
                                null
                            ),
                            file = null
                        )
                    }
                } else {
                    try {
                        val inputStream = responseBody?.byteStream()
                        // A successful response with no body writes no file but still reaches the
                        // success return below, which hands back a File path that may not exist.
                        if (inputStream != null) {
                            // The zip lands in <live updates dir>/<appId>/<snapshotId>.zip, e.g.
                            // app "abc" snapshot "s1" gives abc/s1.zip; this directory is not
                            // created here, so a missing directory makes FileOutputStream throw,
                            // which the IOException branch reports as an error.
                            // The whole body is buffered in memory by readBytes before anything is
                            // written, so peak memory grows with the snapshot size.
                            FileOutputStream(File(saveDirectory, "$snapshotId.zip")).use { outputStream ->
                                outputStream.write(inputStream.readBytes())
                            }
                            inputStream.close()
                            Log.d(LiveUpdateManager.TAG, "Snapshot $snapshotId.zip downloaded for app $appId")
                        }
                    } catch (io: IOException) {
                        Log.e(
                            LiveUpdateManager.TAG,
                            "Saving download failed for app $appId snapshot $snapshotId"
                        )
                        Log.e(LiveUpdateManager.TAG, io.stackTraceToString())
                        response.close()
                        return DownloadResponse(error = ErrorResponse(
                            Error(
                                null,
                                "$io",
                                "Exception",
                                null,
                                null
                            ),
                            null
                        ), file = null)
                    }
                    response.close()

                    // Success! No Error.
                    return DownloadResponse(error = null, file = File(saveDirectory, "$snapshotId.zip"))
                }
            }
        } catch (e: Exception) {
            // Covers network failures and decode errors from the error branch; IOExceptions while
            // saving are handled by the inner catch, which also logs the stack trace.
            return DownloadResponse(error = ErrorResponse(
                Error(
                    null,
                    "$e",
                    "Exception",
                    null,
                    null
                ),
                null
            ), file = null)
        }
    }

    /**
     * json and type are declared below the functions but are initialized when the object is first
     * used, before either function can run.
     */
    private val json = Json {
        jsonConfig(this)
    }

    /**
     * Check requests are sent as UTF-8 JSON; the download request has no body and goes out as a
     * GET.
     */
    private val type = "application/json; charset=utf-8".toMediaType()

    private val api: String
        get() = System.getProperty(API_PROPERTY) ?: API_PROD

    /**
     * Endpoint to check server for updates
     * @param appId App ID for use in path
     * @return The full URL for this API endpoint for the given app ID
     */
    private fun getEndpointCheck(appId: String): String {
        // API_STAGE is not referenced by either builder.
        return api + "/apps/${appId}/channels/check-device"
    }

    /**
     * Construct the full URI of the endpoint for download
     * @param appId App ID for use in path
     * @param snapshotId Snapshot ID to download for use in the path
     * @return The full URL for this API endpoint for the given app ID and snapshot ID
     */
    private fun getEndpointDownload(appId: String, snapshotId: String): String {
        return api + "/apps/${appId}/snapshots/${snapshotId}/download"
    }
}
