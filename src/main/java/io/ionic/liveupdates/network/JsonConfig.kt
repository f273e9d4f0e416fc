package io.ionic.liveupdates.network

import kotlinx.serialization.json.JsonBuilder

/**
 * Settings of the Json that talks to the update server, which sends fields the models don't hold.
 */
internal fun jsonConfig(builder: JsonBuilder) {
    // Without this, one extra server field would fail decoding of the whole response.
    builder.ignoreUnknownKeys = true
}
