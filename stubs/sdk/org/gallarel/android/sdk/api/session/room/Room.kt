/*
 * Stand-in for the SDK's Room and its services: its summary, a timeline on it, sending text and
 * media (uploaded to the media repository) as m.room.message, and inviting a user.
 */
package org.gallarel.android.sdk.api.session.room

import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch
import org.gallarel.android.sdk.api.session.content.ContentAttachmentData
import org.gallarel.android.sdk.api.session.enc
import org.gallarel.android.sdk.api.session.events.model.Content
import org.gallarel.android.sdk.api.session.room.model.RoomSummary
import org.gallarel.android.sdk.api.session.room.model.message.FileInfo
import org.gallarel.android.sdk.api.session.room.model.message.MessageDefaultContent
import org.gallarel.android.sdk.api.session.room.model.message.MessageType
import org.gallarel.android.sdk.api.session.room.timeline.Timeline
import org.gallarel.android.sdk.api.session.room.timeline.TimelineSettings
import org.gallarel.android.sdk.internal.network.MatrixHttp
import org.gallarel.android.sdk.internal.network.jsonDictAdapter
import org.gallarel.android.sdk.internal.network.moshi
import timber.log.Timber

class Room internal constructor(private val data: RoomData) {
    val roomId get() = data.roomId

    fun roomSummary(): RoomSummary? = data.summary()
    fun timelineService() = TimelineService(data)
    fun sendService() = SendService(data)
    fun membershipService() = MembershipService(data)
}

class TimelineService internal constructor(private val data: RoomData) {
    fun createTimeline(eventId: String?, settings: TimelineSettings) = Timeline(data, settings)
}

class SendService internal constructor(private val data: RoomData) {
    /**
     * autoMarkdown is ignored here: the body goes out as plain text with no formatted_body, where
     * the SDK turns markdown into HTML when it is true.
     */
    fun sendTextMessage(text: CharSequence, msgType: String = MessageType.MSGTYPE_TEXT, autoMarkdown: Boolean = false, additionalContent: Content? = null) =
        send { contentOf(MessageDefaultContent(msgType, text.toString())) + additionalContent.orEmpty() }

    /** Uploads the file behind [ContentAttachmentData.queryUri], then sends it as m.audio / m.video. */
    fun sendMedia(attachment: ContentAttachmentData, compressBeforeSending: Boolean, roomIds: Set<String>) = send {
        // compressBeforeSending and roomIds are ignored here: the file goes out unchanged to this
        // room only, where the SDK can compress it and send it to each listed room.
        val uri = attachment.queryUri
        val bytes = if (uri.scheme == "file") File(uri.path!!).readBytes()
        else data.session.context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val name = attachment.name ?: uri.lastPathSegment ?: "file"
        val upload = data.session.http.request("media/v3/upload?filename=${name.enc()}").post(MatrixHttp.upload(bytes, attachment.mimeType)).build()
        val url = data.session.http.execute(upload) { jsonDictAdapter.fromJson(it.body!!.string())!!["content_uri"] as String }
        val msgType = when (attachment.type) {
            ContentAttachmentData.Type.AUDIO -> MessageType.MSGTYPE_AUDIO
            ContentAttachmentData.Type.VIDEO -> MessageType.MSGTYPE_VIDEO
        }
        val info = contentOf(FileInfo(attachment.mimeType, bytes.size.toLong())) + listOfNotNull(attachment.duration?.let { "duration" to it })
        mapOf("msgtype" to msgType, "body" to name, "url" to url, "info" to info)
    }

    private inline fun <reified T> contentOf(value: T) = moshi.adapter(T::class.java).toJsonValue(value) as Map<String, Any?>

    /** Sends the content [build] makes as m.room.message, in the background. */
    private fun send(build: () -> Map<String, Any?>) {
        data.session.scope.launch {
            runCatching {
                data.session.http.call("PUT", "client/v3/rooms/${data.roomId.enc()}/send/m.room.message/${UUID.randomUUID()}", build())
            }.onFailure { Timber.w(it, "send to ${data.roomId} failed") }
        }
    }
}

class MembershipService internal constructor(private val data: RoomData) {
    suspend fun invite(userId: String) {
        data.session.http.send("POST", "client/v3/rooms/${data.roomId.enc()}/invite", mapOf("user_id" to userId))
    }
}
