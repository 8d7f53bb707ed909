/*
 * Stand-in for the SDK's message contents: message types, the attachment contents that
 * FileService.downloadFile takes, and the models the first-commit adapters of this package read
 * (FileInfo, ThumbnailInfo, MessageDefaultContent, MessageEmoteContent, ElementCallNotifyContent).
 */
package org.gallarel.android.sdk.api.session.room.model.message

import com.squareup.moshi.JsonClass
import org.gallarel.android.sdk.api.session.crypto.model.EncryptedFileInfo
import org.gallarel.android.sdk.api.session.room.model.relation.RelationDefaultContent

/**
 * Only text, audio and video types are named here, where the SDK's MessageType also names image,
 * file, emote, notice and location types.
 */
object MessageType {
    const val MSGTYPE_TEXT = "m.text"
    const val MSGTYPE_AUDIO = "m.audio"
    const val MSGTYPE_VIDEO = "m.video"
}

interface MessageWithAttachmentContent {
    val msgType: String
    val body: String
    val url: String?
    val mimeType: String?
}

data class MessageVideoContent(
    override val msgType: String = MessageType.MSGTYPE_VIDEO,
    override val body: String,
    override val url: String? = null,
    override val mimeType: String? = null,
) : MessageWithAttachmentContent

data class MessageAudioContent(
    override val msgType: String = MessageType.MSGTYPE_AUDIO,
    override val body: String,
    override val url: String? = null,
    override val mimeType: String? = null,
) : MessageWithAttachmentContent

@JsonClass(generateAdapter = true)
data class FileInfo(
    val mimeType: String?,
    val size: Long = 0,
    val thumbnailInfo: ThumbnailInfo? = null,
    val thumbnailUrl: String? = null,
    val thumbnailFile: EncryptedFileInfo? = null,
)

class ThumbnailInfo

@JsonClass(generateAdapter = true)
data class MessageDefaultContent(
    val msgType: String,
    val body: String,
    val relatesTo: RelationDefaultContent? = null,
    val newContent: Map<String, Any>? = null,
)

@JsonClass(generateAdapter = true)
data class MessageEmoteContent(
    val msgType: String,
    val body: String,
    val format: String? = null,
    val formattedBody: String? = null,
    val relatesTo: RelationDefaultContent? = null,
    val newContent: Map<String, Any>? = null,
)

@JsonClass(generateAdapter = true)
data class ElementCallNotifyContent(
    val application: String? = null,
    val callId: String? = null,
    val mentions: Mentions? = null,
    val notifyType: String? = null,
)

class Mentions
