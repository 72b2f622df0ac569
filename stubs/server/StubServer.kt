// Stand-in for the Cocktail Party web backend, for tests and the local start; in memory; not the real server.
// It serves the endpoints the Android app calls (see the API contract) from an in-memory store that is loaded
// from stubs/seed.json. Email is only logged (and kept in StubServer.mail); billing never charges anything.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** The tables kept in memory, in backup order. Every row is a JSONObject. */
internal val TABLES = listOf(
    "users", "recipes", "customRecipes", "favourites", "privateNotes", "inventory",
    "globalNotes", "ingredientParents", "barcodeMappings", "feedback",
)

object StubServer {
    private var server: HttpServer? = null
    internal var baseUrl = "http://127.0.0.1:8080"
    @Volatile var releaseVersionCode: Int = 11
    @Volatile var releaseVersionName: String = "1.10"
    private val mailLog = mutableListOf<String>()
    val mail: List<String> get() = synchronized(this) { mailLog.toList() }

    internal val db = LinkedHashMap<String, MutableList<JSONObject>>()
    internal val sessions = HashMap<String, Int>()                 // session token -> user id
    internal val oneTime = HashMap<String, Pair<String, Int>>()    // token -> (purpose, user id)
    internal val parties = mutableListOf<Party>()
    internal var nextParticipantId = 1
    private var seeded = false
    internal val routes = mutableListOf<Route>()

    init {
        accountRoutes(); recipeRoutes(); cabinetRoutes(); partyRoutes(); adminRoutes()
    }

    /** Starts on 127.0.0.1 (a free port when 0) and returns the base URL; a second call returns the running URL. */
    @Synchronized fun start(port: Int = 0): String {
        server?.let { return baseUrl }
        if (!seeded) reset()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}"
        return baseUrl
    }

    /** Reloads the seed file and forgets everything else (changes, parties, tokens, mail log). */
    @Synchronized fun reset() {
        db.clear(); sessions.clear(); oneTime.clear(); parties.clear(); mailLog.clear()
        nextParticipantId = 1
        releaseVersionCode = 11; releaseVersionName = "1.10"
        loadTables(JSONObject(stubFile("seed.json").readText()))
        seeded = true
    }

    internal fun loadTables(src: JSONObject): Pair<Int, List<String>> {
        val tables = src.optJSONObject("tables") ?: src
        var loaded = 0
        val skipped = mutableListOf<String>()
        for (name in tables.keys().asSequence().toList().sorted()) {
            val rows = tables.optJSONArray(name)
            if (name in TABLES && rows != null) { db[name] = rows.objs().toMutableList(); loaded++ }
            else if (tables !== src || rows != null) skipped += name
        }
        return loaded to skipped
    }

    internal fun sendMail(to: String, subject: String, link: String) {
        val line = "To: $to  Subject: $subject  Link: $link"
        mailLog += line
        println("[stub mail] $line")
    }

    internal fun newToken(): String = ByteArray(18).also { rng.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private val rng = SecureRandom()

    private fun handle(ex: HttpExchange) {
        val resp = try {
            val req = Req(ex)
            synchronized(this) { dispatch(req) }
        } catch (e: HttpError) {
            jsonResp(e.status, obj("error" to e.message))
        } catch (e: Exception) {
            e.printStackTrace()
            jsonResp(500, obj("error" to "Server error: ${e.message}"))
        }
        try {
            resp.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.add("Content-Type", resp.type)
            ex.sendResponseHeaders(resp.status, if (resp.bytes.isEmpty()) -1 else resp.bytes.size.toLong())
            if (resp.bytes.isNotEmpty()) ex.responseBody.use { it.write(resp.bytes) }
        } finally { ex.close() }
    }

    private fun dispatch(req: Req): Resp {
        val matching = routes.mapNotNull { r -> r.regex.matchEntire(req.path)?.let { r to it } }
        if (matching.isEmpty()) fail(404, "Not found.")
        val (route, m) = matching.firstOrNull { it.first.method == req.method } ?: fail(405, "Method not allowed.")
        req.params = m.groupValues.drop(1)
        return route.handler(req)
    }
}

/** Starts the stand-in on the port from the first argument or -Dport (default 8080) and blocks. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("port")?.toIntOrNull() ?: 8080
    println("Cocktail Party stand-in server on ${StubServer.start(port)}")
    CountDownLatch(1).await()
}

// ---------------------------------------------------------------- HTTP plumbing

class HttpError(val status: Int, message: String) : Exception(message)
fun fail(status: Int, message: String): Nothing = throw HttpError(status, message)

class Route(val method: String, val regex: Regex, val handler: (Req) -> Resp)
class Resp(val status: Int, val type: String, val bytes: ByteArray, val headers: Map<String, String> = emptyMap())

/** Registers a route; `{id}` in the pattern matches a number and is passed in req.params. */
internal fun route(method: String, pattern: String, handler: (Req) -> Resp) {
    StubServer.routes += Route(method, Regex(pattern.replace("{id}", "(\\d+)")), handler)
}

