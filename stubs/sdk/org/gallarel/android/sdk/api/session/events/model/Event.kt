/* Stand-in for the SDK's event model: a room event as the client-server API sends it; rooms are plain, so an encrypted event has no clear content. */
package org.gallarel.android.sdk.api.session.events.model

import com.squareup.moshi.Json

typealias Content = Map<String, Any>

data class Event(
    @Json(name = "type") val type: String? = null,
    @Json(name = "event_id") val eventId: String? = null,
    @Json(name = "content") val content: Content? = null,
    @Json(name = "origin_server_ts") val originServerTs: Long? = null,
    @Json(name = "sender") val senderId: String? = null,
    @Json(name = "state_key") val stateKey: String? = null,
) {
    /** The content in clear: null for an m.room.encrypted event, which is not decrypted here. */
    val clearContent: Content? get() = if (isEncrypted()) null else content

    fun getClearType(): String = type ?: ENCRYPTED

    fun isEncrypted() = type == ENCRYPTED

    private companion object {
        const val ENCRYPTED = "m.room.encrypted"
    }
}
