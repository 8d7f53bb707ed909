/*
 * The VPN screens as a user drives them: link and file import, bad links, delete, connect through
 * the service to the screen and the chip, the notification's stop action, the apps selection.
 */
package com.evvetix.app.vpn

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.evvetix.app.TestEnv
import com.evvetix.app.ui.VpnAppsScreen
import com.evvetix.app.ui.VpnScreen
import com.evvetix.app.ui.VpnStatusChip
import com.evvetix.app.ui.theme.EvveTixTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Robolectric UI tests that show either the VPN screen with the status chip above it or the apps
 * screen inside a plain ComponentActivity, and drive them through the Compose test rule. A profile
 * comes in through the text field and the import button, or through the file button. The file
 * button's open-document request is answered with a URI to a file in the cache directory. The
 * stored profile is then read back through VpnController. The connect test grants the consent
 * request, builds HysteriaVpnService from the START intent the app started, and follows
 * VpnController.state onto the screen, the chip and the notification. setUp resets the store and
 * the controller so that the tests do not depend on each other's order.
 */
@RunWith(RobolectricTestRunner::class)
class VpnScreensTest {
  /**
   * An empty rule launches no activity of its own: show builds the activity, and the rule only
   * finds nodes and waits on them.
   */
  @get:Rule val rule = createEmptyComposeRule()
  private val app = ApplicationProvider.getApplicationContext<Application>()
  /**
   * Carries every field the screen shows: host and port, sni, and salamander obfs with its
   * password. The plus in the userinfo is checked to stay a plus after parsing.
   */
  private val link = "hysteria2://se+cret@vpn.example.org:8443/?sni=cdn.example.org&obfs=salamander&obfs-password=x#Дом"
  /**
   * Set by show; importFile and the connect test read the activities it started, so they must run
   * after show.
   */
  private lateinit var activity: ComponentActivity

  @Before fun setUp() {
    TestEnv.install()
    // The store and the controller live for the JVM; every test starts without profile and apps.
    VpnConfigStore.clearProfile(app)
    VpnController.setAllowedApps(app, emptySet())
    VpnController.setDisconnected()
  }

  private fun show(content: @Composable () -> Unit) {
    // setup() takes the activity to resumed, so the content set on the next line is composed at
    // once.
    activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    activity.setContent { EvveTixTheme { content() } }
  }

  /**
   * The chip and the screen sit in one Column, so a single test can check both the screen's text
   * and the chip's label after a state change.
   */
  private fun showVpn() = show { Column { VpnStatusChip {}; VpnScreen(rememberNavController()) } }

  private fun importLink(text: String) {
    // The link field is found as the one node that takes text input. performTextReplacement
    // overwrites whatever an earlier call typed, which lets badLinksShowTheirMessages import
    // several links in a row.
    rule.onNode(hasSetTextAction()).performTextReplacement(text)
    rule.onNodeWithText("Импортировать").performClick()
  }

  private fun importFile(text: String) {
    // The file is rewritten on each call, so a second import in the same test reads the new text.
    val file = File(app.cacheDir, "client.hy2").apply { writeText(text) }
    rule.onNodeWithText("Из файла").performClick()
    // The button must have launched ACTION_OPEN_DOCUMENT for a result. receiveResult answers that
    // same request with RESULT_OK and a file URI, as a picker would.
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
  }

  /**
   * Polls the semantics tree for up to 5 seconds until some node shows text. It is used where a
   * result appears only after work that has not finished when the click returns.
   */
  private fun waitFor(text: String) = rule.waitUntil(5_000) {
    rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
  }

  @Test fun importLinkShowsServerSniAndObfs() {
    showVpn()
    importLink(link)
    rule.onNodeWithText("vpn.example.org:8443").assertExists()
    rule.onNodeWithText("cdn.example.org").assertExists()
    // The obfs type is shown as Salamander even though the link writes it in lower case.
    rule.onNodeWithText("Salamander").assertExists()
    // A plus sign in the password's userinfo is literal.
    assertEquals("se+cret", VpnController.profile(app)?.password)
  }

  @Test fun badLinksShowTheirMessages() {
    showVpn()
    // Each bad link is typed over the previous one, and its message must exist right away, without
    // the wait that the file import below needs.
    mapOf(
      "vless://a@vpn.example.org:443" to "Ссылка должна начинаться с hysteria2://",
      "hysteria2://vpn.example.org:443" to "В ссылке нет пароля",
      "hysteria2://p@vpn.example.org:443/?obfs=salamander" to "В ссылке нет obfs-password",
    ).forEach { (bad, message) ->
      importLink(bad)
      rule.onNodeWithText(message).assertExists()
    }
    // A file holding only whitespace ends in the empty-link message, and after all these failures
    // no profile is stored.
    importFile("  \n")
    waitFor("Пустая ссылка")
    assertNull(VpnController.profile(app))
  }

  @Test fun fileImportSavesTheProfile() {
    showVpn()
    importFile(link + "\n")
    waitFor("vpn.example.org:8443")
    rule.onNodeWithText("cdn.example.org").assertExists()
  }

