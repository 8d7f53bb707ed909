/* Stand-in for the SDK's attachment description: the file to send (queryUri) and what it is. */
package org.gallarel.android.sdk.api.session.content

import android.net.Uri

data class ContentAttachmentData(
    val size: Long,
    val duration: Long?,
    val mimeType: String?,
    val name: String?,
    val queryUri: Uri,
    val type: Type,
) {
    enum class Type { AUDIO, VIDEO }
}
