package io.ionic.liveupdates.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import io.ionic.liveupdates.LiveUpdate
import io.ionic.liveupdates.data.model.App
import io.ionic.liveupdates.data.model.Snapshot
import io.ionic.liveupdates.data.model.network.request.CheckRequest
import io.ionic.liveupdates.data.model.network.request.Device
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * Stores the Live Update data on the device. Each app and each snapshot is kept under its own key,
 * so apps syncing in parallel never overwrite each other's records, and every read returns a fresh
 * copy that callers change and save.
 */
internal object DataManager {
    private const val PREFERENCES = "ionic_live_updates"
    private const val APP_PREFIX = "app_"
    private const val SNAPSHOT_PREFIX = "snapshot_"
    private const val DEVICE_ID = "device_id"

    /**
     * Makes and stores the device id now if none is stored yet.
     */
    fun initialize(context: Context) {
        deviceId(context)
    }

    /**
     * Drops the stored apps, and the snapshot records too unless [retainCache].
     */
    fun reset(context: Context, retainCache: Boolean) {
        val preferences = preferences(context)
        val editor = preferences.edit()
        // Only keys with the app or snapshot prefix are dropped, so the device id survives every
        // reset.
        preferences.all.keys
            .filter { it.startsWith(APP_PREFIX) || (!retainCache && it.startsWith(SNAPSHOT_PREFIX)) }
            .forEach { editor.remove(it) }
        // commit writes synchronously, so a read right after reset already sees the removals.
        editor.commit()
    }

    fun getApp(context: Context, appId: String): App? {
        // Null when the app was never saved or reset has dropped it.
        return preferences(context).getString(APP_PREFIX + appId, null)
            ?.let { Json.decodeFromString(App.serializer(), it) }
    }

    fun saveApp(context: Context, app: App) {
        preferences(context).edit()
            .putString(APP_PREFIX + app.id, Json.encodeToString(App.serializer(), app))
            .commit()
    }

    fun getSnapshot(context: Context, snapshotId: String): Snapshot? {
        return preferences(context).getString(SNAPSHOT_PREFIX + snapshotId, null)
            ?.let { Json.decodeFromString(Snapshot.serializer(), it) }
    }

    fun getSnapshots(context: Context): List<Snapshot> {
        // Values under the snapshot prefix are only written by addSnapshot, as JSON strings; that
        // is why the cast holds.
        return preferences(context).all
            .filterKeys { it.startsWith(SNAPSHOT_PREFIX) }
            .values.map { Json.decodeFromString(Snapshot.serializer(), it as String) }
    }

    fun addSnapshot(context: Context, snapshot: Snapshot) {
        // Saving under an id that is already stored replaces that record.
        preferences(context).edit()
            .putString(SNAPSHOT_PREFIX + snapshot.id, Json.encodeToString(Snapshot.serializer(), snapshot))
            .commit()
    }

    fun deleteSnapshot(context: Context, snapshotId: String) {
        preferences(context).edit().remove(SNAPSHOT_PREFIX + snapshotId).commit()
    }

    /**
     * @return the time of the app's last sync, or -1 when it is unknown.
     */
    fun getLastSync(context: Context, appId: String): Long {
        return getApp(context, appId)?.lastSync ?: -1
    }

    fun updateLastSync(context: Context, appId: String) {
        // Does nothing when the app is not stored, so the last sync stays -1.
        getApp(context, appId)?.let { app ->
            app.lastSync = System.currentTimeMillis()
            saveApp(context, app)
        }
    }

    /**
     * Builds the check request for the instance's channel, or null when the app is not stored.
     */
    fun getCheckUpdateData(context: Context, liveUpdate: LiveUpdate): CheckRequest? {
        val app = getApp(context, liveUpdate.appId) ?: return null
        val snapshotId = app.getCurrentSnapshot(liveUpdate.channelName)
        // versionName may be null; it is sent as binary_version as it is.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)

        return CheckRequest(
            liveUpdate.appId,
            liveUpdate.channelName,
            Device(
                packageInfo.versionName,
                deviceId(context),
                "android",
                Build.VERSION.RELEASE,
                snapshotId,
                snapshotId?.let { getSnapshot(context, it)?.buildId }
            )
        )
    }

    // The device id is made on first use and kept across resets.
    private fun deviceId(context: Context): String {
        val preferences = preferences(context)
        // Written on first read, so every later call and every restart returns the same id.
        return preferences.getString(DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(DEVICE_ID, it).commit()
        }
    }

    private fun preferences(context: Context): SharedPreferences {
        // All records share one private preferences file, and the key prefixes keep apps,
        // snapshots and the device id apart.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }
}
