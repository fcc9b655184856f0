/*
 * Wraps HTTP access to the app's backend products: JSON requests, in-memory and on-disk audio
 * downloads, multipart uploads, and sign-in and sign-out. Each call builds its URL from the
 * product's host, a prefix ("/api/mobile" for Otp, "/api" otherwise) and a checked path. It adds
 * the stored bearer token from SessionStore and brackets the connection with AppWork.begin and
 * AppWork.end. request and recoverRead retry IO errors and statuses 408, 429, 500, 502, 503 and
 * 504 with exponential backoff, setting NetworkRecovery.reconnecting while they wait. accept
 * stores a new token and then loads the profile; logout clears the stored session even when the
 * server call fails.
 */
package com.sydedex.app

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ServiceApi(private val sessions: SessionStore) {
    /**
     * Maps "country:service" to the fetch time in milliseconds and the response it got; accept and
     * logout empty it for Otp.
     */
    private val featuredOtp = mutableMapOf<String, Pair<Long, JSONObject>>()

    /**
     * Codes outside the listed ones fail require with IllegalArgumentException. A cached offer is
     * reused for under 120 seconds: one fetched at t=0 is returned at t=119_999 ms and fetched
     * again at t=120_000.
     */
    suspend fun otpFeaturedOffer(country: String, service: String): JSONObject {
        require(country in listOf("16", "187", "19"))
        require(service in listOf("wa", "lf", "tg", "fb"))
        val key = "$country:$service"; val cached = featuredOtp[key]
        if (cached != null && System.currentTimeMillis() - cached.first < 120_000) return cached.second
        val result = request(
            Product.Otp,
            "/catalog?country=$country&service=$service",
        )
        featuredOtp[key] = System.currentTimeMillis() to result
        return result
    }

    /**
     * Retries without any attempt limit. It stops only on success, on cancellation, or on an error
     * that is not retryable for this method.
     */
    suspend fun request(product: Product, path: String, body: JSONObject? = null, method: String = if (body == null) "GET" else "POST"): JSONObject {
        var attempt = 0
        while (true) {
            try {
                val response = requestOnce(product, path, body, method)
                NetworkRecovery.reconnecting.value = false
                return response
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                val safe = method in listOf("GET", "HEAD")
                val transient = error is IOException ||
                    (error is ServiceHttpException && error.status in listOf(408, 429, 500, 502, 503, 504))
                // A non-GET/HEAD request may already have reached the server, so it is never retried.
                if (!safe && error is IOException) {
                    throw ServiceHttpException(503, "Connection interrupted. Your session is saved. Check the latest status before trying this action again.")
                }
                // A non-GET/HEAD request that gets a transient status such as 503 is rethrown
                // unchanged rather than retried.
                if (!safe || !transient) throw error
                NetworkRecovery.reconnecting.value = true
                // Waits 1, 2, 4 and 8 seconds, then 16 seconds capped to 15 from the fifth attempt
                // onward.
                delay(minOf(15_000L, 1_000L shl minOf(attempt, 4)))
                attempt += 1
            }
        }
    }

    /**
     * Makes one attempt on the IO dispatcher; request decides whether its failure is retried.
     */
    private suspend fun requestOnce(
        product: Product,
        path: String,
        body: JSONObject?,
        method: String,
    ): JSONObject = withContext(Dispatchers.IO) {
        // An absolute path without ".." keeps the request under the product prefix.
        require(path.startsWith("/") && !path.contains(".."))
        val prefix = if (product == Product.Otp) "/api/mobile" else "/api"
        val url = URL(product.host + prefix + path)
        val connection = url.openConnection() as HttpURLConnection
        AppWork.begin()
        try {
            // With redirects off, a 3xx response falls through as a non-2xx status and is thrown
            // as a ServiceHttpException.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Sydedex-Activity", sessions.activity(product).toString())
            // The Authorization header is sent only when a token is stored for the product.
            sessions.read(product)?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode sends the request, including any body written above.
            val status = connection.responseCode
            // The server may hand out a replacement session token with any response.
            connection.getHeaderField("X-Sydedex-Session")?.takeIf { it.isNotBlank() }?.let { sessions.rotate(product, it) }
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, and that case reads as an empty string.
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            // Transient statuses are thrown before the body is parsed, so request can match them
            // by status.
            if (status in listOf(408, 429, 500, 502, 503, 504)) throw ServiceHttpException(status, "Reconnecting. Your session is saved.")
            // A top-level JSON array is wrapped under "items" so callers always get an object. An
            // empty body, or any body with an error status, that is not JSON reads as an empty
            // object, so the status below still holds; other unparseable 2xx bodies become a 503,
            // which GET callers retry.
            val root = if (text.trimStart().startsWith("[")) JSONObject().put("items", JSONArray(text)) else
                runCatching { JSONObject(text) }.getOrElse { if (text.isBlank() || status !in 200..299) JSONObject() else throw ServiceHttpException(503, "Reconnecting. Your session is saved.") }
            if (status !in 200..299) {
                // A 401 drops the stored session except on the sign-in and password paths, where a
                // failed attempt leaves the current session in place.
                if (status == 401 && path !in listOf("/users/login", "/auth/login", "/auth/mobile/google", "/auth/google", "/auth/change-password")) sessions.clear(product)
                // The server's "message" field is used when it is present; otherwise the generic
                // text is used.
                throw ServiceHttpException(status, root.optString("message", "Request failed. Please try again."))
            }
            root
        } finally {
            // Runs on success and on every throw, so each AppWork.begin is paired with an end.
            connection.disconnect()
            AppWork.end()
        }
    }

    /**
     * Applies the same transient-error test and backoff as request, but with no method check. Its
     * only callers are downloads.
     */
    private suspend fun <T> recoverRead(block: suspend () -> T): T {
        var attempt = 0
        while (true) {
            try {
                val value = block()
                NetworkRecovery.reconnecting.value = false
                return value
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (error !is IOException && !(error is ServiceHttpException && error.status in listOf(408, 429, 500, 502, 503, 504))) throw error
                NetworkRecovery.reconnecting.value = true
                delay(minOf(15_000L, 1_000L shl minOf(attempt, 4)))
                attempt += 1
            }
        }
    }

    /**
     * Buffers the whole body in memory. A body of exactly 25 MiB is accepted, while one more byte
     * fails through error(). That IllegalStateException is not transient, so recoverRead does not
     * retry it.
     */
    suspend fun bytes(product: Product, path: String): ByteArray = recoverRead { withContext(Dispatchers.IO) {
        require(path.startsWith("/") && !path.contains(".."))
        val prefix = if (product == Product.Otp) "/api/mobile" else "/api"
        val connection = (URL(product.host + prefix + path).openConnection() as HttpURLConnection)
        AppWork.begin()
        try {
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        sessions.read(product)?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        // Non-2xx statuses keep their code, so recoverRead retries 503 and the other transient
        // statuses but rethrows others such as 404.
        if (connection.responseCode !in 200..299) throw ServiceHttpException(connection.responseCode, "Audio is temporarily unavailable")
        connection.inputStream.use { input -> val output = java.io.ByteArrayOutputStream(); val buffer = ByteArray(65536)
            while (true) { val read = input.read(buffer); if (read < 0) break; if (output.size() + read > 25 * 1024 * 1024) error("Audio is too large to play here."); output.write(buffer, 0, read) }
            output.toByteArray() }
        } finally { connection.disconnect(); AppWork.end() }
    } }

    /**
     * Streams the body into a new temp file in directory and returns it; after that, the caller
     * owns the file. Each retry creates a fresh temp file.
     */
    suspend fun audioFile(product: Product, path: String, directory: File): File = recoverRead { withContext(Dispatchers.IO) {
        require(path.startsWith("/") && !path.contains(".."))
        val prefix = if (product == Product.Otp) "/api/mobile" else "/api"
        val connection = (URL(product.host + prefix + path).openConnection() as HttpURLConnection)
        val temp = File.createTempFile("sydedex-audio-", ".audio", directory)
        AppWork.begin()
        try {
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 45_000
        sessions.read(product)?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (connection.responseCode !in 200..299) throw ServiceHttpException(connection.responseCode, "Audio is temporarily unavailable")
        connection.inputStream.use { input -> temp.outputStream().use { output ->
            val buffer = ByteArray(65536); var total = 0L
            // Going past 150 MiB throws IllegalArgumentException, which recoverRead rethrows
            // without retrying.
            while (true) { val read = input.read(buffer); if (read < 0) break; total += read; if (total > 150L * 1024 * 1024) throw IllegalArgumentException("Recording is too large for in-app playback."); output.write(buffer, 0, read) }
        } }
        temp
        } catch (error: Exception) {
            // Deletes the partial file before rethrowing, so a failed or retried download leaves
            // no file behind.
            temp.delete(); throw error
        } finally { connection.disconnect(); AppWork.end() }
    } }

    /**
     * Sends a hand-built multipart POST once, with no retry loop. Failures reach the caller
     * directly, and a 401 does not clear the stored session.
     */
    suspend fun upload(
        product: Product,
        path: String,
        fields: Map<String, String>,
        fileField: String? = null,
        file: ByteArray? = null,
        mime: String = "audio/wav",
    ): JSONObject = withContext(Dispatchers.IO) {
        require(path.startsWith("/") && !path.contains(".."))
        // A missing file passes; a file is limited to 6 MiB.
        require(file == null || file.size <= 6 * 1024 * 1024)
        // A random boundary per upload, which the part delimiters and the closing line repeat.
        val boundary = "sydedex-${java.util.UUID.randomUUID()}"
        val prefix = if (product == Product.Otp) "/api/mobile" else "/api"
        val connection = (URL(product.host + prefix + path).openConnection() as HttpURLConnection)
        AppWork.begin()
        try {
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 45_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        sessions.read(product)?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        connection.outputStream.use { output ->
            fun write(text: String) = output.write("$text\r\n".toByteArray())
            // Field names must be alphanumeric because they are placed inside the quoted
            // Content-Disposition name. Values are written as they are.
            fields.forEach { (name, value) -> require(Regex("[A-Za-z0-9]+").matches(name)); write("--$boundary"); write("Content-Disposition: form-data; name=\"$name\""); write(""); write(value) }
            // The file part is added only when both file and fileField are given. Its filename
            // ends in .wav for "audio/wav" and .jpg for any other mime.
            if (file != null && fileField != null) { require(fileField in listOf("audio", "media")); write("--$boundary"); write("Content-Disposition: form-data; name=\"$fileField\"; filename=\"upload.${if (mime == "audio/wav") "wav" else "jpg"}\""); write("Content-Type: $mime"); write(""); output.write(file); write("") }
            write("--$boundary--")
        }
        val status = connection.responseCode
        // The reply must be JSON in every case; a non-JSON body throws JSONException here.
        val root = JSONObject((if (status in 200..299) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() })
        // The status code is not carried on this exception, only the message.
        if (status !in 200..299) throw IllegalStateException(root.optString("message", "Request failed. Please retry."))
        root
        } finally { connection.disconnect(); AppWork.end() }
    }

    suspend fun profile(product: Product): JSONObject {
        val path = if (product == Product.Dialer) "/users/profile" else "/auth/me"
        val response = request(product, path)
        // Only Otp nests the account under "user"; the other products return it at the top level.
        return if (product == Product.Otp) response.getJSONObject("user") else response
    }

    /**
     * Clearing the Otp cache first means no offer fetched under a previous session is served after
     * this sign-in.
     */
    suspend fun accept(product: Product, result: JSONObject): JSONObject {
        // Drop cached offers from any earlier session.
        if (product == Product.Otp) featuredOtp.clear()
        // optString gives "" for a missing field, so a reply without a token fails below before
        // anything is stored.
        val token = result.optString(if (product == Product.Dialer) "token" else "nativeSessionToken")
        if (token.isBlank()) throw IllegalStateException("Sign-in could not be completed. Please try again.")
        sessions.write(product, token)
        return profile(product)
    }

    suspend fun logout(product: Product) {
        if (product == Product.Otp) featuredOtp.clear()
        try {
            sessions.revokePush(product)
            val path = if (product == Product.Otp) "/auth/logout" else "/auth/session/logout"
            // The empty JSONObject makes this a POST, so request does not retry it.
            request(product, path, JSONObject())
        } finally { sessions.clear(product) }
    }

    /** Submits a crypto invoice's transaction id for verification; returns the updated invoice. */
    suspend fun checkPayment(invoiceId: String, transactionId: String): JSONObject =
        request(Product.Otp, "/wallet/crypto/invoices/$invoiceId/check", JSONObject().put("transactionId", transactionId))

    /** The OTP account's crypto wallet state, holding its invoices. */
    suspend fun accountData(): JSONObject = request(Product.Otp, "/wallet/crypto")
}

/**
 * getJSONObject throws JSONException when an element is not an object.
 */
fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

/**
 * Both functions take a JSONArray and would compile to the same static method name; JvmName gives
 * this one a separate JVM name.
 */
@JvmName("objectsOf")
fun objects(array: JSONArray): List<JSONObject> = array.objects()

