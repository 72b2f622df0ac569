/*
 * Talks to the cocktail party server over HttpURLConnection and keeps the login session in private
 * SharedPreferences. login stores the token, email and role. JSON, form and download requests then
 * read the stored token to add auth headers, and a 401 on any JSON request except login clears all
 * three values. JSON calls go through request, which throws ApiException on a non-2xx status;
 * postForm instead returns a FormResult with the status, redirect and messages. Update calls use a
 * separate base URL and check both the manifest path and the downloaded file's ZIP signature
 * before returning an APK in the cache directory.
 */
package nz.co.valdevia.cocktailparty

import android.content.Context
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("cocktailparty", Context.MODE_PRIVATE)
    private val baseUrl = BuildConfig.BASE_URL.trimEnd('/')
    private val updateBaseUrl = BuildConfig.UPDATE_BASE_URL.trimEnd('/')

    /**
     * Assigning null removes the key. apply() writes to disk in the background, while the getter
     * reads SharedPreferences' in-memory copy, so the new value is visible immediately.
     */
    var token: String?
        get() = prefs.getString("token", null)
        private set(value) = prefs.edit().apply {
            if (value == null) remove("token") else putString("token", value)
        }.apply()

    var email: String?
        get() = prefs.getString("email", null); private set(v) { prefs.edit().apply { if (v == null) remove("email") else putString("email", v) }.apply() }
    var role: String?
        get() = prefs.getString("role", null); private set(v) { prefs.edit().apply { if (v == null) remove("role") else putString("role", v) }.apply() }

    /**
     * Both checks compare the stored role exactly, so a null or unknown role is neither admin nor
     * premium.
     */
    val isAdmin: Boolean get() = role == "admin"
    val isPremium: Boolean get() = role == "admin" || role == "premium"

    /**
     * Only local preferences are cleared; no request is sent to the server.
     */
    fun logout() {
        token = null
        email = null
        role = null
    }

    /** Resolves API-relative images against the same base URL used by JSON requests. */
    fun resolveImageUrl(path: String): String? {
        // Blank paths give null. Any path starting with "http" is returned as is. A relative path
        // such as "img/a.png" becomes baseUrl + "/img/a.png".
        if (path.isBlank()) return null
        return if (path.startsWith("http")) path else baseUrl + if (path.startsWith("/")) path else "/$path"
    }

    /**
     * Runs on the IO dispatcher and opens one connection per call. It reads the body from the
     * success or error stream and parses it as a JSON object; an empty or unparsable body becomes
     * an empty JSONObject rather than an error.
     */
    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        root: String = baseUrl
    ): JSONObject = withContext(Dispatchers.IO) {
        val c = URL("$root$path").openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 15_000
            c.readTimeout = 30_000
            c.setRequestProperty("Accept", "application/json")
            // Caching is turned off on both the connection and the request header, so repeated
            // GETs fetch fresh data.
            c.useCaches = false
            c.setRequestProperty("Cache-Control", "no-cache")
            applyAuth(c)
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                // Kotlin's toByteArray encodes the JSON text as UTF-8.
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode is what sends the request. errorStream can be null, which the
            // safe calls on the next line handle.
            val stream = if (c.responseCode in 200..299) c.inputStream else c.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }
            val json = runCatching { JSONObject(text ?: "") }.getOrDefault(JSONObject())
            if (c.responseCode !in 200..299) {
                // A 401 from the login call itself means the credentials were rejected, so the
                // existing session is kept in that case.
                if (c.responseCode == 401 && path != "/api/mobile/login") logout()
                // Uses the server's "error" field when present, otherwise a message that includes
                // the status, such as "Request failed (500)".
                throw ApiException(
                    json.optString("error", "Request failed (${c.responseCode})"),
                    c.responseCode
                )
            }
            json
        } finally {
            // The connection is disconnected in finally, so it is released on both success and
            // thrown errors.
            c.disconnect()
        }
    }

    suspend fun getJson(path: String) = request("GET", path)
    suspend fun sendJson(method: String, path: String, body: JSONObject? = null) = request(method, path, body)

    /**
     * Without a token no auth headers are added. With one, the same token is sent both as a Bearer
     * header and as a session cookie.
     */
    private fun applyAuth(c: HttpURLConnection) {
        token?.let {
            c.setRequestProperty("Authorization", "Bearer $it")
            c.setRequestProperty("Cookie", "cocktailparty_session=$it")
        }
    }

    /** Posts a traditional form, optionally with one file, and captures the server redirect. */
    suspend fun postForm(
        path: String,
        fields: Map<String, String> = emptyMap(),
        file: FormFile? = null
    ): FormResult = withContext(Dispatchers.IO) {
        val c = (URL("$baseUrl$path").openConnection() as HttpURLConnection)
        try {
            c.requestMethod = "POST"
            // Redirects are not followed, so the Location of a 3xx response stays readable for its
            // success and error query parameters.
            c.instanceFollowRedirects = false
            c.connectTimeout = 15_000
            // The read timeout is longer than request's 30 seconds to allow for uploads and
            // imports.
            c.readTimeout = 120_000
            c.setRequestProperty("Accept", "application/json")
            applyAuth(c)
            c.doOutput = true
            if (file == null) {
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // An empty field map produces an empty form body.
                val encoded = fields.entries.joinToString("&") {
                    "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
                }
                c.outputStream.use { it.write(encoded.toByteArray()) }
            } else {
                // Multipart body: one part per field, followed by the file part.
                val boundary = "----cocktailparty${System.currentTimeMillis()}"
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                c.outputStream.use {
                    // Each field becomes its own part, opened by the boundary line and ending with
                    // CRLF, and the file part is written last.
                    fields.forEach { (name, value) ->
                        it.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
                    }
                    it.write("--$boundary\r\nContent-Disposition: form-data; name=\"${file.field}\"; filename=\"${file.filename}\"\r\nContent-Type: ${file.mimeType}\r\n\r\n".toByteArray())
                    it.write(file.bytes)
                    // The closing boundary carries a trailing "--", which ends the multipart body.
                    it.write("\r\n--$boundary--\r\n".toByteArray())
                }
            }
            val code = c.responseCode
            val location = c.getHeaderField("Location")
            // A 3xx or error status reads errorStream, which may be null; orEmpty turns that case
            // into "".
            val text = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            val locationUri = location?.let(Uri::parse)
            val jsonBody = runCatching { JSONObject(text) }.getOrNull()
            // A Location query parameter takes priority over the JSON field, and blank JSON
            // strings become null. For example, Location "/admin?success=Saved" gives success
            // "Saved" whatever the body contains.
            FormResult(
                code,
                location,
                locationUri?.getQueryParameter("success") ?: jsonBody?.optString("success")?.takeIf { it.isNotBlank() },
                locationUri?.getQueryParameter("error") ?: jsonBody?.optString("error")?.takeIf { it.isNotBlank() },
                text
            )
        } finally { c.disconnect() }
    }

    /**
     * Throws ApiException on a non-2xx status, but unlike request it does not log out on a 401. It
     * sets no connect timeout.
     */
    suspend fun download(path: String): ByteArray = withContext(Dispatchers.IO) {
        val c = URL("$baseUrl$path").openConnection() as HttpURLConnection
        try { applyAuth(c); c.readTimeout = 120_000; if (c.responseCode !in 200..299) throw ApiException("Download failed (${c.responseCode})", c.responseCode); c.inputStream.use { it.readBytes() } } finally { c.disconnect() }
    }

    /** Fetches the update manifest and validates its contents. */
    suspend fun latestAppRelease(): AppRelease {
        // The timestamp query parameter makes each manifest URL unique, so no cached copy is
        // returned.
        val manifest = request("GET", "/downloads/android-version.json?t=${System.currentTimeMillis()}", root = updateBaseUrl)
        // A missing versionCode defaults to 0, which the check below rejects.
        val version = manifest.optInt("versionCode", 0)
        val name = manifest.optString("versionName")
        val path = manifest.optString("apkPath")
        // Only accept APK paths inside the downloads directory.
        if (version < 1 || name.isBlank() || !path.startsWith("/downloads/") || path.contains("..")) {
            throw IllegalStateException("The app update information is invalid.")
        }
        return AppRelease(version, name, path)
    }

    /** Downloads the APK into the cache directory, then validates it.
     *  Paths outside the downloads directory are rejected. */
    suspend fun downloadAppUpdate(apkPath: String): File = withContext(Dispatchers.IO) {
        // The path is checked again here because callers can pass any string, not only one from
        // latestAppRelease.
        if (!apkPath.startsWith("/downloads/") || apkPath.contains("..")) throw IllegalArgumentException("Invalid app update download path.")
        val connection = (URL("$updateBaseUrl$apkPath").openConnection() as HttpURLConnection)
        val directory = File(appContext.cacheDir, "updates")
        // The download is written to a .part file first, so the final file name only appears after
        // the signature check passes.
        val temporary = File(directory, "cocktailparty.apk.part")
        val target = File(directory, "cocktailparty.apk")
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 120_000
            connection.setRequestProperty("Accept", "application/vnd.android.package-archive")
            val code = connection.responseCode
            if (code !in 200..299) throw ApiException("App update download failed ($code).", code)
            // mkdirs returns false when the directory already exists, so isDirectory tells that
            // case apart from a real failure.
            if (!directory.mkdirs() && !directory.isDirectory) {
                throw IllegalStateException("Unable to prepare the app update download.")
            }
            connection.inputStream.use { input -> temporary.outputStream().use { output -> input.copyTo(output) } }

            // An APK is a ZIP archive, so it must start with the "PK" signature.
            val signature = ByteArray(4)
            // read may return fewer than 4 bytes for a tiny file, and that is rejected. Only the
            // first two bytes are compared with 'P' and 'K'.
            val bytesRead = temporary.inputStream().use { it.read(signature) }
            if (bytesRead != 4 || signature[0] != 'P'.code.toByte() || signature[1] != 'K'.code.toByte()) {
                throw IllegalStateException("The downloaded app update is not a valid APK.")
            }
            if (!temporary.renameTo(target)) {
                throw IllegalStateException("Unable to prepare the downloaded app update for installation.")
            }
            target
        } catch (error: Exception) {
            temporary.delete()
            throw error
        } finally {
            connection.disconnect()
        }
    }

    // Feature calls
    suspend fun login(emailInput: String, password: String) {
        // getString throws if the response has no token, and that happens before anything is
        // stored. Email falls back to the typed input and role to "user".
        val r = request("POST", "/api/mobile/login", JSONObject().put("email", emailInput).put("password", password))
        token = r.getString("token"); this.email = r.optString("email", emailInput); role = r.optString("role", "user")
    }

    /**
     * A null or blank category is left out. For example, "Sours" with makeableOnly gives
     * "?category=Sours&makeable=1".
     */
    suspend fun recipes(category: String?, makeableOnly: Boolean): RecipeList {
        val filters = buildList {
            if (!category.isNullOrBlank()) add("category=${URLEncoder.encode(category, "UTF-8")}")
            if (makeableOnly) add("makeable=1")
        }.joinToString("&")
        val r = getJson("/api/mobile/recipes${if (filters.isEmpty()) "" else "?$filters"}")
        // The categories and recipes arrays, and each recipe's id and name, are required and throw
        // if absent; the other fields fall back to defaults.
        return RecipeList(r.getJSONArray("categories").strings(), r.getJSONArray("recipes").objects().map {
            RecipeSummary(it.getInt("id"), it.getString("name"), it.optString("category"), it.optBoolean("isCustom"), it.optBoolean("isFavourite"))
        })
    }

    suspend fun recipe(id: Int): RecipeDetail {
        val r = getJson("/api/mobile/recipes/$id")
        return RecipeDetail(
            r.getInt("id"), r.getString("name"), r.optString("category"), r.optString("imageUrl"), r.optString("method"),
            r.optBoolean("isFavourite"), r.getJSONArray("ingredients").objects().map {
                IngredientLine(it.getString("ingredient"), it.optString("quantity"))
            }
        )
    }

    /**
     * Returns the favourite state reported by the server rather than flipping a local value.
     */
    suspend fun toggleFavourite(recipeId: Int): Boolean {
        val r = sendJson("POST", "/api/recipes/favourites", JSONObject().put("recipeId", recipeId))
        return r.getBoolean("isFavourite")
    }

    suspend fun inventory(): List<InventoryItem> {
        val r = getJson("/api/mobile/inventory")
        return r.getJSONArray("items").objects().map {
            InventoryItem(it.getString("ingredient"), it.optInt("count"), it.optString("personalNote"))
        }
    }

    suspend fun saveInventory(items: List<InventoryItem>) {
        // Items with a count of zero or less are left out of the PUT body.
        val arr = JSONArray(); items.filter { it.count > 0 }.forEach {
            arr.put(JSONObject().put("ingredient", it.ingredient).put("count", it.count).put("personalNote", it.personalNote))
        }
        sendJson("PUT", "/api/mobile/inventory", JSONObject().put("items", arr))
    }

}

/**
 * getJSONObject throws if an element is not an object. strings behaves the same way for non-string
 * elements.
 */
private fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { index -> getJSONObject(index) }

private fun JSONArray.strings(): List<String> =
    (0 until length()).map { index -> getString(index) }
