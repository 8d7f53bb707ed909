/*
 * Application subclass that sets up process-wide state at startup. It publishes itself as a static
 * instance and enables Timber logging in debug builds. It then builds the single Matrix client
 * exposed through matrix and registers the low-importance VPN notification channel. Last, it calls
 * MatrixSession.init(), after both instance and matrix have been assigned.
 */
package com.evvetix.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import okhttp3.ConnectionSpec
import org.gallarel.android.sdk.api.Matrix
import org.gallarel.android.sdk.api.MatrixConfiguration
import org.gallarel.android.sdk.api.SyncConfig
import org.gallarel.android.sdk.api.crypto.MXCryptoConfig
import org.gallarel.android.sdk.api.provider.CustomEventTypesProvider
import org.gallarel.android.sdk.api.provider.MatrixItemDisplayNameFallbackProvider
import org.gallarel.android.sdk.api.provider.RoomDisplayNameFallbackProvider
import org.gallarel.android.sdk.api.util.MatrixItem
import timber.log.Timber

class App : Application() {

    companion object {
        /**
         * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException;
         * the private setter leaves App as its only writer.
         */
        lateinit var instance: App
            private set
        const val CHANNEL_VPN = "vpn"
    }

    lateinit var matrix: Matrix
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Without a planted tree Timber drops its calls, so release builds log nothing through it.
        if (BuildConfig.DEBUG) Timber.plant(Timber.DebugTree())

        // Создаём клиент Matrix
        val cryptoConfig = MXCryptoConfig()
        matrix = Matrix(
            this,
            MatrixConfiguration(
                "EvveTix",
                cryptoConfig,
                "",
                "",
                emptyList(),
                "",
                null,
                ConnectionSpec.MODERN_TLS,
                false,
                object : MatrixItemDisplayNameFallbackProvider {
                    // Items without a display name fall back to their raw Matrix id.
                    override fun getDefaultName(matrixItem: MatrixItem) = matrixItem.id
                },
                object : RoomDisplayNameFallbackProvider {
                    override fun getNameFor1member(userId: String) = userId
                    // Fallback room names join member ids with Russian separators; for example,
                    // with "@a", "@b" and "@c" and a count of 5, getNameFor4membersAndMore gives
                    // "@a, @b, @c и ещё 5".
                    override fun getNameFor2members(userId1: String, userId2: String) = "$userId1 и $userId2"
                    override fun getNameFor3members(userId1: String, userId2: String, userId3: String) = "$userId1, $userId2 и $userId3"
                    override fun getNameFor4members(userId1: String, userId2: String, userId3: String, userId4: String) = "$userId1, $userId2, $userId3 и $userId4"
                    override fun getNameFor4membersAndMore(userId1: String, userId2: String, userId3: String, count: Int) = "$userId1, $userId2, $userId3 и ещё $count"
                    override fun getNameForEmptyRoom(isDirect: Boolean, activeMemberIds: List<String>) = "Пустая комната"
                    override fun excludedUserIds(roomId: String): List<String> = emptyList()
                    override fun getNameForRoomInvite() = "Приглашение"
                },
                false,
                emptyList(),
                SyncConfig(),
                emptyList(),
                null,
                object : CustomEventTypesProvider {
                    override val customPreviewableEventTypes: List<String> = emptyList()
                },
            )
        )

        // Канал уведомлений VPN
        val nm = getSystemService(NotificationManager::class.java)
        // This runs on every launch, and Android keeps an existing channel with the same id, so a
        // changed importance here does not reach devices where the channel already exists.
        val channel = NotificationChannel(CHANNEL_VPN, getString(R.string.vpn_channel_name), NotificationManager.IMPORTANCE_LOW)
        channel.description = getString(R.string.vpn_channel_desc)
        channel.setShowBadge(false)
        nm.createNotificationChannel(channel)

        // Инициализируем сессию сразу при старте
        MatrixSession.init()
    }
}
