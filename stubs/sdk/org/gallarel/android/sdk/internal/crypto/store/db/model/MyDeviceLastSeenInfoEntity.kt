/* Stand-in for the SDK's Realm entity of this device's last-seen info (deviceId is its key), which the first-commit Realm proxy maps; Realm itself never runs here. */
package org.gallarel.android.sdk.internal.crypto.store.db.model

import io.realm.RealmObject

internal open class MyDeviceLastSeenInfoEntity(
    var deviceId: String? = null,
    var displayName: String? = null,
    var lastSeenTs: Long? = null,
    var lastSeenIp: String? = null,
    var lastSeenUserAgent: String? = null,
) : RealmObject()
