// Stand-in for the Sydedex backend (both products), in memory, for tests and the start command.
package com.sydedex.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** One request as received; [product] is "Dialer", "Otp" or "Updates", [path] is relative to its prefix ("/messages/queue"). */
class Recorded(val product: String, val method: String, val path: String, val query: String, val headers: Map<String, String>, val body: String)

/** A bearer token; [active] turns false on logout or rotation, [activity] is the last X-Sydedex-Activity value. */
class Session(val token: String, val product: String, val email: String) {
    var active = true
    var activity = ""
    var rotatedTo: String? = null
}

class HttpError(val status: Int, message: String, val bare: Boolean = false) : Exception(message)

class Bytes(val data: ByteArray, val type: String)

class Account(val product: String, val email: String, var password: String, val profile: JSONObject, val callingMode: String) {
    val lists = mutableMapOf<String, MutableList<JSONObject>>()
    fun list(name: String) = lists.getOrPut(name) { mutableListOf() }
    var team: JSONObject? = null
    var greeting: ByteArray? = null
    var paid: BigDecimal = BigDecimal.ZERO
    var bonus: BigDecimal = BigDecimal.ZERO
}

class Req(val product: String, val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val raw: ByteArray) {
    lateinit var account: Account
    var session: Session? = null
    private var params: List<String> = emptyList()
    val parts: Map<String, ByteArray> by lazy { multipart(headers["content-type"].orEmpty(), raw) }
    /** The JSON body, or the text fields of a multipart body. */
    val json: JSONObject by lazy {
        if (parts.isNotEmpty()) JSONObject().also { o -> parts.forEach { (k, v) -> o.put(k, String(v, Charsets.UTF_8)) } }
        else runCatching { JSONObject(String(raw, Charsets.UTF_8)) }.getOrElse { JSONObject() }
    }
    operator fun get(i: Int) = params[i]

    /** Matches "METHOD /a/ * /b" (a `*` segment is captured into this request's params). */
    fun m(spec: String): Boolean {
        val (verb, template) = spec.split(" ")
        val want = template.trim('/').split('/'); val have = path.trim('/').split('/')
        if (verb != method || want.size != have.size) return false
        val found = mutableListOf<String>()
        for (i in want.indices) if (want[i] == "*") found += have[i] else if (want[i] != have[i]) return false
        params = found
        return true
    }
}

internal fun multipart(type: String, raw: ByteArray): Map<String, ByteArray> {
    val boundary = type.substringAfter("boundary=", "").trim('"')
    if (!type.startsWith("multipart/") || boundary.isEmpty()) return emptyMap()
    return String(raw, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
        val head = part.substringBefore("\r\n\r\n", "")
        val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
        name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }.toMap()
}

