/* Stand-in for the SDK's third-party identifier: only the type, which the first-commit adapter of LocalRoomThirdPartyInviteContent names. */
package org.gallarel.android.sdk.api.session.identity

sealed class ThreePid
