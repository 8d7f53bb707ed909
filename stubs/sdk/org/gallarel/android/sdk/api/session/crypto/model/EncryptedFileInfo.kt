/* Stand-in for the SDK's encrypted attachment description, which the first-commit FileInfo adapter names for thumbnail_file; nothing is encrypted here, so it carries no fields. */
package org.gallarel.android.sdk.api.session.crypto.model

class EncryptedFileInfo
