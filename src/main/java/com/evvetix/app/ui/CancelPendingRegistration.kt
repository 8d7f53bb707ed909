/*
 * Passes cancellation of a pending registration on to MatrixSession.
 */
package com.evvetix.app.ui

import com.evvetix.app.MatrixSession

internal suspend fun cancelPendingRegistration() {
    MatrixSession.cancelPendingRegistration()
}
