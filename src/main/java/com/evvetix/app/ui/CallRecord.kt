/*
 * Holds one call's summary: its id, the invite timeline event, direction and video flags, optional
 * answer and end times, end reason and a rejection flag.
 */
package com.evvetix.app.ui

import org.gallarel.android.sdk.api.session.room.timeline.TimelineEvent

internal data class CallRecord(
    val callId: String,
    val invite: TimelineEvent,
    val outgoing: Boolean,
    val video: Boolean,
    val answeredAt: Long?,
    val endedAt: Long?,
    val endReason: String?,
    val rejected: Boolean,
)
