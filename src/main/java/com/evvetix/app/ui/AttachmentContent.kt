/*
 * Reads a timeline event's audio or video attachment (msgtype, body, mxc url, mimetype) for
 * downloading, and keeps decoded video frames in a small in-memory cache.
 */
package com.evvetix.app.ui

import android.graphics.Bitmap
import android.util.LruCache
import org.gallarel.android.sdk.api.session.room.model.message.MessageAudioContent
import org.gallarel.android.sdk.api.session.room.model.message.MessageVideoContent
import org.gallarel.android.sdk.api.session.room.model.message.MessageWithAttachmentContent
import org.gallarel.android.sdk.api.session.room.timeline.TimelineEvent

/** First frames of round videos, keyed "circle-<eventId>". */
internal val imageCache = LruCache<String, Bitmap>(32)

/** The event's m.video / m.audio content, or null for anything else. */
internal fun attachmentContent(event: TimelineEvent): MessageWithAttachmentContent? {
    val content = event.root.clearContent ?: return null
    val body = content["body"] as? String ?: ""
    val url = content["url"] as? String
    val mimeType = (content["info"] as? Map<*, *>)?.get("mimetype") as? String
    return when (content["msgtype"]) {
        "m.video" -> MessageVideoContent(body = body, url = url, mimeType = mimeType)
        "m.audio" -> MessageAudioContent(body = body, url = url, mimeType = mimeType)
        else -> null
    }
}
