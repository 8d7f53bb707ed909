/* Stand-in for the SDK's crypto configuration; end-to-end encryption is not rebuilt, so it only carries its flags. */
package org.gallarel.android.sdk.api.crypto

data class MXCryptoConfig(val enableEncryptionForInvitedMembers: Boolean = true)
