/* Stand-in for the SDK's task interface that creates a key backup version. */
package org.gallarel.android.sdk.internal.crypto.keysbackup.tasks

import org.gallarel.android.sdk.api.session.crypto.keysbackup.KeysVersion
import org.gallarel.android.sdk.internal.crypto.keysbackup.model.rest.CreateKeysBackupVersionBody

internal interface CreateKeysBackupVersionTask {
    suspend fun execute(params: CreateKeysBackupVersionBody): KeysVersion
}
