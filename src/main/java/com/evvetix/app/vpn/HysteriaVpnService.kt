/*
 * Runs the VPN as a foreground service that is driven by START and STOP intents from the companion
 * start and stop. On START it shows a notification and spawns a worker thread. The worker reads
 * the profile, builds the TUN interface, hands its fd to the hysteria client, publishes the state
 * to VpnController and starts a stats poller that runs once a second. A generation counter goes up
 * on every start, restart and shutdown, so older worker and stats threads can see they are
 * outdated and drop their results. onRevoke and onDestroy both go through shutdown.
 */
package com.evvetix.app.vpn

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor

import androidx.core.app.NotificationCompat

import com.evvetix.app.App
import com.evvetix.app.R
import com.evvetix.app.ui.MainActivity

import hyclient.Client
import hyclient.Hyclient
import hyclient.Protector

/**
 * Foreground VpnService: поднимает TUN и передаёт его hysteria2-клиенту.
 *
 * Сокет клиента защищён через [Protector], поэтому его собственный трафик
 * идёт мимо туннеля.
 */
class HysteriaVpnService : VpnService() {

  /**
   * Handed to Hyclient.start; the callback simply forwards each fd to VpnService.protect.
   */
  private val protector = Protector { fd -> protect(fd) }

  @Volatile private var client: Client? = null
  /**
   * Each thread captures the value current at its start. Example: a worker starts with gen 3, then
   * STOP raises the counter to 4; when Hyclient.start returns, the worker sees 3 != 4 and stops
   * the client it just created.
   */
  @Volatile private var generation = 0
  /**
   * Non-null means a tunnel start is in progress or running. finishWithError and shutdown clear
   * it, and onStartCommand uses it to choose between a restart and a fresh start.
   */
  private var worker: Thread? = null
  private var statsThread: Thread? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_START -> {
        // A repeated START while a worker exists tears down the current client and reconnects with
        // the profile as it is now stored.
        if (worker != null) restartWorker() else startWorker()
        return START_STICKY
      }
      ACTION_STOP -> {
        shutdown(publish = true)
        return START_NOT_STICKY
      }
      else -> {
        // A null intent, as delivered when a sticky service is recreated by the system, tears
        // everything down without publishing a disconnected state.
        shutdown(publish = false)
        return START_NOT_STICKY
      }
    }
  }

  // ---- Жизненный цикл туннеля --------------------------------------------

  @Synchronized
  private fun startWorker() {
    startForegroundCompat(getString(R.string.vpn_notification_connecting))
    VpnController.setConnecting()
    val gen = ++generation

    val thread = Thread({ runTunnel(gen) }, "hysteria-client")
    thread.start()
    worker = thread
  }

  /**
   * Bumping the generation before stopping the client makes an older worker that is still inside
   * Hyclient.start discard its result.
   */
  @Synchronized
  private fun restartWorker() {
    ++generation
    client?.stop()
    client = null
    startWorker()
  }

  private fun runTunnel(gen: Int) {
    val profile = VpnController.profile(this) ?: run {
      finishWithError(gen, "Профиль VPN не найден")
      return
    }

    // The fd returned by buildTun is handed to the client as a raw int; it is closed here only when
    // the client fails to start and so never took it over.
    val fd: Int = try {
      buildTun()
    } catch (t: Throwable) {
      finishWithError(gen, t.message ?: "Не удалось создать VPN-интерфейс")
      return
    }

    val started = try {
      Hyclient.start(
        profile.host,
        profile.port,
        profile.password,
        profile.sni,
        profile.obfsPassword ?: "",
        fd,
        MTU,
        protector,
      )
    } catch (t: Throwable) {
      runCatching { ParcelFileDescriptor.adoptFd(fd).close() }
      finishWithError(gen, describe(t))
      return
    }

    // Under the service lock, so a shutdown comes wholly before the check or after the publish.
    synchronized(this) {
      // Между шагами могло прийти STOP/restart — не поднимаем устаревший клиент.
      if (gen != generation) {
        started.stop()
        return
      }
      client = started
      VpnController.setConnected()
      updateNotification(getString(R.string.vpn_notification_title, profile.server))
    }
    startStats(gen)
  }

  /** Строит TUN и возвращает его fd, отсоединённый от ParcelFileDescriptor. */
  private fun buildTun(): Int {
    val builder = Builder()
      .setSession(getString(R.string.app_name))
      .setMtu(MTU)
      .addAddress(TUN_ADDRESS, TUN_PREFIX)
      .addDnsServer(DNS_PRIMARY)
      .addDnsServer(DNS_SECONDARY)
      .addRoute("0.0.0.0", 0)
      .setMetered(false)
      .setBlocking(false)

    // Пустой список — весь трафик; иначе через VPN идут только выбранные приложения.
    VpnConfigStore.loadAllowedApps(this).forEach { pkg ->
      // Отсутствующий на устройстве пакет не роняет VPN.
      runCatching { builder.addAllowedApplication(pkg) }
    }

    // establish returns null when the app is not prepared as a VPN, for example after consent was
    // revoked.
    val pfd = builder.establish()
      ?: throw IllegalStateException("Android не выдал TUN-интерфейс")
    // detachFd moves ownership of the descriptor out of the ParcelFileDescriptor, so closing pfd
    // will not close the TUN.
    return pfd.detachFd()
  }

  private fun startStats(gen: Int) {
    // Replaces any earlier poller; the interrupt wakes it from sleep and makes it return.
    statsThread?.interrupt()
    val thread = Thread({
      // The loop ends when the generation changes, when an interrupt arrives, or when the client
      // has been cleared.
      while (gen == generation) {
        try {
          Thread.sleep(STATS_PERIOD_MS)
        } catch (_: InterruptedException) {
          return@Thread
        }
        val client = this.client ?: return@Thread
        VpnController.updateTraffic(client.rxBytes(), client.txBytes())
      }
    }, "vpn-stats")
    // As a daemon thread it does not keep the process alive on its own.
    thread.isDaemon = true
    thread.start()
    statsThread = thread
  }

  /** Штатное завершение при ошибке запуска/TUN — но не, если успел прийти STOP. */
  @Synchronized
  private fun finishWithError(gen: Int, message: String) {
    // A worker that has been superseded leaves the state, the notification and the service alone.
    if (gen != generation) return
    VpnController.setError(message)
    stopForeground(STOP_FOREGROUND_REMOVE)
    // Clearing worker makes the next START go through startWorker rather than restartWorker.
    worker = null
    stopSelf()
  }

  /**
   * The service lock serializes shutdowns with starts, restarts, start errors and the publish of a
   * started client.
   */
  @Synchronized
  private fun shutdown(publish: Boolean) {
    // Bumped first, so that worker and stats threads still in flight see the mismatch and stop.
    generation += 1
    statsThread?.interrupt()
    statsThread = null
    client?.stop()
    client = null
    worker = null
    // publish is false for onDestroy and for unknown intents, so those paths report no
    // disconnected state.
    if (publish) VpnController.setDisconnected()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onRevoke() {
    shutdown(publish = true)
    super.onRevoke()
  }

  override fun onDestroy() {
    shutdown(publish = false)
    super.onDestroy()
  }

  // ---- Уведомление ---------------------------------------------------------

  private fun startForegroundCompat(text: String) {
    val notification = buildNotification(text)
    // From Android 14 the call must name a foreground service type; this one uses special use.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(
        NOTIFICATION_ID,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
      )
    } else {
      @Suppress("DEPRECATION")
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  private fun updateNotification(text: String) {
    val manager = getSystemService(NotificationManager::class.java)
    manager.notify(NOTIFICATION_ID, buildNotification(text))
  }

  private fun buildNotification(text: String): Notification {
    // The stop action sends STOP back to this service; request codes 1 and 0 keep the two
    // PendingIntents apart.
    val stopIntent = PendingIntent.getService(
      this,
      1,
      Intent(this, HysteriaVpnService::class.java).setAction(ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val openIntent = PendingIntent.getActivity(
      this,
      0,
      Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    // Posted on the "vpn" channel. setOnlyAlertOnce keeps the update from connecting to connected
    // silent.
    return NotificationCompat.Builder(this, App.CHANNEL_VPN)
      .setSmallIcon(R.drawable.ic_stat_vpn)
      .setContentTitle(getString(R.string.app_name))
      .setContentText(text)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(openIntent)
      .addAction(0, getString(R.string.vpn_notification_stop), stopIntent)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .build()
  }

  /**
   * Keeps only the text after the last colon. Example: "dial udp: connection refused" becomes
   * "connection refused". A message without a colon is kept whole after trimming, and a null or
   * blank result falls back to the generic message.
   */
  private fun describe(t: Throwable): String {
    val raw = t.message?.substringAfterLast(':')?.trim().orEmpty()
    return raw.ifEmpty { "Не удалось подключиться к VPN-серверу" }
  }

  companion object {
    private const val NOTIFICATION_ID = 1
    private const val ACTION_START = "com.evvetix.app.vpn.START"
    private const val ACTION_STOP = "com.evvetix.app.vpn.STOP"

    /**
     * The same value sets the TUN MTU and is passed to the client.
     */
    private const val MTU = 1400
    private const val STATS_PERIOD_MS = 1_000L

    // TUN: /30, маршрут по умолчанию через туннель, DNS через Cloudflare.
    private const val TUN_ADDRESS = "100.100.100.101"
    private const val TUN_PREFIX = 30
    private const val DNS_PRIMARY = "1.1.1.1"
    private const val DNS_SECONDARY = "1.0.0.1"

    fun start(context: Context) {
      val intent = Intent(context, HysteriaVpnService::class.java).setAction(ACTION_START)
      // startForegroundService obliges the service to call startForeground soon; startWorker does
      // this before anything else.
      context.startForegroundService(intent)
    }

    fun stop(context: Context) {
      val intent = Intent(context, HysteriaVpnService::class.java).setAction(ACTION_STOP)
      // If startService throws, the service is stopped directly through stopService instead.
      val started = runCatching { context.startService(intent) }.isSuccess
      if (!started) context.stopService(Intent(context, HysteriaVpnService::class.java))
    }
  }
}
