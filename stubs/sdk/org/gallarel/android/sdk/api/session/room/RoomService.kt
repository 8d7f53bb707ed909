/*
 * Stand-in for the SDK's room service: what sync has fed about each room (membership, name,
 * members, events, m.direct) kept in memory, room summaries read from it, and joining, creating and
 * leaving rooms on the server. handleSync takes each /sync reply.
 */
package org.gallarel.android.sdk.api.session.room

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.gallarel.android.sdk.api.session.Session
import org.gallarel.android.sdk.api.session.enc
import org.gallarel.android.sdk.api.session.events.model.Event
import org.gallarel.android.sdk.api.session.room.model.Membership
import org.gallarel.android.sdk.api.session.room.model.RoomSummary
import org.gallarel.android.sdk.api.session.room.model.create.CreateRoomParams
import org.gallarel.android.sdk.api.session.room.model.create.CreateRoomPreset
import org.gallarel.android.sdk.api.session.room.timeline.SenderInfo
import org.gallarel.android.sdk.api.session.room.timeline.Timeline
import org.gallarel.android.sdk.api.session.room.timeline.TimelineEvent
import org.gallarel.android.sdk.internal.network.moshi

class RoomSummaryQueryParams(val memberships: List<Membership>) {
    class Builder {
        var memberships: List<Membership> = Membership.entries
        fun build() = RoomSummaryQueryParams(memberships)
    }
}

fun roomSummaryQueryParams(init: (RoomSummaryQueryParams.Builder.() -> Unit) = {}) = RoomSummaryQueryParams.Builder().apply(init).build()

enum class RoomSortOrder { NONE, ACTIVITY }

class RoomService internal constructor(private val session: Session) {
    /**
     * Room state lives only in this map and is lost with the process, where the SDK keeps rooms
     * and their events in a database.
     */
    private val rooms = ConcurrentHashMap<String, RoomData>()
    /** m.direct: user id to the ids of the direct rooms with that user. */
    @Volatile private var directs: Map<String, List<String>> = emptyMap()

    fun getRoomSummaries(queryParams: RoomSummaryQueryParams, sortOrder: RoomSortOrder = RoomSortOrder.NONE): List<RoomSummary> {
        val summaries = rooms.values.filter { it.membership in queryParams.memberships }
        val sorted = if (sortOrder == RoomSortOrder.ACTIVITY) summaries.sortedByDescending { it.lastActivity() } else summaries
        return sorted.map { it.summary() }
    }

    fun getRoom(roomId: String): Room? = rooms[roomId]?.let { Room(it) }

    fun getExistingDirectRoomWithUser(otherUserId: String): String? =
        directs[otherUserId].orEmpty().firstOrNull { rooms[it]?.membership == Membership.JOIN }

    suspend fun joinRoom(roomIdOrAlias: String) {
        val reply = session.http.send("POST", "client/v3/join/${roomIdOrAlias.enc()}")
        room(reply["room_id"] as String).membership = Membership.JOIN
    }

    suspend fun createRoom(createRoomParams: CreateRoomParams): String {
        val body = mapOf(
            "name" to createRoomParams.name,
            "invite" to createRoomParams.invitedUserIds,
            "is_direct" to createRoomParams.isDirect,
            "preset" to createRoomParams.preset?.value,
        )
        val roomId = session.http.send("POST", "client/v3/createRoom", body)["room_id"] as String
        room(roomId).apply { membership = Membership.JOIN; name = createRoomParams.name }
        val other = createRoomParams.invitedUserIds.singleOrNull()
        if (createRoomParams.isDirect == true && other != null) {
            directs = directs + (other to directs[other].orEmpty() + roomId)
            session.http.send("PUT", "client/v3/user/${session.myUserId.enc()}/account_data/m.direct", directs)
        }
        return roomId
    }

    suspend fun createDirectRoom(otherUserId: String): String = createRoom(CreateRoomParams().apply {
        invitedUserIds += otherUserId
        isDirect = true
        preset = CreateRoomPreset.PRESET_TRUSTED_PRIVATE_CHAT
    })

    suspend fun leaveRoom(roomId: String) {
        session.http.send("POST", "client/v3/rooms/${roomId.enc()}/leave")
        room(roomId).membership = Membership.LEAVE
    }

    private fun room(roomId: String) = rooms.getOrPut(roomId) { RoomData(session, roomId, this) }

    internal fun directUserOf(roomId: String) = directs.entries.firstOrNull { roomId in it.value }?.key

