/*
 * Tests of the homeserver stand-in's own rules that the app's screens can't reach directly: the
 * email stage of registration answering 401 until the printed link is opened, and the Telegram
 * bridge bot's replies to `!tg search` and `!tg pm`.
 */
package homeserver

import com.squareup.moshi.Moshi
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Each test gets its own Homeserver with server name test, because JUnit makes a new instance per
 * test method; the server is stopped after the test. call sends raw client-API requests with
 * HttpURLConnection and parses the answer into a map, error bodies included, so status codes can
 * be checked. The email test repeats one register request before and after opening the printed
 * link. The bot test logs in, opens a direct room that invites the bot, and reads each reply as
 * the room's newest event.
 */
@Suppress("UNCHECKED_CAST")
class HomeserverTest {
    private val hs = Homeserver("test").start()
    private val json = Moshi.Builder().build().adapter(Any::class.java)

    @After
    fun stop() = hs.stop()

    private fun call(method: String, path: String, body: String? = null, token: String? = null): Pair<Int, Map<String, Any?>> {
        val c = URL("${hs.baseUrl}/_matrix/client/v3/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // For codes from 400 up, the body is readable only from errorStream; inputStream would
        // throw.
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        return c.responseCode to json.fromJson(text) as Map<String, Any?>
    }

    @Test
    fun emailStageAnswers401UntilTheLinkIsOpened() {
        hs.registration = RegistrationMode.EMAIL
        val session = call("POST", "register", """{"username":"carol","password":"pw"}""").second["session"]
        val sid = call("POST", "register/email/requestToken", """{"client_secret":"cs","email":"c@example.org","send_attempt":1}""").second["sid"]
        val auth = """{"auth":{"type":"m.login.email.identity","session":"$session","threepid_creds":{"sid":"$sid","client_secret":"cs"}}}"""
        assertEquals(401, call("POST", "register", auth).first)
        assertEquals(200, (URL(hs.validationLinks.last()).openConnection() as HttpURLConnection).responseCode)
        val (code, done) = call("POST", "register", auth)
        assertEquals(200, code)
        assertEquals("@carol:test", done["user_id"])
    }

    @Test
    fun botAnswersSearchAndPm() {
        hs.addUser("ann", "pw")
        val login = """{"type":"m.login.password","identifier":{"type":"m.id.user","user":"ann"},"password":"pw"}"""
        val token = call("POST", "login", login).second["access_token"] as String
        val room = call("POST", "createRoom", """{"invite":["@telegrambot:test"],"is_direct":true}""", token).second["room_id"]
        fun ask(text: String): String {
            // The text's hash serves as the transaction id, so each distinct command gets its own.
            // The server stores the bot's reply before it answers the PUT, so the GET that follows
            // already sees it.
            call("PUT", "rooms/$room/send/m.room.message/${text.hashCode()}", """{"msgtype":"m.text","body":"$text"}""", token)
            val last = (call("GET", "rooms/$room/messages?dir=b&limit=1", token = token).second["chunk"] as List<Map<String, Any?>>)[0]
            assertEquals("@telegrambot:test", last["sender"])
            return (last["content"] as Map<String, Any?>)["body"] as String
        }
        assertEquals("* `100001` / Anna Volkova\n* `100007` / Anna Kuznetsova", ask("!tg search anna"))
        // The pm reply carries a matrix.to link. Its room id must then appear among ann's invites
        // in sync.
        val portal = Regex("matrix\\.to/#/(!\\S+)").find(ask("!tg pm 100002"))!!.groupValues[1]
        val invites = (call("GET", "sync", token = token).second["rooms"] as Map<String, Any?>)["invite"] as Map<String, Any?>
        assertTrue(portal in invites)
        assertTrue("not found" in ask("!tg pm 42"))
    }
}