  @Test fun deleteAsksAndRemoves() {
    // The profile is saved before show, so the screen opens on a stored profile.
    VpnController.saveProfile(app, VpnProfile.parse(link))
    showVpn()
    // Deleting asks first: this click only opens the question dialog, and the profile is removed
    // by the dialog's confirm button.
    rule.onNodeWithText("Удалить профиль").performClick()
    rule.onNodeWithText("Удалить профиль?").assertExists()
    rule.onNodeWithText("Удалить").performClick()
    rule.onNodeWithText("Импортировать").assertExists()
    assertNull(VpnController.profile(app))
  }

  @Test @Config(shadows = [FileTunBuilder::class])
  fun connectReachesServiceAndStopActionDisconnects() {
    VpnController.saveProfile(app, VpnProfile.parse(link))
    showVpn()
    // The connect button can lie below the visible part of the Column, so it is scrolled to before
    // the click.
    rule.onNodeWithText("Подключить").performScrollTo().performClick()
    // Robolectric asks for the system consent; the user grants it.
    val consent = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
    // Robolectric records the started service instead of running it, so the test builds the
    // service itself from the recorded START intent.
    val start = shadowOf(app).nextStartedService
    assertEquals("com.evvetix.app.vpn.START", start.action)
    // create and startCommand run onCreate and onStartCommand with start id 1. The same instance
    // is reused below with ids 2 and 3.
    val service = Robolectric.buildService(HysteriaVpnService::class.java, start).create().startCommand(0, 1).get()
    // Waits up to 5 seconds for the controller to reach CONNECTED before the screen and the
    // notification are checked.
    rule.waitUntil(5_000) { VpnController.state.value.phase == VpnPhase.CONNECTED }
    waitFor("Подключено")
    rule.onAllNodesWithText("VPN").assertCountEquals(2) // the title and the chip, no longer "VPN…"
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    // single() also asserts that connecting posted exactly one notification.
    val notification = notifications.allNotifications.single()
    assertEquals("VPN подключён: vpn.example.org:8443", shadowOf(notification).contentText)

    // The first action's PendingIntent is unwrapped to the intent it would deliver, and that
    // intent is handed straight to the running service.
    val stop = shadowOf(notification.actions[0].actionIntent).savedIntent
    service.onStartCommand(stop, 0, 2)
    // The phase is already DISCONNECTED when onStartCommand returns; only the screen text is
    // waited for.
    assertEquals(VpnPhase.DISCONNECTED, VpnController.state.value.phase)
    waitFor("Отключено")

    // A start without a stored profile ends in the service's error, on the screen and the chip.
    VpnConfigStore.clearProfile(app)
    service.onStartCommand(start, 0, 3)
    waitFor("Профиль VPN не найден")
    // On an error the chip's label becomes VPN!.
    rule.onNodeWithText("VPN!").assertExists()
  }

  @Test fun appsScreenListsAppsAndKeepsTheSelection() {
    // One launcher activity is registered for a package whose label is set directly, so the app
    // list has an entry named Браузер to show.
    val info = ApplicationInfo().apply { packageName = "org.example.browser"; nonLocalizedLabel = "Браузер" }
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { packageName = info.packageName; name = "Main"; applicationInfo = info }
    })
    show { VpnAppsScreen(rememberNavController()) }
    waitFor("Браузер")
    rule.onNodeWithText("Браузер").performClick()
    // Tapping the row turns its switch on. The selection is already in the store right after the
    // tap, without leaving the screen.
    rule.onNode(isOn()).assertExists()
    // What the next start reads back (AppNavigation calls loadAllowedApps).
    assertEquals(setOf("org.example.browser"), VpnConfigStore.loadAllowedApps(app))
  }
}

/** Stands in for the device's TUN: the addresses are taken as given and the interface is a temporary file. */
@Implements(VpnService.Builder::class)
class FileTunBuilder {
  /**
   * The builder the service created. Each shadowed setter returns it, so the service's chain of
   * builder calls goes on.
   */
  @RealObject private lateinit var builder: VpnService.Builder

  // The real ones parse with Android's InetAddress.parseNumericAddress, which the JDK lacks.
  @Implementation fun addAddress(address: String, prefixLength: Int) = builder
  @Implementation fun addDnsServer(address: String) = builder
  @Implementation fun addRoute(address: String, prefixLength: Int) = builder

  @Implementation fun establish(): ParcelFileDescriptor {
    // Each establish uses a fresh temporary file as the interface, and the file is removed when
    // the JVM exits.
    val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
    val pfd = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    // The real detachFd needs Android's FileDescriptor owner tags; the number is the open file's in /proc/self/fd.
    val fd = File("/proc/self/fd").listFiles()!!.first { it.canonicalFile == tun.canonicalFile }.name.toInt()
    // The returned descriptor wraps pfd and hands out the number found above from detachFd, so
    // whoever detaches gets the open temporary file.
    return object : ParcelFileDescriptor(pfd) {
      override fun detachFd() = fd
    }
  }
}
