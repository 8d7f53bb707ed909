/*
 * Sealed row type for a chat list, holding either a timeline message or a call record.
 */
package com.evvetix.app.ui

import org.gallarel.android.sdk.api.session.room.timeline.TimelineEvent

internal sealed interface ChatRow {
    data class Message(val event: TimelineEvent) : ChatRow
    data class Call(val record: CallRecord) : ChatRow
}