internal fun now(): String = Instant.now().toString()
internal fun later(seconds: Long): String = Instant.now().plusSeconds(seconds).toString()
internal fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(24)
internal fun message(text: String): JSONObject = JSONObject().put("message", text)
internal fun items(list: List<JSONObject>): JSONObject = JSONObject().put("items", JSONArray(list))
internal fun copy(o: JSONObject) = JSONObject(o.toString())
internal fun JSONArray.objs(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
internal fun find(list: List<JSONObject>, id: String, key: String = "_id", what: String = "Record") =
    list.firstOrNull { it.optString(key) == id } ?: throw HttpError(404, "$what not found.")
internal fun fmt(value: BigDecimal): String = value.setScale(2, RoundingMode.HALF_UP).toPlainString()
internal fun signed(value: BigDecimal): String = (if (value.signum() > 0) "+" else "") + fmt(value)
internal fun money(value: Any?): BigDecimal? = runCatching { BigDecimal(value.toString().trim()) }.getOrNull()
internal fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Normalises a typed number ("+1 (415) 555-0100", "0044…") to "+digits", or null when it is not 8-15 digits. */
internal fun phone(raw: String): String? {
    val plain = raw.trim().replace(Regex("[\\s().-]"), "").let { if (it.startsWith("00")) "+" + it.drop(2) else it }
    val digits = plain.removePrefix("+")
    return if (digits.length in 8..15 && digits.all(Char::isDigit)) "+$digits" else null
}

/** Checks an optional data-URL image (PNG or JPEG, at most 1.5 MiB). */
internal fun checkImage(data: String, what: String) {
    if (data.isBlank()) return
    val ok = Regex("data:image/(png|jpeg);base64,.*", RegexOption.DOT_MATCHES_ALL).matches(data) &&
        (runCatching { Base64.getMimeDecoder().decode(data.substringAfter(',')).size }.getOrDefault(Int.MAX_VALUE) <= 1_572_864)
    if (!ok) throw HttpError(400, "Attach the $what as a PNG or JPEG image under 1.5 MB.")
}

class StubServer(private val seedPath: String = "stubs/server/seed.json") : AutoCloseable {
    internal val lock = Any()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    internal var seed = JSONObject()
    internal val accounts = linkedMapOf<String, Account>()
    private val sessions = linkedMapOf<String, Session>()
    private val recorded = mutableListOf<Recorded>()
    internal val devices = mutableListOf<JSONObject>()
    private val revoked = mutableListOf<JSONObject>()
    private val rotating = mutableSetOf<String>()
    private var failCount = 0
    private var failStatus = 503
    private var failPath: String? = null
    private var failBare = false
    internal val paidInvoices = mutableSetOf<String>()
    internal var holdQueue = false
    private var release = JSONObject()
    private var apk = ByteArray(0)

    /** Whether OTP quotes allow buying (false makes the app show "Purchases are currently disabled"). */
    @Volatile var purchasesEnabled = true
    /** Version of the OTP safety policy; null makes GET /safety/policy answer 404 (no policy). */
    @Volatile var safetyPolicyVersion: String? = null

    val port: Int get() = http!!.address.port
    val url: String get() = "http://127.0.0.1:$port"

    fun start(): StubServer {
        seed = JSONObject(File(seedPath).readText())
        for (product in listOf("Dialer", "Otp")) seed.getJSONObject(product).getJSONArray("accounts").objs().forEach { s ->
            val email = s.getString("email").lowercase()
            val a = Account(product, email, s.getString("password"), s.getJSONObject("profile").put("email", email), s.optString("callingMode"))
            s.keys().forEach { k -> s.optJSONArray(k)?.let { a.lists[k] = it.objs().toMutableList() } }
            a.team = s.optJSONObject("team")
            accounts["$product:$email"] = a
        }
        safetyPolicyVersion = seed.getJSONObject("Otp").optString("safetyPolicyVersion").ifBlank { null }
        publishRelease(16, "placeholder apk 0.12.3".toByteArray(), versionName = "0.12.3")
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        pool = Executors.newFixedThreadPool(4).also { server.executor = it }
        server.createContext("/") { handle(it) }
        server.start()
        http = server
        System.setProperty("sydedex.host.Dialer", url)
        System.setProperty("sydedex.host.Otp", url)
        System.setProperty("sydedex.updates.url", "$url/downloads/")
        return this
    }

    override fun close() {
        http?.stop(0)
        pool?.shutdownNow()
        listOf("sydedex.host.Dialer", "sydedex.host.Otp", "sydedex.updates.url").forEach { System.clearProperty(it) }
    }

    // ---- test hooks ----

    /** Every request received so far, oldest first. */
    val requests: List<Recorded> get() = synchronized(lock) { recorded.toList() }
    /** Push device registrations: product, email, deviceId, token, transport, binding, active. */
    val pushDevices: List<JSONObject> get() = synchronized(lock) { devices.map(::copy) }
    /** Received /push/devices/unregister calls: product, email, deviceId, binding, token. */
    val revocations: List<JSONObject> get() = synchronized(lock) { revoked.map(::copy) }

    /** A copy of the account's profile (product "Dialer" or "Otp"). */
    fun account(product: String, email: String): JSONObject = synchronized(lock) { copy(acct(product, email).profile) }
    /** Copies of one of the account's lists: calls, messages, queue, voicemail, contacts, notifications, cases, invites, events, orders, topups, transactions, invoices, tickets. */
    fun list(product: String, email: String, name: String): List<JSONObject> = synchronized(lock) { acct(product, email).list(name).map(::copy) }
    /** The Dialer manager's team (pool, members, numbers, sentInvites). */
    fun team(email: String): JSONObject = synchronized(lock) { copy(acct("Dialer", email).team ?: JSONObject()) }
    /** The OTP wallet as GET /wallet answers it. */
    fun wallet(email: String): JSONObject = synchronized(lock) { walletOf(acct("Otp", email)) }
    /** Whether the Dialer account has a custom voicemail greeting. */
    fun hasGreeting(email: String): Boolean = synchronized(lock) { acct("Dialer", email).greeting != null }
    /** All sessions (active and ended) of an account, oldest first. */
    fun sessionsOf(product: String, email: String): List<Session> = synchronized(lock) { sessions.values.filter { it.product == product && it.email == email.lowercase() } }

    /** The next [count] requests (those whose product-relative path starts with [path], when given) answer [status] with a JSON message, or with no body when [bare]. */
    fun failNext(count: Int, status: Int = 503, path: String? = null, bare: Boolean = false) = synchronized(lock) { failCount = count; failStatus = status; failPath = path; failBare = bare }
    /** The next authenticated JSON answer for [product] carries a new token in X-Sydedex-Session and retires the old one. */
    fun rotateNext(product: String) = synchronized(lock) { rotating += product; Unit }
    /** Serves a release manifest for [versionCode] with these APK bytes; [corruptSha] publishes a wrong SHA-256. */
    fun publishRelease(versionCode: Int, apkBytes: ByteArray, corruptSha: Boolean = false, versionName: String = "0.13.$versionCode") = synchronized(lock) {
        apk = apkBytes
        release = JSONObject().put("versionCode", versionCode).put("version", versionName).put("versionName", versionName)
            .put("apk", "downloads/sydedex-$versionCode.apk").put("bytes", apkBytes.size)
            .put("sha256", sha256(if (corruptSha) apkBytes + 1 else apkBytes)).put("publishedAt", now())
        Unit
    }
    /** Stores a push event for the account (kind, title, message, route, entityId...) and returns its id for GET /push/events/{id}; a Dialer event also lands in /notifications. */
    fun addPushEvent(product: String, email: String, event: JSONObject): String = synchronized(lock) {
        val a = acct(product, email); val id = UUID.randomUUID().toString()
        val stored = copy(event).put("id", id).put("eventId", id).put("product", product).put("createdAt", now())
        a.list("events").add(0, stored)
        if (product == "Dialer") a.list("notifications").add(0, JSONObject().put("_id", id).put("title", stored.optString("title")).put("message", stored.optString("message")).put("createdAt", now()))
        id
    }
    /** Marks a local OTP top-up paid: status "credited", wallet and ledger credited once. */
    fun markTopupPaid(id: String) = synchronized(lock) { creditTopup(id) }
    /** Marks a crypto invoice paid on chain; the app's next check turns it "credited" and credits the wallet. */
    fun markInvoicePaid(id: String) = synchronized(lock) { ownerOf("invoices", id, "id"); paidInvoices += id; Unit }
    /** Delivers an SMS code to a waiting OTP order: state "completed" with the code. */
    fun deliverSms(orderId: String, code: String) = synchronized(lock) {
        val order = ownerOf("orders", orderId, "id").second
        check(order.optString("state") == "waiting") { "Order $orderId is ${order.optString("state")}" }
        order.put("state", "completed").put("code", code).put("sms_delete_at", later(1200)).put("completedAt", now())
        Unit
    }
    /** Credits an OTP wallet as an arrived payment (a credited top-up); returns the top-up id. */
    fun credit(email: String, amount: String): String = synchronized(lock) {
        val id = addTopup(acct("Otp", email), BigDecimal(amount), "TEST-${newId().take(8)}")
        creditTopup(id); id
    }
    /** Approves a Dialer number request (case id); assigns a business number when the account has none. */
    fun approveNumberRequest(id: String) = synchronized(lock) { approveNumber(id) }
    /** While true, queued messages stay "queued" in GET /messages/queue until [dispatchQueued]. */
    fun queueMessagesPending(pending: Boolean = true) = synchronized(lock) { holdQueue = pending }
    /** Sends every queued message; returns how many were sent. */
    fun dispatchQueued(): Int = synchronized(lock) { accounts.values.sumOf { dispatch(it) } }
    /** Creates a ringing incoming call record for a Dialer account and returns push call metadata (call_id, caller_number, caller_name). */
    fun ringIncoming(email: String, from: String): String = synchronized(lock) { ring(acct("Dialer", email), from) }

    // ---- internals ----

    internal fun acct(product: String, email: String) = accounts["$product:${email.lowercase()}"] ?: error("No $product account $email")

    internal fun ownerOf(list: String, id: String, key: String): Pair<Account, JSONObject> =
        accounts.values.firstNotNullOfOrNull { a -> a.lists[list]?.firstOrNull { it.optString(key) == id }?.let { a to it } } ?: error("No $list record $id")

    private fun newSession(product: String, email: String) = Session(UUID.randomUUID().toString() + newId(), product, email).also { sessions[it.token] = it }

    private fun handle(x: HttpExchange) {
        var status = 500; var type = "application/json"; var body = ByteArray(0); var rotated: String? = null
        try {
            val raw = x.requestBody.readBytes()
            val full = x.requestURI.path
            val (product, path) = when {
                full.startsWith("/api/mobile/") -> "Otp" to full.removePrefix("/api/mobile")
                full.startsWith("/api/") -> "Dialer" to full.removePrefix("/api")
                full.startsWith("/downloads/") -> "Updates" to full.removePrefix("/downloads")
                else -> "" to full
            }
            val headers = x.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val query = x.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            val r = Req(product, x.requestMethod, path, query, headers, raw)
            synchronized(lock) {
                val text = if (r.parts.isEmpty()) String(raw, Charsets.UTF_8) else
                    JSONObject().also { o -> r.parts.forEach { (k, v) -> o.put(k, if (k == "audio" || k == "media") "<${v.size} bytes>" else String(v, Charsets.UTF_8)) } }.toString()
                recorded += Recorded(product, r.method, path, x.requestURI.rawQuery.orEmpty(), headers, text)
                val answer: Any = try {
                    serve(r).also { status = 200 }
                } catch (e: HttpError) {
                    status = e.status; if (e.bare) Bytes(ByteArray(0), "text/plain") else message(e.message ?: "Request failed.")
                } catch (e: Exception) {
                    status = 400; message(e.message ?: "Invalid request.")
                }
                val s = r.session
                if (s != null && s.active && s.product in rotating && headers.containsKey("x-sydedex-activity")) {
                    rotating -= s.product
                    val next = newSession(s.product, s.email).also { it.activity = s.activity }
                    s.active = false; s.rotatedTo = next.token; rotated = next.token
                }
                if (answer is Bytes) { type = answer.type; body = answer.data } else body = answer.toString().toByteArray()
            }
        } catch (e: Exception) {
            status = 500; body = message("Stub failure: $e").toString().toByteArray()
        }
        x.responseHeaders.add("Content-Type", type)
        rotated?.let { x.responseHeaders.add("X-Sydedex-Session", it) }
        x.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        x.responseBody.use { it.write(body) }
    }

    private fun serve(r: Req): Any {
        if (failCount > 0 && (failPath == null || r.path.startsWith(failPath!!))) {
            failCount--
            throw HttpError(failStatus, if (failStatus >= 500) "Service temporarily unavailable." else "Request refused.", failBare)
        }
        if (r.product == "Updates") return when {
            r.path == "/release.json" -> release
            r.path == "/" + release.getString("apk") -> Bytes(apk, "application/vnd.android.package-archive")
            else -> throw HttpError(404, "Not found.")
        }
        if (r.product.isEmpty()) throw HttpError(404, "Not found.")
        val token = r.headers["authorization"].orEmpty().removePrefix("Bearer ").trim()
        if (r.m("POST /users/login") && r.product == "Dialer") return login(r, "token")
        if (r.m("POST /auth/login") && r.product == "Otp") return login(r, "nativeSessionToken")
        if (r.m("POST /push/devices/unregister")) {
            // The revocation is sent after logout, with the ended token: any token this server issued counts.
            val s = sessions[token]?.takeIf { it.product == r.product } ?: throw HttpError(401, "Unknown session.")
            val binding = r.json.optString("binding"); val device = r.json.optString("deviceId")
            devices.filter { it.optString("product") == s.product && it.optString("email") == s.email && it.optString("binding") == binding }.forEach { it.put("active", false) }
            revoked += JSONObject().put("product", s.product).put("email", s.email).put("deviceId", device).put("binding", binding).put("token", token).put("at", now())
            return message("Device unregistered.")
        }
        val s = sessions[token]?.takeIf { it.active && it.product == r.product } ?: throw HttpError(401, "Your session has ended. Please sign in again.")
        r.session = s
        r.account = acct(s.product, s.email)
        r.headers["x-sydedex-activity"]?.let { s.activity = it }
        return shared(r) ?: if (r.product == "Dialer") dialer(r) else otp(r)
    }

    private fun login(r: Req, key: String): JSONObject {
        val email = r.json.optString("email").trim().lowercase()
        if (email.isEmpty() || r.json.optString("password").isEmpty()) throw HttpError(400, "Enter your email and password.")
        val a = accounts["${r.product}:$email"]
        if (a == null || a.password != r.json.optString("password")) throw HttpError(401, "Incorrect email or password.")
        return JSONObject().put(key, newSession(r.product, email).token).put("user", a.profile)
    }

    private fun shared(r: Req): Any? {
        val a = r.account; val j = r.json
        return when {
            r.m("POST /auth/logout") || r.m("POST /auth/session/logout") -> { r.session!!.active = false; message("Signed out.") }
            r.m("POST /auth/change-password") -> {
                if (j.optString("currentPassword") != a.password) throw HttpError(401, "Your current password is incorrect.")
                val next = j.optString("password")
                if (next.length < 8) throw HttpError(400, "Use at least 8 characters for the new password.")
                if (j.optString("confirmPassword") != next) throw HttpError(400, "The new passwords do not match.")
                if (next == a.password) throw HttpError(400, "Choose a password different from the current one.")
                a.password = next
                a.profile.put("mustChangePassword", false)
                message("Password changed.").put("user", a.profile)
            }
            r.m("POST /push/devices") -> {
                val device = j.optString("deviceId"); val fcm = j.optString("token")
                if (device.isBlank() || fcm.isBlank()) throw HttpError(400, "deviceId and token are required.")
                val mine = devices.filter { it.optString("product") == a.product && it.optString("email") == a.email && it.optString("deviceId") == device && it.optBoolean("active") }
                mine.filter { it.optString("token") != fcm }.forEach { it.put("active", false) }
                val binding = mine.firstOrNull { it.optString("token") == fcm }?.getString("binding") ?: UUID.randomUUID().toString().also {
                    devices += JSONObject().put("product", a.product).put("email", a.email).put("deviceId", device).put("token", fcm)
                        .put("transport", j.optString("transport")).put("binding", it).put("active", true).put("createdAt", now())
                }
                JSONObject().put("binding", binding)
            }
            r.m("GET /push/events") -> items(a.list("events"))
            r.m("GET /push/events/*") -> a.list("events").firstOrNull { it.optString("id") == r[0] } ?: throw HttpError(404, "This notification is no longer available.")
            else -> null
        }
    }
}
