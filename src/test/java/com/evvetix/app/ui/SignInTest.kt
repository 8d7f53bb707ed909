/*
 * Start-up, sign-in, registration, log out, restart, key-backup restore dialog and start-up prompts,
 * driven through MainActivity against the homeserver stand-in.
 */
package com.evvetix.app.ui

import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.evvetix.app.App
import com.evvetix.app.KeyBackup
import com.evvetix.app.MatrixSession
import com.evvetix.app.R
import com.evvetix.app.SecureStore
import com.evvetix.app.TestEnv
import homeserver.RegistrationMode
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Unlike the other screen tests, this rule keeps Compose's default dispatcher.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server get() = TestEnv.server
    private val pw = "секрет-123"

    /**
     * TestEnv.install runs before each test, ahead of any user being added to the server.
     */
    @Before fun setUp() = TestEnv.install()

    // MatrixSession lives for the JVM: every test ends logged out, on an open-registration server.
    @After fun tearDown() {
        // Tests that switch the server to another registration mode rely on this reset rather than
        // restoring it themselves.
        server.registration = RegistrationMode.OPEN
        runBlocking { MatrixSession.logout() }
    }

    /**
     * Waits up to 20 seconds; matching is exact unless substring is asked for.
     */
    private fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The field is found by its label text as well as by accepting text input, and its content is
     * replaced.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /**
     * Scrolls first, as the button may lie below the visible part of the form.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Null unless MatrixSession is in the Active state.
     */
    private fun active() = (MatrixSession.state.value as? MatrixSession.State.Active)?.session

    private fun fill(register: Boolean, login: String, email: String? = null) {
        // The server-check button marks the sign-in form as shown.
        waitText("Проверить сервер")
        // Only registration needs the switch; the email field is filled only when an address is
        // given.
        if (register) rule.onNodeWithText("Регистрация").performClick()
        type("Сервер", server.baseUrl)
        type("Логин", login)
        type("Пароль", pw)
        email?.let { type("Email", it) }
        // The submit button's text follows the chosen mode.
        click(if (register) "Зарегистрироваться" else "Войти")
    }

    @Test fun startsOnSignInScreen() {
        waitText("Войти")
        rule.onNodeWithText("Проверить сервер").assertExists()
        // No session is active on a fresh start.
        assertNull(active())
    }

    @Test fun checkServerShowsFactsOrError() {
        waitText("Войти")
        type("Сервер", server.baseUrl)
        click("Проверить сервер")
        waitText("Регистрация: открыта")
        rule.onNodeWithText("Вход по паролю: есть").assertExists()
        // Nothing is expected to answer on port 1 of loopback, so this check ends in a connection
        // error.
        type("Сервер", "http://127.0.0.1:1")
        click("Проверить сервер")
        waitText("Не удалось подключиться к серверу", substring = true)
        // Checked through MatrixSession directly, so the disabled mode is read without the UI.
        server.registration = RegistrationMode.DISABLED
        val info = runBlocking { MatrixSession.checkServer(server.baseUrl) }
        assertEquals(com.evvetix.app.RegistrationSupport.Disabled, info.registration)
    }

    @Test fun loginReachesNavigation() {
        val id = server.addUser("lena", pw)
        fill(register = false, login = "lena")
        rule.waitUntil(20_000) { active() != null }
        assertEquals(id, active()!!.myUserId)
        // A successful login keeps the password in SecureStore under the user id.
        assertEquals(pw, SecureStore.password(rule.activity, id))
        waitText("Чаты")
    }

    @Test fun wrongPasswordShowsError() {
        server.addUser("vera", "другой")
        fill(register = false, login = "vera")
        waitText("неверный логин или пароль", substring = true)
        // The rejected login leaves no session.
        assertNull(active())
    }

    @Test fun registersWithOpenFlow() {
        server.registration = RegistrationMode.TERMS   // a dummy-like flow with terms the app accepts itself
        waitText("Войти")
        rule.onNodeWithText("Регистрация").performClick()
        // The display name is typed before fill, which then fills the remaining fields; it reaches
        // the server's profile later, hence the wait below.
        type("Отображаемое имя", "Гина")
        fill(register = true, login = "gina")
        rule.waitUntil(20_000) { active() != null }
        val s = active()!!
        assertEquals("@gina:localhost", s.myUserId)
        rule.waitUntil(10_000) { runBlocking { s.profileService().getDisplayName(s.myUserId) } == "Гина" }
    }

    @Test fun registersWithEmailLinkAndResend() {
        server.registration = RegistrationMode.EMAIL
        fill(register = true, login = "erin", email = "erin@example.org")
        waitText("Мы отправили письмо на erin@example.org", substring = true)
        // Counting links before the resend shows that the resend made the server send a new one.
        val sent = server.validationLinks.size
        click("Отправить ещё раз")
        rule.waitUntil(10_000) { server.validationLinks.size > sent }
        // Fetching the last link validates the address on the server, after which the app finishes
        // registration on its own.
        URL(server.validationLinks.last()).readText()
        rule.waitUntil(30_000) { active() != null }
        assertEquals("@erin:localhost", active()!!.myUserId)
    }

    @Test fun cancelsEmailRegistration() {
        server.registration = RegistrationMode.EMAIL
        fill(register = true, login = "fedor", email = "fedor@example.org")
        waitText("Отправить ещё раз")
        // Cancel returns to the registration form and signs no one in.
        click("Отмена")
        waitText("Зарегистрироваться")
        assertNull(active())
    }

    @Test fun logoutFromRoomsMenu() {
        val id = server.addUser("olga", pw)
        runBlocking { TestEnv.login("olga", pw) }
        // The later button of a start-up dialog is pressed first so the rooms menu can be reached.
        val later = rule.activity.getString(R.string.dialog_later)
        waitText(later)
        rule.onNodeWithText(later).performClick()
        rule.onNodeWithContentDescription("Меню").performClick()
        click("Log out")
        waitText("Войти")
        // Logging out removes the stored password for that user.
        assertNull(SecureStore.password(rule.activity, id))
    }

    @Test fun sessionRestoredAfterRestart() {
        val id = server.addUser("rita", pw)
        val first = runBlocking { TestEnv.login("rita", pw) }
        App.instance.onCreate()   // a new start: a new Matrix client reads the session from disk
        // The restored session must be a new object, not the one from the first login.
        rule.waitUntil(20_000) { active().let { it != null && it !== first } }
        assertEquals(id, active()!!.myUserId)
    }

    @Test fun restoreDialogWithServerBackupAndNoPassword() {
        val id = server.addUser("boris", pw)
        val s = runBlocking { TestEnv.login("boris", pw) }
        // A key backup must exist on the server before the restart, so the app has something to
        // restore.
        assertTrue(runBlocking { KeyBackup.ensure(s, pw) && KeyBackup.hasServerBackup(s) })
        // Clearing the stored password makes the restart ask for it in the restore dialog.
        SecureStore.clearUser(rule.activity, id)
        App.instance.onCreate()
        waitText(rule.activity.getString(R.string.history_restore_title))
        type(rule.activity.getString(R.string.history_restore_password_label), pw)
        rule.onNodeWithText(rule.activity.getString(R.string.history_restore)).performClick()
        // Restoring with the right password stores it again.
        rule.waitUntil(30_000) { MatrixSession.hasStoredPassword(id) }
    }

    @Test fun startupPromptsAfterLogin() {
        server.addUser("petr", pw)
        runBlocking { TestEnv.login("petr", pw) }
        waitText(rule.activity.getString(R.string.dialog_battery_title))
        // The notification permission request is expected after sign-in along with the battery
        // dialog.
        rule.waitUntil(10_000) { shadowOf(rule.activity).lastRequestedPermission != null }
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(rule.activity).lastRequestedPermission.requestedPermissions)
    }
}
