/* Stand-in for the SDK's crypto configuration; end-to-end encryption is not rebuilt, so it carries nothing. */
package org.gallarel.android.sdk.api.crypto

class MXCryptoConfig
