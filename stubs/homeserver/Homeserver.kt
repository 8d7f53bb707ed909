/*
 * Stand-in for a Matrix homeserver: a small in-memory server on the JDK's HttpServer, bound to
 * 127.0.0.1, with only the client-server API endpoints that the app and the SDK stand-in call
 * (versions, login, user-interactive registration with dummy/terms/email stages, guests, rooms,
 * sync with long-poll, profiles, user directory, media, key backup, TURN). It also plays the
 * Telegram bridge bot @telegrambot:<server>, which answers `!tg search NAME` and `!tg pm ID` from
 * the people list in people.tsv. Email can't be sent here: validation links are printed instead.
 */
package homeserver

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Every request is handled under one lock. handle matches the raw path against the routes in the
 * order they were registered, checks the bearer token where the route needs one, runs the handler,
 * and writes a map as JSON or a Raw body as it is. A MatrixError is sent with its status and
 * errcode, and a cast or null failure inside a handler becomes 400 M_BAD_JSON. Each event and each
 * account data change takes the next pos and wakes waiting syncs, whose since tokens are that
 * position prefixed with s. All state lives in memory.
 */
enum class RegistrationMode { OPEN, TERMS, EMAIL, DISABLED }

private typealias Json = Map<String, Any?>

/** An error answer: `errcode` null leaves only [extra] in the body (the first 401 of registration). */
private class MatrixError(val status: Int, val errcode: String?, message: String, val extra: Json = emptyMap()) :
    Exception(message)

/** A non-JSON answer body (media, the validation page). */
private class Raw(val bytes: ByteArray, val type: String)

private class User(val id: String, val password: String, var displayName: String?, val guest: Boolean) {
    val accountData = LinkedHashMap<String, Pair<Long, Json>>()   // type -> stream position, content
    val backups = mutableListOf<Backup>()
}

private class Backup(val version: String, val algorithm: Any?, val authData: Any?) {
    val keys = LinkedHashMap<String, MutableMap<String, Any?>>()   // room id -> session id -> key data
    val count get() = keys.values.sumOf { it.size }
}

private class Device(val user: User, val deviceId: String, val token: String)

private class Ev(val pos: Long, val json: Json, val txn: String?) {
    val type get() = json["type"] as String
    val stateKey get() = json["state_key"] as String?
    val sender get() = json["sender"] as String
    @Suppress("UNCHECKED_CAST")
    val content get() = json["content"] as Json

    /** The sender sees its own transaction id, as clients match their local echo by it. */
    fun render(userId: String): Json =
        if (txn != null && sender == userId) json + ("unsigned" to mapOf("transaction_id" to txn)) else json
}

private class Room(val id: String) {
    val events = mutableListOf<Ev>()
    val state = LinkedHashMap<String, Ev>()   // "type\u0000stateKey" -> current state event
    fun state(type: String, key: String = "") = state["$type\u0000$key"]
    fun member(userId: String) = state("m.room.member", userId)
    fun membership(userId: String) = member(userId)?.content?.get("membership") as? String
}

/** A registration in progress (user-interactive auth session). */
private class Uia(val id: String) {
    val completed = mutableListOf<String>()
    var username: String? = null
    var password: String? = null
}

private class ThreePid(val sid: String, val secret: String, val email: String, val token: String) {
    var attempt: Any? = null
    var validated = false
}

private class Req(val ex: HttpExchange, val args: List<String>, val query: Map<String, String>, val bytes: ByteArray) {
    lateinit var device: Device
    val user get() = device.user

    @Suppress("UNCHECKED_CAST")
    val body: Json by lazy {
        if (bytes.isEmpty()) emptyMap() else try {
            normalize(jsonAdapter.fromJson(String(bytes))) as? Json
        } catch (e: IOException) {
            null
        } ?: throw MatrixError(400, "M_NOT_JSON", "Content not JSON")
    }
}

private class Route(val method: String, val re: Regex, val auth: Boolean, val fn: (Req) -> Any)

