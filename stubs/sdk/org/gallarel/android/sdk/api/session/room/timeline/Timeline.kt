/*
 * Stand-in for the SDK's timeline: a live view of one room's events. start() loads the latest
 * events (GET /messages backwards) and from then on every sync that brings events to the room hands
 * the listeners a fresh snapshot, newest event first.
 */
package org.gallarel.android.sdk.api.session.room.timeline

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import org.gallarel.android.sdk.api.session.enc
import org.gallarel.android.sdk.api.session.events.model.Event
import org.gallarel.android.sdk.api.session.room.RoomData

class Timeline internal constructor(private val room: RoomData, private val settings: TimelineSettings) {
    private val listeners = CopyOnWriteArrayList<Listener>()

    interface Listener {
        fun onTimelineUpdated(snapshot: List<TimelineEvent>) {}
    }

    fun addListener(listener: Listener) = listeners.add(listener)

    fun removeAllListeners() = listeners.clear()

    fun start() {
        room.timelines += this
        room.session.scope.launch {
            runCatching {
                val reply = room.session.http.call("GET", "client/v3/rooms/${room.roomId.enc()}/messages?dir=b&limit=${settings.initialSize}")
                room.addEvents((reply["chunk"] as? List<*>).orEmpty())
            }
            notifyUpdate()
        }
    }

    fun dispose() {
        room.timelines -= this
    }

    internal fun notifyUpdate() {
        val snapshot = room.snapshot()
        listeners.forEach { it.onTimelineUpdated(snapshot) }
    }
}

data class TimelineSettings(
    val initialSize: Int,
    val buildReadReceipts: Boolean = true,
    val rootThreadEventId: String? = null,
    val useLiveSenderInfo: Boolean = false,
)

data class TimelineEvent(val eventId: String, val root: Event, val senderInfo: SenderInfo)

data class SenderInfo(val userId: String, val displayName: String?)
