/*
 * Stand-in for the SDK's Session and its small services: one signed-in account on one homeserver,
 * its background sync loop (long-poll /sync feeding rooms, timelines, m.direct and call events, the
 * first sync measured with the configured metric plugins), sign-out, profile, user directory,
 * media download and the secret storage of the backup recovery key.
 */
package org.gallarel.android.sdk.api.session

import android.content.Context
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.gallarel.android.sdk.api.MatrixConfiguration
import org.gallarel.android.sdk.api.auth.AuthenticationService
import org.gallarel.android.sdk.api.auth.data.Credentials
import org.gallarel.android.sdk.api.auth.data.SessionParams
import org.gallarel.android.sdk.api.extensions.measureMetric
import org.gallarel.android.sdk.api.extensions.measureSpan
import org.gallarel.android.sdk.api.extensions.measureSpannableMetric
import org.gallarel.android.sdk.api.metrics.SpannableMetricPlugin
import org.gallarel.android.sdk.api.session.call.CallSignalingService
import org.gallarel.android.sdk.api.session.crypto.CryptoService
import org.gallarel.android.sdk.api.session.room.RoomService
import org.gallarel.android.sdk.api.session.room.model.message.MessageWithAttachmentContent
import org.gallarel.android.sdk.api.session.user.model.User
import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver
import org.gallarel.android.sdk.internal.network.MatrixHttp
import timber.log.Timber

/**
 * Session is a class with an internal constructor in this stub, while the SDK's Session is an
 * interface.
 */
class Session internal constructor(
    internal val context: Context,
    internal val config: MatrixConfiguration,
    credentials: Credentials,
    private val auth: AuthenticationService,
) {
    val sessionParams = SessionParams(credentials.homeServerUrl ?: throw IllegalStateException("No homeserver for ${credentials.userId}"))
    val myUserId: String = credentials.userId
    internal val http = MatrixHttp(sessionParams.homeServerUrlBase, credentials.accessToken, GlobalErrorReceiver { Timber.w("Token rejected: ${it.message}") })
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Call invites sent before this moment are history, not ringing calls. */
    internal val startedAt = System.currentTimeMillis()
    internal val prefs = context.getSharedPreferences("matrix_sdk_${(myUserId + credentials.deviceId).hashCode()}", Context.MODE_PRIVATE)

    private val syncService = SyncService(this)
    private val roomService = RoomService(this)
    private val cryptoService = CryptoService(this)
    private val callSignalingService = CallSignalingService(this)
    private var opened = false

    val isOpenable get() = !opened

    /**
     * In this stub open() only sets the flag behind isOpenable, while the SDK's open() also starts
     * the session's components.
     */
    fun open() {
        opened = true
    }

    fun close() {
        syncService.stopSync()
        opened = false
    }

    fun syncService() = syncService
    fun signOutService() = SignOutService(this)
    fun profileService() = ProfileService(this)
    fun userService() = UserService(this)
    fun roomService() = roomService
    fun fileService() = FileService(this)
    fun cryptoService() = cryptoService
    fun sharedSecretStorageService() = SharedSecretStorageService(this)
    fun callSignalingService() = callSignalingService

    internal fun forget() {
        auth.forget(this)
        prefs.edit().clear().apply()
    }
}

/** A path segment of the client-server API, escaped ("#alias:server" and the like). */
internal fun String.enc(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

class SyncService internal constructor(private val session: Session) {
    private var job: Job? = null
    // The sync token lives only in memory here, so a new SyncService, as after a restart, always
    // begins with a full initial sync, while the SDK keeps its token in its store.
    private var since: String? = null

    /** Starts the background loop of long-poll /sync calls, unless it runs already. */
    @Synchronized
    fun startSync(fromForeground: Boolean) {
        if (job?.isActive == true) return
        job = session.scope.launch {
            while (isActive) {
                try {
                    if (since == null) measureFirstSync { syncOnce(0) } else syncOnce(session.config.syncConfig.longPollTimeout)
                } catch (c: CancellationException) {
                    throw c
                } catch (t: Throwable) {
                    Timber.w(t, "sync failed")
                    delay(3_000)
                }
            }
        }
    }

    @Synchronized
    fun stopSync() {
        job?.cancel()
        job = null
    }

    private inline fun measureFirstSync(crossinline block: () -> Unit) {
        val plugins = session.config.metricPlugins
        val spannable = plugins.filterIsInstance<SpannableMetricPlugin>()
        (plugins - spannable.toSet()).measureMetric {
            spannable.measureSpannableMetric { measureSpan("sync", "initial sync") { block() } }
        }
    }

    private fun syncOnce(timeout: Long) {
        val reply = session.http.call("GET", "client/v3/sync?timeout=$timeout" + (since?.let { "&since=${it.enc()}" } ?: ""))
        session.roomService().handleSync(reply)
        since = reply["next_batch"] as? String
    }
}

class SignOutService internal constructor(private val session: Session) {
    /** Ends the session on the server (POST /logout) and forgets it locally. */
    suspend fun signOut(signOutFromHomeserver: Boolean, ignoreServerRequestError: Boolean) {
        session.syncService().stopSync()
        if (signOutFromHomeserver) runCatching { session.http.send("POST", "client/v3/logout") }
            .onFailure { if (!ignoreServerRequestError) throw it }
        session.forget()
        session.scope.cancel()
    }
}

class ProfileService internal constructor(private val session: Session) {
    suspend fun setDisplayName(userId: String, newDisplayName: String) {
        session.http.send("PUT", "client/v3/profile/${userId.enc()}/displayname", mapOf("displayname" to newDisplayName))
    }

    suspend fun getDisplayName(userId: String): String? =
        session.http.send("GET", "client/v3/profile/${userId.enc()}/displayname")["displayname"] as? String
}

class UserService internal constructor(private val session: Session) {
    suspend fun searchUsersDirectory(search: String, limit: Int, excludedUserIds: Set<String>): List<User> {
        val reply = session.http.send("POST", "client/v3/user_directory/search", mapOf("search_term" to search, "limit" to limit))
        return (reply["results"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
            .map { User(it["user_id"] as String, it["display_name"] as? String) }
            .filter { it.userId !in excludedUserIds }
    }
}

class FileService internal constructor(private val session: Session) {
    /** Downloads an mxc:// attachment through /media/v3/download into the app's cache dir, once. */
    suspend fun downloadFile(messageContent: MessageWithAttachmentContent): File = withContext(Dispatchers.IO) {
        val mxc = messageContent.url ?: throw IllegalArgumentException("No url in ${messageContent.msgType}")
        val (server, mediaId) = mxc.removePrefix("mxc://").split("/", limit = 2).takeIf { it.size == 2 }
            ?: throw IllegalArgumentException("Bad media url $mxc")
        val file = File(session.context.cacheDir, "sdk_media/${mediaId.enc()}_${messageContent.body.replace(Regex("[^\\w.-]"), "_")}")
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            val request = session.http.request("media/v3/download/${server.enc()}/${mediaId.enc()}").build()
            session.http.execute(request) { r -> file.outputStream().use { out -> r.body!!.byteStream().copyTo(out) } }
        }
        file
    }
}

class SharedSecretStorageService internal constructor(private val session: Session) {
    /** Keeps the key backup's recovery key of this account on this device. */
    suspend fun setRecoveryKey(recoveryKey: String) {
        session.cryptoService().keysBackupService().useRecoveryKey(recoveryKey)
    }
}