private val jsonAdapter = Moshi.Builder().build().adapter(Any::class.java)
private val rnd = SecureRandom()
private const val CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
private const val EMAIL = "m.login.email.identity"
private val ok = emptyMap<String, Any>()

private fun random(n: Int) = (1..n).map { CHARS[rnd.nextInt(CHARS.length)] }.joinToString("")
private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
private fun token(s: String) = s.removePrefix("s").toLongOrNull() ?: throw MatrixError(400, "M_INVALID_PARAM", "Bad token")
private fun bad(what: String): Nothing = throw MatrixError(400, "M_BAD_JSON", "Missing or bad $what")
private fun notFound(what: String): Nothing = throw MatrixError(404, "M_NOT_FOUND", what)
private fun forbidden(what: String): Nothing = throw MatrixError(403, "M_FORBIDDEN", what)

/** Moshi reads every number as Double: whole ones become Long so they are written back unchanged. */
private fun normalize(v: Any?): Any? = when (v) {
    is Double -> if (v % 1.0 == 0.0 && Math.abs(v) < 9e15) v.toLong() else v
    is Map<*, *> -> v.entries.associate { it.key as String to normalize(it.value) }
    is List<*> -> v.map(::normalize)
    else -> v
}

class Homeserver(val serverName: String = "localhost", var registration: RegistrationMode = RegistrationMode.OPEN) {
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val routes = mutableListOf<Route>()
    private val users = LinkedHashMap<String, User>()
    private val devices = HashMap<String, Device>()   // access token -> device
    private val rooms = LinkedHashMap<String, Room>()
    private val txns = HashMap<String, String>()   // token + room + txn id -> event id
    private val uias = HashMap<String, Uia>()
    private val threePids = HashMap<String, ThreePid>()
    private val media = HashMap<String, Raw>()
    private val portals = HashMap<String, String>()   // user + person id -> portal room id
    private val links = mutableListOf<String>()
    private var pos = 0L   // stream position: one per event or account data change
    private val botId = "@telegrambot:$serverName"
    private val people = Homeserver::class.java.getResourceAsStream("people.tsv")!!.bufferedReader().readLines()
        .filter { '\t' in it }.map { it.substringBefore('\t').trim() to it.substringAfter('\t').trim() }

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    /** Links printed for email validation, newest last. */
    val validationLinks: List<String> get() = lock.withLock { links.toList() }

    init {
        addUser("telegrambot", random(24), "Telegram bridge")
        routes()
    }

    fun start(port: Int = 0): Homeserver {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        executor = Executors.newCachedThreadPool().also { s.executor = it }
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
    }

    fun addUser(localpart: String, password: String, displayName: String? = null): String =
        lock.withLock { newUser(localpart, password, displayName ?: localpart).id }