fun jsonResp(status: Int, o: JSONObject) = Resp(status, "application/json; charset=utf-8", o.toString().toByteArray())
fun ok(o: JSONObject) = jsonResp(200, o)
fun success(msg: String, vararg extra: Pair<String, Any?>) = ok(obj("success" to msg, *extra))
fun redirect(location: String) = Resp(303, "text/plain; charset=utf-8", ByteArray(0), mapOf("Location" to location))
fun html(status: Int, text: String) =
    Resp(status, "text/html; charset=utf-8", "<!doctype html><html><body><p>${text}</p></body></html>".toByteArray())

class Req(ex: HttpExchange) {
    val method: String = ex.requestMethod.uppercase()
    val path: String = ex.requestURI.path
    val query: Map<String, String> = parseUrlEncoded(ex.requestURI.rawQuery ?: "")
    private val headers = ex.requestHeaders
    val body: ByteArray = ex.requestBody.readBytes()
    var params: List<String> = emptyList()
    private val contentType = headers.getFirst("Content-Type") ?: ""
    val json: JSONObject by lazy { runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrDefault(JSONObject()) }
    val files = HashMap<String, ByteArray>()
    val form: Map<String, String> by lazy {
        when {
            contentType.startsWith("multipart/", true) -> parseMultipart()
            contentType.startsWith("application/json", true) -> emptyMap()
            else -> parseUrlEncoded(String(body, Charsets.UTF_8))
        }
    }

    val id: Int get() = params[0].toInt()
    /** A field from the JSON body or, failing that, from the form. */
    fun field(k: String): String = json.str(k).ifEmpty { form[k].orEmpty() }

    val token: String? get() {
        headers.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.let { return it.substring(7).trim() }
        val cookies = headers["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
        return cookies.firstOrNull { it.startsWith("cocktailparty_session=") }?.substringAfter("=")
    }

    fun user(): JSONObject {
        val uid = token?.let { StubServer.sessions[it] } ?: fail(401, "Not signed in.")
        val u = userById(uid) ?: fail(401, "Not signed in.")
        if (u.optBoolean("disabled")) fail(403, "This account is disabled.")
        return u
    }

    fun admin(): JSONObject = user().also { if (it.str("role") != "admin") fail(403, "Admin access required.") }

    private fun parseMultipart(): Map<String, String> {
        val boundary = contentType.substringAfter("boundary=", "").trim('"', ' ')
        if (boundary.isEmpty()) return emptyMap()
        val fields = LinkedHashMap<String, String>()
        val text = String(body, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary").drop(1)) {
            if (part.startsWith("--")) break
            val head = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n", "").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val bytes = content.toByteArray(Charsets.ISO_8859_1)
            if (head.contains("filename=")) files[name] = bytes else fields[name] = String(bytes, Charsets.UTF_8)
        }
        return fields
    }
}

fun parseUrlEncoded(s: String): Map<String, String> = s.split("&").filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
}

fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

// ---------------------------------------------------------------- JSON helpers (classic org.json API only)

/** Converts Kotlin values to JSON values: null -> NULL, lists -> arrays, maps -> objects. */
fun jv(v: Any?): Any = when (v) {
    null -> JSONObject.NULL
    is List<*> -> JSONArray().also { a -> v.forEach { a.put(jv(it)) } }
    is Set<*> -> jv(v.toList())
    is Map<*, *> -> JSONObject().also { o -> v.forEach { (k, x) -> o.put(k.toString(), jv(x)) } }
    else -> v
}

fun obj(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().also { o -> pairs.forEach { o.put(it.first, jv(it.second)) } }
fun JSONArray.objs(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
fun JSONArray.strs(): List<String> = (0 until length()).map { optString(it) }
fun JSONObject.str(k: String): String = if (isNull(k)) "" else optString(k, "")
fun JSONObject.copy(): JSONObject = JSONObject(toString())

// ---------------------------------------------------------------- store helpers

internal fun table(name: String): MutableList<JSONObject> = StubServer.db.getOrPut(name) { mutableListOf() }
internal fun nextId(vararg tables: String): Int = tables.flatMap { table(it) }.maxOfOrNull { it.optInt("id") }.let { (it ?: 0) + 1 }
internal fun userById(id: Int) = table("users").firstOrNull { it.optInt("id") == id }
internal fun userByEmail(email: String) = table("users").firstOrNull { it.str("email").equals(email.trim(), true) }
internal fun JSONObject.uid() = optInt("id")
internal fun isPremium(u: JSONObject) = u.str("role") == "admin" || u.str("role") == "premium"
internal fun displayName(u: JSONObject) = u.str("fullName").ifBlank { u.str("email").substringBefore("@") }

internal fun now(): Long = System.currentTimeMillis()
internal fun iso(ms: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

/** Finds a file under stubs/: -Dstubs.dir first, then stubs/ in the working directory or any parent. */
internal fun stubFile(name: String): File {
    System.getProperty("stubs.dir")?.let { File(it, name) }?.takeIf { it.isFile }?.let { return it }
    var dir: File? = File("").absoluteFile
    while (dir != null) {
        File(dir, "stubs/$name").takeIf { it.isFile }?.let { return it }
        dir = dir.parentFile
    }
    error("stubs/$name not found; run from the repository or set -Dstubs.dir")
}
