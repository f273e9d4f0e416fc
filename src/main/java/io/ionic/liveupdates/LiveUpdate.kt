/*
 * Holds one app's id, channel and secure-update flag, plus sync state that only this module can
 * write.
 */
package io.ionic.liveupdates

class LiveUpdate @JvmOverloads constructor(val appId: String,
                 val channelName: String = "production",
                 val usesSecureLiveUpdates: Boolean = false) {
    var availableUpdate: AvailableUpdateState? = null
        internal set
    var appState: AppState = AppState.UNCHECKED
        internal set
}
