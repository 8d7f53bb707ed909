/* Stand-in for the SDK's third-party identifier (an email address or a phone number). */
package org.gallarel.android.sdk.api.session.identity

sealed class ThreePid(open val value: String) {
    data class Email(val email: String) : ThreePid(email)
    data class Msisdn(val msisdn: String) : ThreePid(msisdn)
}