    /** Takes one /sync reply: m.direct, then joined, invited and left rooms; then tells timelines and call listeners. */
    internal fun handleSync(reply: Map<String, Any?>) {
        reply.events("account_data").firstOrNull { it["type"] == "m.direct" }?.let { direct ->
            directs = (direct["content"] as? Map<*, *>).orEmpty().entries
                .associate { (k, v) -> k as String to (v as? List<*>).orEmpty().filterIsInstance<String>() }
        }
        val sections = reply["rooms"] as? Map<*, *> ?: return
        val fresh = mutableListOf<Pair<RoomData, List<Event>>>()
        for ((key, membership) in listOf("join" to Membership.JOIN, "invite" to Membership.INVITE, "leave" to Membership.LEAVE)) {
            (sections[key] as? Map<*, *>).orEmpty().forEach { (roomId, data) ->
                val room = room(roomId as String).also { it.membership = membership }
                val section = data as? Map<*, *> ?: return@forEach
                room.addEvents(section.events("state") + section.events("invite_state"))
                fresh += room to room.addEvents(section.events("timeline"))
            }
        }
        fresh.forEach { (room, events) ->
            room.timelines.forEach { it.notifyUpdate() }
            events.forEach { session.callSignalingService().onCallEvent(room.roomId, it) }
        }
    }

    private fun Map<*, *>.events(key: String) = ((this[key] as? Map<*, *>)?.get("events") as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
}

/** What is known of one room; its events are kept in time order, each once. */
internal class RoomData(val session: Session, val roomId: String, private val service: RoomService) {
    @Volatile var membership = Membership.NONE
    @Volatile var name: String? = null
    @Volatile private var inviterId: String? = null
    @Volatile private var invitedAsDirect = false
    private val members = ConcurrentHashMap<String, String>()
    private val events = mutableListOf<Event>()
    val timelines = CopyOnWriteArrayList<Timeline>()

    /** Adds the raw events not seen yet, applies their state, and returns the new ones. */
    @Synchronized
    fun addEvents(raw: List<*>): List<Event> {
        val adapter = moshi.adapter(Event::class.java)
        val added = raw.mapNotNull { runCatching { adapter.fromJsonValue(it) }.getOrNull() }
            .filter { e -> e.eventId == null || events.none { it.eventId == e.eventId } }
        added.forEach(::applyState)
        events += added.filter { it.eventId != null }
        // Order comes from origin_server_ts here, with 0 for an event that has none, where the SDK
        // keeps the order the server gives the timeline.
        events.sortBy { it.originServerTs ?: 0L }
        return added.filter { it.eventId != null }
    }

    private fun applyState(e: Event) {
        val key = e.stateKey ?: return
        when (e.type) {
            "m.room.name" -> name = (e.content?.get("name") as? String)?.takeIf { it.isNotBlank() }
            "m.room.member" -> {
                val membership = e.content?.get("membership")
                if (membership == "join" || membership == "invite") members[key] = e.content?.get("displayname") as? String ?: key else members.remove(key)
                if (key == session.myUserId && membership == "invite") {
                    inviterId = e.senderId
                    invitedAsDirect = e.content?.get("is_direct") == true
                }
            }
        }
    }

    @Synchronized
    fun snapshot(): List<TimelineEvent> = events.asReversed().map { it.toTimelineEvent() }

    @Synchronized
    fun lastActivity() = events.lastOrNull()?.originServerTs ?: 0L

    private fun Event.toTimelineEvent() = TimelineEvent(eventId!!, this, SenderInfo(senderId.orEmpty(), members[senderId]))

    fun summary(): RoomSummary {
        val directUserId = service.directUserOf(roomId) ?: inviterId?.takeIf { invitedAsDirect }
        val previewable = setOf("m.room.message", "m.room.encrypted", "m.call.invite") +
            session.config.customEventTypesProvider?.customPreviewableEventTypes.orEmpty()
        val latest = synchronized(this) { events.lastOrNull { it.type in previewable }?.toTimelineEvent() }
        return RoomSummary(roomId, name ?: fallbackName(directUserId != null), membership, directUserId != null, directUserId, latest, inviterId)
    }

    private fun fallbackName(isDirect: Boolean): String {
        val provider = session.config.roomDisplayNameFallbackProvider
        val excluded = provider.excludedUserIds(roomId).toSet() + session.myUserId
        val others = members.filterKeys { it !in excluded }.values.sorted()
        return when (others.size) {
            0 -> if (membership == Membership.INVITE) inviterId?.let { members[it] ?: it } ?: provider.getNameForRoomInvite()
            else provider.getNameForEmptyRoom(isDirect, emptyList())
            1 -> provider.getNameFor1member(others[0])
            2 -> provider.getNameFor2members(others[0], others[1])
            3 -> provider.getNameFor3members(others[0], others[1], others[2])
            4 -> provider.getNameFor4members(others[0], others[1], others[2], others[3])
            else -> provider.getNameFor4membersAndMore(others[0], others[1], others[2], others.size - 3)
        }
    }
}
