/* Stand-in for the SDK's certificate helper: finds a certificate problem in a failure's causes. */
package org.gallarel.android.sdk.internal.network.ssl

import java.security.cert.CertificateException

internal object CertUtil {
    fun getCertificateException(e: Throwable): CertificateException? =
        generateSequence(e) { it.cause }.take(10).filterIsInstance<CertificateException>().firstOrNull()
}
