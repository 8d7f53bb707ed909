/*
 * Runs two recovery steps for an undecryptable timeline event, each wrapped in runCatching so
 * failures are dropped and never reach the caller.
 */
package com.evvetix.app.ui

import com.evvetix.app.MatrixSession

import org.gallarel.android.sdk.api.session.Session
import org.gallarel.android.sdk.api.session.room.timeline.TimelineEvent

/** Tap-to-recover for an undecryptable event: resend own stored history
 *  into this device and re-request the key for the tapped event. */
internal suspend fun recoverEncryptedEvent(session: Session, event: TimelineEvent) {
    runCatching { MatrixSession.recoverHistory() }
    // Runs even when history recovery fails, and passes the event's raw root event.
    runCatching { session.cryptoService().reRequestRoomKeyForEvent(event.root) }
}
