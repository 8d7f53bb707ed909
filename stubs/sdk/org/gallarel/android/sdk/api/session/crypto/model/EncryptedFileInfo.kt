/* Stand-in for the SDK's encrypted attachment description (url, iv, hashes, version); nothing is encrypted here. */
package org.gallarel.android.sdk.api.session.crypto.model

data class EncryptedFileInfo(val url: String? = null, val iv: String? = null, val hashes: Map<String, String>? = null, val v: String? = null)
