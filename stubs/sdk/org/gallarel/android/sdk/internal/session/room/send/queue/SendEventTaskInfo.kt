/* Stand-in for the SDK's persisted send-queue entry, read by the first-commit adapter. */
package org.gallarel.android.sdk.internal.session.room.send.queue

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SendEventTaskInfo(
    val type: String = "send_event",
    val localEchoId: String,
    val encrypt: Boolean?,
    val order: Int,
)
