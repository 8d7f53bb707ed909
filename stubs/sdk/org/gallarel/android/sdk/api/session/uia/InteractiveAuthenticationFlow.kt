/* Stand-in for the SDK's user-interactive auth flow: one list of stages the server accepts. */
package org.gallarel.android.sdk.api.session.uia

data class InteractiveAuthenticationFlow(val stages: List<String>? = null)
