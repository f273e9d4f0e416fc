/*
 * Pairs signatures with a Base64 payload that decodedPayload parses into a list of PayloadFile
 * entries.
 */
package io.ionic.liveupdates.data.model

import android.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Serializable
data class SecureManifest(
    val signatures: List<Signature>,
    val payload: String
) {
    /**
     * Decoded on first access and cached, while bad Base64 or JSON throws on each access.
     */
    val decodedPayload: List<PayloadFile> by lazy {
        val decoded = Base64.decode(payload, Base64.DEFAULT)
        val string = String(decoded, Charsets.UTF_8)
        Json.decodeFromString(ListSerializer(PayloadFile.serializer()), string)
    }
}
