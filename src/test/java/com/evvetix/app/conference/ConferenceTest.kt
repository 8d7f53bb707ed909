/*
 * The conference as a user opens it against the homeserver stand-in: sign-in to the call (stored
 * session, stored password, password dialog), the room page in the web view, reconnect, recording
 * through the consent result and the service, open in browser, and the second screen (stored
 * credentials or a new guest).
 */
package com.evvetix.app.conference

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.evvetix.app.CallRecorder
import com.evvetix.app.CallRecordingService
import com.evvetix.app.MatrixSession
import com.evvetix.app.SecureStore
import com.evvetix.app.TestEnv
import com.evvetix.app.firstOf
import com.evvetix.app.ui.ConferenceScreen
import com.evvetix.app.ui.ElementCallAuth
import com.evvetix.app.ui.ElementCallClient
import com.evvetix.app.ui.ElementCallDefaults
import com.evvetix.app.ui.ElementCallScreen
import com.evvetix.app.ui.ElementCallSession
import com.evvetix.app.ui.theme.EvveTixTheme
import java.net.ServerSocket
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.gallarel.android.sdk.api.session.Session
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ConferenceTest {
    // Effects resume on the test thread: by default a sign-in finishing on an IO thread writes the
    // screen's state from there, and the top bar can miss that write.
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val pw = "пароль-42"
    private val roomId = "!room:localhost"
    private val roomPage = "${ElementCallDefaults.ELEMENT_CALL_URL}/room/#/?roomId=!room%3Alocalhost"
    private lateinit var activity: ComponentActivity
    private lateinit var session: Session

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val local = "conf" + UUID.randomUUID().toString().take(8)
        TestEnv.server.addUser(local, pw)
        session = runBlocking { TestEnv.login(local, pw) }
    }

    @After fun tearDown() {
        CallRecorder.stop(delete = true)
        runBlocking { MatrixSession.logout() }
    }

    private fun show(content: @Composable () -> Unit) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { EvveTixTheme { content() } }
    }

    private fun showConference() = show { ConferenceScreen(session, roomId, rememberNavController()) }

    private fun webView() = activity.window.decorView.firstOf(WebView::class.java)

    // The spinner's endless animation keeps the clock from idling, so frames are advanced by hand
    // (the web view is attached on a later frame); sign-in runs on IO threads meanwhile.
    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(600) {
            if (done()) return
            rule.mainClock.advanceTimeBy(100)
            rule.waitForIdle()
            Thread.sleep(50)
        }
        fail("Не дождались: $what")
    }

    private fun waitPage(url: String, notIn: WebView? = null) =
        waitFor(url) { webView()?.takeIf { it !== notIn }?.let { shadowOf(it).lastLoadedUrl } == url }

    private fun waitText(text: String) = waitFor(text) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun stored() = ElementCallSession.fromStored(SecureStore.elementCallSession(app, session.myUserId))

    @Test fun storedPasswordSignsInAndLoadsRoomPage() {
        showConference()
        waitPage(roomPage)
        rule.onNodeWithText("Конференция").assertExists()
        assertEquals(session.myUserId, stored()?.userId)
    }

    @Test fun storedSessionIsKeptAndDeadOneIsReplaced() {
        showConference()
        waitPage(roomPage)
        val first = stored()!!
        // Without a password the stored session alone must do (whoami accepts it).
        SecureStore.clearUser(app, session.myUserId)
        SecureStore.saveElementCallSession(app, session.myUserId, first.asStored())
        showConference()
        waitPage(roomPage)
        assertEquals(first, stored())
        // A server out of reach proves nothing against the token: the session stays.
        val closed = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        val offline = runBlocking { ElementCallAuth.obtain(app, closed, session.myUserId) }
        assertTrue(offline is ElementCallAuth.Result.Failure)
        assertEquals(first, stored())
        // A dead token is dropped and the password signs in again.
        SecureStore.savePassword(app, session.myUserId, pw)
        SecureStore.saveElementCallSession(app, session.myUserId, first.copy(accessToken = "dead").asStored())
        showConference()
        waitPage(roomPage)
        assertNotEquals("dead", stored()?.accessToken)
    }

    @Test fun noPasswordAsksForItAndShowsWrongPassword() {
        SecureStore.clearUser(app, session.myUserId)
        showConference()
        waitText("Вход в аккаунт")
        rule.onNode(hasSetTextAction()).performTextReplacement("не тот")
        rule.onNodeWithText("Войти").performClick()
        waitText("Сервер отклонил пароль аккаунта")
        rule.onNode(hasSetTextAction()).performTextReplacement(pw)
        rule.onNodeWithText("Войти").performClick()
        waitPage(roomPage)
        assertEquals(pw, SecureStore.password(app, session.myUserId))
    }

    @Test fun reconnectSignsInAgainInANewPage() {
        showConference()
        waitPage(roomPage)
        val before = webView()
        // The button hides itself at once, so its action is invoked instead of a two-event touch.
        waitFor("Переподключиться") { rule.onAllNodesWithContentDescription("Переподключиться").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Переподключиться").performSemanticsAction(SemanticsActions.OnClick)
        waitPage(roomPage, notIn = before)
    }

    @Test fun recordingGoesThroughConsentAndServiceAndShowsSavedFile() {
        showConference()
        waitPage(roomPage)
        rule.onNodeWithContentDescription("Записать конференцию").performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        val started = shadowOf(app).nextStartedService
        assertEquals(CallRecordingService::class.java.name, started.component?.className)
        // Robolectric gives the service no projection, so it stops itself; the recorder is started here.
        Robolectric.buildService(CallRecordingService::class.java, started).create().startCommand(0, 1)
        CallRecorder.start(app, "conference")
        waitFor("Остановить запись") { rule.onAllNodesWithContentDescription("Остановить запись").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Остановить запись").performClick()
        waitText("Запись сохранена")
        assertEquals(CallRecordingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test fun withoutMicrophoneOffersTheBrowser() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        showConference()
        waitText("Открыть в браузере")
        rule.onNodeWithText("Открыть в браузере").performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to roomPage, view.action to view.dataString)
    }

    @Test fun secondScreenUsesStoredCredentialsOrANewGuest() {
        show { ElementCallScreen(onClose = {}) }
        waitPage(ElementCallClient.PUBLIC_ROOM_URL)
        assertEquals(session.myUserId, stored()?.userId)
        SecureStore.clearUser(app, session.myUserId)
        show { ElementCallScreen(onClose = {}) }
        waitPage(ElementCallClient.PUBLIC_ROOM_URL)
        assertEquals(null, stored())
    }
}
