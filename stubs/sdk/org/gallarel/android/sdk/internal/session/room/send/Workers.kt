/* Stand-in for the SDK's send and redact workers: only their parameters, read by the first-commit adapters; events are sent directly here. */
package org.gallarel.android.sdk.internal.session.room.send

import com.squareup.moshi.JsonClass

internal class SendEventWorker {
    @JsonClass(generateAdapter = true)
    internal data class Params(
        val sessionId: String,
        val lastFailureMessage: String? = null,
        val eventId: String,
        val isEncrypted: Boolean? = null,
    )
}

internal class RedactEventWorker {
    @JsonClass(generateAdapter = true)
    internal data class Params(
        val sessionId: String,
        val txID: String,
        val roomId: String,
        val eventId: String,
        val reason: String?,
        val withRelTypes: List<String>? = null,
        val lastFailureMessage: String? = null,
    )
}