    private fun newUser(localpart: String, password: String, displayName: String?, guest: Boolean = false): User {
        val id = "@$localpart:$serverName"
        if (id in users) throw MatrixError(400, "M_USER_IN_USE", "User ID already taken")
        return User(id, password, displayName, guest).also { users[id] = it }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val bytes = ex.requestBody.readBytes()
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            var wrongMethod = false
            for (r in routes) {
                val m = r.re.matchEntire(ex.requestURI.rawPath) ?: continue
                if (r.method != ex.requestMethod) {
                    wrongMethod = true
                    continue
                }
                val req = Req(ex, m.groupValues.drop(1).map(::decode), query, bytes)
                val out = lock.withLock {
                    if (r.auth) req.device = auth(ex)
                    r.fn(req)
                }
                if (out is Raw) respond(ex, 200, out.bytes, out.type) else respond(ex, 200, jsonAdapter.toJson(out).toByteArray())
                return
            }
            throw MatrixError(if (wrongMethod) 405 else 404, "M_UNRECOGNIZED", "Unrecognized request")
        } catch (e: Exception) {
            val err = when (e) {
                is MatrixError -> e
                is ClassCastException, is NullPointerException -> MatrixError(400, "M_BAD_JSON", "Bad JSON")
                else -> MatrixError(500, "M_UNKNOWN", e.toString())
            }
            val body = if (err.errcode == null) err.extra else mapOf("errcode" to err.errcode, "error" to err.message) + err.extra
            respond(ex, err.status, jsonAdapter.toJson(body).toByteArray())
        } finally {
            ex.close()
        }
    }

    private fun respond(ex: HttpExchange, code: Int, bytes: ByteArray, type: String = "application/json") = runCatching {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun auth(ex: HttpExchange): Device {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            ?: throw MatrixError(401, "M_MISSING_TOKEN", "Missing access token")
        return devices[token] ?: throw MatrixError(401, "M_UNKNOWN_TOKEN", "Unknown access token", mapOf("soft_logout" to false))
    }

    /** Registers a route; a path not starting with '/' is under the client API (v3); `{}` is one path segment. */
    private fun on(method: String, path: String, auth: Boolean = true, fn: (Req) -> Any) {
        val re = if (path.startsWith("/")) path else "/_matrix/client/v3/$path"
        routes += Route(method, Regex(re.replace("{}", "([^/]+)")), auth, fn)
    }

    private fun routes() {
        on("GET", "/_matrix/client/versions", false) {
            mapOf("versions" to listOf("v1.1", "v1.2", "v1.3", "v1.4", "v1.5", "v1.6", "v1.7", "v1.8", "v1.9", "v1.10", "v1.11"),
                "server_version" to "evvetix-homeserver-standin 1.0")
        }
        on("GET", "login", false) { mapOf("flows" to listOf(mapOf("type" to "m.login.password"))) }
        on("POST", "login", false) { r ->
            if (r.body["type"] != "m.login.password") throw MatrixError(400, "M_UNKNOWN", "Unknown login type")
            @Suppress("UNCHECKED_CAST") val identifier = r.body["identifier"] as Json?
            if (identifier != null && identifier["type"] != "m.id.user") throw MatrixError(400, "M_UNKNOWN", "Unknown identifier type")
            val name = identifier?.get("user") as String? ?: bad("user")
            val user = users[if (name.startsWith("@")) name else "@${name.lowercase()}:$serverName"]
            if (user == null || user.guest || user.password != r.body["password"]) forbidden("Invalid username or password")
            login(user)
        }
        on("GET", "account/whoami") { r -> mapOf("user_id" to r.user.id, "device_id" to r.device.deviceId, "is_guest" to r.user.guest) }
        on("POST", "logout") { r -> devices.remove(r.device.token); ok }
        on("POST", "register", false) { r -> register(r) }
        on("POST", "register/email/requestToken", false) { r ->
            if (registration == RegistrationMode.DISABLED) forbidden("Registration has been disabled")
            val secret = r.body["client_secret"] as String? ?: bad("client_secret")
            val email = r.body["email"] as String? ?: bad("email")
            val tp = threePids.values.firstOrNull { it.secret == secret && it.email == email }
                ?: ThreePid(random(16), secret, email, random(24)).also { threePids[it.sid] = it }
            val submitUrl = "$baseUrl/_matrix/client/v3/register/email/submitToken"
            if (tp.attempt != r.body["send_attempt"]) {   // a new attempt "sends the mail" again
                tp.attempt = r.body["send_attempt"]
                val link = "$submitUrl?sid=${tp.sid}&client_secret=${URLEncoder.encode(secret, "UTF-8")}&token=${tp.token}"
                links += link
                println("Email validation link for $email: $link")
            }
            mapOf("sid" to tp.sid)
        }
        // Opening the printed link validates the address.
        on("GET", "register/email/submitToken", false) { r ->
            val p = r.query
            val tp = p["sid"]?.let { threePids[it] }?.takeIf { it.secret == p["client_secret"] && it.token == p["token"] }
                ?: throw MatrixError(400, "M_UNKNOWN", "Invalid validation link or token")
            tp.validated = true
            Raw("Email address ${tp.email} validated: return to the app.\n".toByteArray(), "text/plain; charset=utf-8")
        }

        on("POST", "createRoom") { r -> mapOf("room_id" to createRoom(r.user.id, r.body).id) }
        on("POST", "join/{}") { r ->
            val room = room(r.args[0])
            when (room.membership(r.user.id)) {
                "join" -> {}
                "invite" -> setMember(room, r.user.id, "join")
                else -> if (room.state("m.room.join_rules")?.content?.get("join_rule") == "public") setMember(room, r.user.id, "join")
                    else forbidden("You are not invited to this room")
            }
            mapOf("room_id" to room.id)
        }
        on("POST", "rooms/{}/invite") { r -> invite(joined(r, r.args[0]), r.user.id, r.body["user_id"] as String? ?: bad("user_id")); ok }
        on("POST", "rooms/{}/leave") { r ->
            val room = room(r.args[0])
            when (room.membership(r.user.id)) {
                "join", "invite" -> setMember(room, r.user.id, "leave")
                null -> forbidden("You are not a member of this room")
            }
            ok
        }
        on("PUT", "rooms/{}/send/{}/{}") { r ->
            val key = "${r.device.token}\u0000${r.args[0]}\u0000${r.args[2]}"
            txns[key]?.let { return@on mapOf("event_id" to it) }   // a retried transaction
            val room = joined(r, r.args[0])
            val ev = send(room, r.user.id, r.args[1], r.body, txn = r.args[2])
            txns[key] = ev.json["event_id"] as String
            if (ev.type == "m.room.message" && r.user.id != botId && room.membership(botId) == "join") {
                bot(room, r.user.id, r.body["body"] as? String ?: "")
            }
            mapOf("event_id" to ev.json["event_id"])
        }
        // The latest events, newest first (dir=b from the end of the room).
        on("GET", "rooms/{}/messages") { r ->
            val room = joined(r, r.args[0])
            val limit = r.query["limit"]?.toIntOrNull() ?: 10
            // Here from, to and dir are ignored: every call gives the last limit events, newest
            // first, and no end token. The spec's /messages pages on from the given token in the
            // direction that dir names.
            val chunk = room.events.takeLast(limit).reversed()
            mapOf("chunk" to chunk.map { it.render(r.user.id) }, "start" to "s$pos")
        }
        on("PUT", "user/{}/account_data/{}") { r ->
            own(r).accountData[r.args[1]] = ++pos to r.body
            changed.signalAll()
            ok
        }
        on("GET", "sync") { r ->
            val since = r.query["since"]?.let(::token) ?: 0L
            // Here filter, full_state and set_presence are ignored, and the answer has no
            // to_device, presence or device_lists sections, all of which the spec's /sync defines.
            val deadline = System.currentTimeMillis() + (r.query["timeout"]?.toLongOrNull() ?: 0L)
            while (true) {
                val (empty, out) = sync(r.user, since)
                val left = deadline - System.currentTimeMillis()
                if (!empty || since == 0L || left <= 0) return@on out
                changed.await(left, TimeUnit.MILLISECONDS)
            }
        }

        on("GET", "profile/{}/displayname", false) { r ->
            mapOf("displayname" to (users[r.args[0]] ?: notFound("Profile not found")).displayName)
        }
        on("PUT", "profile/{}/displayname") { r ->
            own(r).displayName = r.body["displayname"] as String?
            rooms.values.filter { it.membership(r.user.id) == "join" }.forEach { setMember(it, r.user.id, "join") }
            ok
        }
        on("POST", "user_directory/search") { r ->
            val term = (r.body["search_term"] as String? ?: bad("search_term")).lowercase()
            val limit = (r.body["limit"] as Number?)?.toInt() ?: 10
            val found = users.values.filter { !it.guest && (term in it.id.lowercase() || term in it.displayName.orEmpty().lowercase()) }
            mapOf("results" to found.take(limit).map { mapOf("user_id" to it.id, "display_name" to it.displayName) },
                "limited" to (found.size > limit))
        }

        on("POST", "/_matrix/media/v3/upload") { r ->
            val id = random(24)
            media[id] = Raw(r.bytes, r.ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream")
            mapOf("content_uri" to "mxc://$serverName/$id")
        }
        on("GET", "/_matrix/media/v3/download/{}/{}", false) { r ->
            media[r.args[1]]?.takeIf { r.args[0] == serverName } ?: notFound("Media not found")
        }

        on("GET", "room_keys/version") { r ->
            val b = r.user.backups.lastOrNull() ?: notFound("No current backup version")
            mapOf("version" to b.version, "algorithm" to b.algorithm, "auth_data" to b.authData, "count" to b.count, "etag" to "${b.count}")
        }
        on("POST", "room_keys/version") { r ->
            val b = Backup("${r.user.backups.size + 1}", r.body["algorithm"] ?: bad("algorithm"), r.body["auth_data"] ?: bad("auth_data"))
            r.user.backups += b
            mapOf("version" to b.version)
        }
        on("GET", "room_keys/keys") { r -> mapOf("rooms" to backup(r).keys.mapValues { mapOf("sessions" to it.value) }) }
        on("PUT", "room_keys/keys") { r ->
            val b = backup(r)
            if (b != r.user.backups.last()) {
                val current = mapOf("current_version" to r.user.backups.last().version)
                throw MatrixError(403, "M_WRONG_ROOM_KEYS_VERSION", "Wrong backup version", current)
            }
            // Here an uploaded key replaces the stored one for its session outright. The spec has
            // the server keep the better of the two: verified first, then the lower
            // first_message_index, then the lower forwarded_count.
            @Suppress("UNCHECKED_CAST")
            (r.body["rooms"] as Map<String, Json>? ?: bad("rooms")).forEach { (roomId, v) ->
                b.keys.getOrPut(roomId) { LinkedHashMap() }.putAll(v["sessions"] as Json? ?: bad("sessions"))
            }
            mapOf("etag" to "${b.count}", "count" to b.count)
        }
        // No TURN server runs here: like a homeserver without one, the answer holds no URIs.
        on("GET", "voip/turnServer") { ok }
    }

    private fun login(user: User): Json {
        // Here every login and registration draws a new device id and ignores a device_id from the
        // request. In the spec, a device_id the client sends is reused when that device already
        // exists.
        val d = Device(user, random(10).uppercase(), random(32))
        devices[d.token] = d
        return mapOf("user_id" to user.id, "access_token" to d.token, "device_id" to d.deviceId, "home_server" to serverName)
    }

    private fun flows() = when (registration) {
        RegistrationMode.TERMS -> listOf(listOf("m.login.terms", "m.login.dummy"))
        RegistrationMode.EMAIL -> listOf(listOf(EMAIL))
        else -> listOf(listOf("m.login.dummy"))
    }

    private fun uiaBody(uia: Uia): Json = mapOf(
        "session" to uia.id,
        "flows" to flows().map { mapOf("stages" to it) },
        "completed" to uia.completed,
        "params" to if (registration != RegistrationMode.TERMS) ok else mapOf("m.login.terms" to mapOf("policies" to mapOf(
            "terms_of_service" to mapOf("version" to "1.0", "en" to mapOf("name" to "Terms of Service", "url" to "$baseUrl/terms"))))),
    )

    /** POST /register: guests at once; others through the stages of [flows] (user-interactive auth). */
    private fun register(r: Req): Json {
        if (r.query["kind"] == "guest") return login(newUser("guest-" + random(8).lowercase(), random(24), null, guest = true))
        if (registration == RegistrationMode.DISABLED) forbidden("Registration has been disabled")
        @Suppress("UNCHECKED_CAST") val auth = r.body["auth"] as Json?
        val uia = (auth?.get("session") as String?)?.let { uias[it] } ?: Uia(random(24)).also { uias[it.id] = it }
        (r.body["username"] as String?)?.let { uia.username = it }
        (r.body["password"] as String?)?.let { uia.password = it }
        uia.username?.let {
            if (!Regex("[a-z0-9._=/+-]+").matches(it)) throw MatrixError(400, "M_INVALID_USERNAME", "Invalid username")
            if ("@$it:$serverName" in users) throw MatrixError(400, "M_USER_IN_USE", "User ID already taken")
        }
        (auth?.get("type") as String?)?.let { type ->
            if (type !in flows().flatten()) throw MatrixError(401, "M_UNRECOGNIZED", "Stage $type not offered", uiaBody(uia))
            if (type == EMAIL) {
                @Suppress("UNCHECKED_CAST") val creds = auth!!["threepid_creds"] as Json?
                val tp = (creds?.get("sid") as String?)?.let { threePids[it] }
                if (tp == null || tp.secret != creds?.get("client_secret") || !tp.validated) {
                    throw MatrixError(401, "M_UNAUTHORIZED", "Email address not validated yet", uiaBody(uia))
                }
            }
            if (type !in uia.completed) uia.completed += type
        }
        if (flows().none { uia.completed.containsAll(it) }) throw MatrixError(401, null, "Auth needed", uiaBody(uia))
        val localpart = uia.username ?: random(8).lowercase()
        val user = newUser(localpart, uia.password ?: bad("password"), localpart)
        uias.remove(uia.id)
        return login(user)
    }

    private fun own(r: Req) = r.user.also { if (r.args[0] != it.id) forbidden("Cannot access another user's data") }
    private fun room(id: String) = rooms[id] ?: notFound("Unknown room $id")
    private fun joined(r: Req, id: String) =
        room(id).also { if (it.membership(r.user.id) != "join") forbidden("You are not joined to this room") }

    private fun backup(r: Req): Backup {
        val version = r.query["version"] ?: throw MatrixError(400, "M_MISSING_PARAM", "Missing version")
        return r.user.backups.firstOrNull { it.version == version } ?: notFound("Unknown backup version")
    }

    private fun send(room: Room, sender: String, type: String, content: Any?, stateKey: String? = null, txn: String? = null): Ev {
        val json = linkedMapOf("event_id" to "$" + random(24), "room_id" to room.id, "sender" to sender, "type" to type,
            "content" to content, "origin_server_ts" to System.currentTimeMillis())
        if (stateKey != null) json["state_key"] = stateKey
        val ev = Ev(++pos, json, txn)
        room.events += ev
        if (stateKey != null) room.state["$type\u0000$stateKey"] = ev
        changed.signalAll()
        return ev
    }

    private fun setMember(room: Room, userId: String, membership: String, sender: String = userId, extra: Json = ok) {
        send(room, sender, "m.room.member", mapOf("membership" to membership, "displayname" to users[userId]?.displayName) + extra, userId)
    }

    private fun invite(room: Room, sender: String, target: String, direct: Boolean = false) {
        if (target !in users) notFound("Unknown user $target")
        if (room.membership(target) == "join") forbidden("$target can't be invited to this room")
        setMember(room, target, "invite", sender, if (direct) mapOf("is_direct" to true) else ok)
        if (target == botId) setMember(room, botId, "join")   // the bridge bot accepts every invite
    }

    private fun createRoom(creator: String, b: Json): Room {
        val invites = (b["invite"] as List<*>? ?: emptyList<Any>()).map { it as String }
        invites.forEach { if (it !in users) notFound("Unknown user $it") }
        val preset = b["preset"] as String? ?: "private_chat"
        val room = Room("!" + random(18) + ":" + serverName).also { rooms[it.id] = it }
        send(room, creator, "m.room.create", mapOf("creator" to creator, "room_version" to "10"), "")
        setMember(room, creator, "join")
        val admins = if (preset == "trusted_private_chat") listOf(creator) + invites else listOf(creator)
        send(room, creator, "m.room.power_levels", mapOf("users" to admins.associateWith { 100 }, "users_default" to 0,
            "events_default" to 0, "state_default" to 50, "invite" to 0, "kick" to 50, "ban" to 50, "redact" to 50), "")
        send(room, creator, "m.room.join_rules", mapOf("join_rule" to if (preset == "public_chat") "public" else "invite"), "")
        send(room, creator, "m.room.history_visibility", mapOf("history_visibility" to "shared"), "")
        (b["name"] as String?)?.let { send(room, creator, "m.room.name", mapOf("name" to it), "") }
        invites.forEach { invite(room, creator, it, b["is_direct"] == true) }
        return room
    }

    /** What changed for [u] after stream position [since] (0: everything); first: whether nothing did. */
    private fun sync(u: User, since: Long): Pair<Boolean, Json> {
        val join = LinkedHashMap<String, Any>()
        val invite = LinkedHashMap<String, Any>()
        val leave = LinkedHashMap<String, Any>()
        for (room in rooms.values) {
            val m = room.member(u.id) ?: continue
            if (m.pos <= since && m.content["membership"] != "join") continue
            when (m.content["membership"]) {
                "join" -> {
                    val evs = room.events.filter { it.pos > since }
                    if (evs.isEmpty()) continue
                    // Here the timeline is always cut to the last 50 events. In the spec, the
                    // timeline limit comes from the filter the client sends.
                    val timeline = evs.takeLast(50)
                    // A new member gets the room's state before the timeline.
                    val state = if (m.pos > since) room.state.values.filter { it.pos < timeline.first().pos } else emptyList()
                    join[room.id] = mapOf(
                        "timeline" to mapOf("events" to timeline.map { it.render(u.id) }, "limited" to (timeline.size < evs.size),
                            "prev_batch" to "s${timeline.first().pos - 1}"),
                        "state" to mapOf("events" to state.map { it.json }),
                    )
                }
                "invite" -> invite[room.id] = mapOf("invite_state" to mapOf("events" to room.state.values
                    .filter { it.type != "m.room.member" || it.stateKey == u.id || it.stateKey == m.sender }.map { it.json }))
                else -> if (since > 0) leave[room.id] = mapOf(
                    "timeline" to mapOf("events" to room.events.filter { it.pos > since && it.pos <= m.pos }.map { it.render(u.id) }),
                    "state" to mapOf("events" to emptyList<Any>()),
                )
            }
        }
        val data = u.accountData.filter { it.value.first > since }.map { mapOf("type" to it.key, "content" to it.value.second) }
        val empty = join.isEmpty() && invite.isEmpty() && leave.isEmpty() && data.isEmpty()
        return empty to mapOf("next_batch" to "s$pos", "rooms" to mapOf("join" to join, "invite" to invite, "leave" to leave),
            "account_data" to mapOf("events" to data))
    }

    /** The Telegram bridge bot: answers `!tg search NAME` and `!tg pm ID` in rooms it has joined. */
    private fun bot(room: Room, from: String, body: String) {
        val words = body.trim().split(Regex("\\s+"), limit = 3)
        if (words[0] != "!tg") return
        val arg = words.getOrNull(2)?.trim().orEmpty()
        val reply = when (words.getOrNull(1)) {
            "search" -> people.filter { arg.isNotEmpty() && it.second.contains(arg, ignoreCase = true) }
                .joinToString("\n") { "* `${it.first}` / ${it.second}" }.ifEmpty { "No Telegram users found for \"$arg\"" }
            "pm" -> people.firstOrNull { it.first == arg }?.let { (id, name) ->
                val key = "$from\u0000$id"
                val roomId = portals[key]?.takeIf { rooms[it]!!.membership(from) in setOf("join", "invite") }
                    ?: createRoom(botId, mapOf("name" to name, "invite" to listOf(from), "is_direct" to true)).id
                portals[key] = roomId
                "Private chat with $name: https://matrix.to/#/$roomId"
            } ?: "Telegram user $arg not found"
            else -> "Unknown command. Use !tg search NAME or !tg pm ID"
        }
        send(room, botId, "m.room.message", mapOf("msgtype" to "m.notice", "body" to reply))
    }
}

/** Standalone: `[port] [serverName] [OPEN|TERMS|EMAIL|DISABLED] [localpart:password...]`; prints the base url. */
fun main(args: Array<String>) {
    val mode = args.getOrNull(2)?.let { RegistrationMode.valueOf(it.uppercase()) } ?: RegistrationMode.OPEN
    val hs = Homeserver(args.getOrNull(1) ?: "localhost", mode).start(args.getOrNull(0)?.toInt() ?: 8008)
    args.drop(3).forEach { hs.addUser(it.substringBefore(':'), it.substringAfter(':')) }
    println(hs.baseUrl)
}
