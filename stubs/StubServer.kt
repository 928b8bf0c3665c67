// Replaces the app's REST server (/api/: login, passwords, venues, question groups, audits) and S3 storage (PutObject/GetObject).
package uk.co.torvibex.genuinedining.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.*

class StubServer(port: Int, private val dataFile: File = File("stubs/data.json")) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val pool = Executors.newFixedThreadPool(4)
    private val random = SecureRandom()
    private val passwords = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private var data = JsonObject(emptyMap())

    /** Audits POSTed to venues/{id}/audits: (venueId, body), one per idempotent_key. */
    val audits: MutableList<Pair<Long, JsonObject>> = CopyOnWriteArrayList()
    /** Stored S3 objects by "bucket/key". */
    val objects: MutableMap<String, ByteArray> = ConcurrentHashMap()
    /** Pending password-reset codes by email. */
    val resetCodes: MutableMap<String, String> = ConcurrentHashMap()
    /** The bound port (useful with port 0). */
    val port get() = server.address.port

    fun start() {
        data = Json.parseToJsonElement(dataFile.readText()).jsonObject
        data["users"]!!.jsonArray.forEach { passwords[it.str("email")] = it.str("password") }
        server.executor = pool
        server.createContext("/") { ex ->
            ex.use {
                try {
                    val body = ex.requestBody.readBytes()
                    val path = ex.requestURI.path
                    if (path.startsWith("/api/")) api(ex, path.substring(5), body) else s3(ex, path.substring(1), body)
                } catch (e: Exception) {
                    reply(ex, 500, msg(e.toString()))
                }
            }
        }
        server.start()
    }

    fun stop() {
        server.stop(0)
        pool.shutdown()
    }

    private fun api(ex: HttpExchange, route: String, body: ByteArray) {
        val input = if (body.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(body.decodeToString()).jsonObject
        val post = ex.requestMethod == "POST"
        val email = input.str("email")
        val password = input.str("password")
        val required = { f: String -> if (input.str(f).isEmpty()) "The $f field is required." else null }
        when {
            post && route == "login" -> when {
                email.isEmpty() || password.isEmpty() ->
                    invalid(ex, "email" to required("email"), "password" to required("password"))
                passwords[email] != password -> invalid(ex, "email" to "These credentials do not match our records.")
                else -> {
                    val token = newToken()
                    tokens += "Bearer $token"
                    reply(ex, 200, json("token" to token, "refresh_token" to newToken()))
                }
            }
            post && route == "forgot-password" ->
                if (!passwords.containsKey(email)) invalid(ex, "email" to (required("email") ?: "We can't find a user with that email address."))
                else {
                    val code = "%06d".format(random.nextInt(1_000_000))
                    resetCodes[email] = code
                    println("Reset code for $email: $code")
                    reply(ex, 200, json())
                }
            post && route == "reset-password" -> {
                val badCode = resetCodes[email].let { it == null || it != input.str("code") }
                if (badCode || password.isEmpty())
                    invalid(ex, "code" to (if (badCode) "The code is invalid." else null), "password" to required("password"))
                else {
                    passwords[email] = password
                    resetCodes -= email
                    reply(ex, 200, json())
                }
            }
            (ex.requestHeaders.getFirst("Authorization") ?: "") !in tokens -> reply(ex, 401, msg("Unauthenticated."))
            !post && route == "venues" -> reply(ex, 200, data["venues"]!!)
            !post && route == "question-groups" -> reply(ex, 200, data["question_groups"]!!)
            post && Regex("venues/(\\d+)/audits").matches(route) -> {
                val id = route.split('/')[1].toLong()
                when {
                    data["venues"]!!.jsonArray.none { it.str("id") == id.toString() } -> reply(ex, 404, msg("Not found."))
                    input.str("signature").isEmpty() -> invalid(ex, "signature" to required("signature"))
                    else -> {
                        val key = input["idempotent_key"]
                        synchronized(audits) { if (key == null || audits.none { it.second["idempotent_key"] == key }) audits += id to input }
                        reply(ex, 201, json())
                    }
                }
            }
            else -> reply(ex, 404, msg("Not found."))
        }
    }

    // Unlike S3, no request signature or credentials are checked here, and the bucket and key are
    // taken together from the path.
    private fun s3(ex: HttpExchange, key: String, body: ByteArray) {
        val h = ex.requestHeaders
        // Only PUT and GET are served, and other methods get 405, whereas S3 also answers HEAD and
        // DELETE on objects. GET always returns application/octet-stream, while S3 returns the
        // Content-Type given when the object was stored.
        when (ex.requestMethod) {
            "PUT" -> {
                val chunked = h.getFirst("Content-Encoding").orEmpty().contains("aws-chunked") ||
                    h.getFirst("x-amz-content-sha256").orEmpty().startsWith("STREAMING-")
                // The chunk signatures are dropped without being checked, whereas S3 verifies each
                // chunk signature.
                val bytes = if (chunked) dechunk(body) else body
                objects[key] = bytes
                ex.responseHeaders.add("ETag", MessageDigest.getInstance("MD5").digest(bytes).joinToString("", "\"", "\"") { "%02x".format(it) })
                send(ex, 200, ByteArray(0))
            }
            "GET" -> objects[key]?.let { send(ex, 200, it, "application/octet-stream") }
                ?: send(ex, 404, "<Error><Code>NoSuchKey</Code></Error>".toByteArray(), "application/xml")
            else -> send(ex, 405, ByteArray(0))
        }
    }

    /** Decodes "<hex>[;chunk-signature=...]\r\n<data>\r\n" chunks up to the 0-length one (trailers ignored). */
    private fun dechunk(b: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        var i = 0
        while (true) {
            var eol = i
            while (b[eol] != '\n'.code.toByte()) eol++
            val size = String(b, i, eol - i).substringBefore(';').trim().toInt(16)
            if (size == 0) return out.toByteArray()
            out.write(b, eol + 1, size)
            i = eol + 1 + size + 2
        }
    }

    private fun newToken() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun JsonElement.str(key: String) = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun json(vararg pairs: Pair<String, String>) = JsonObject(pairs.associate { it.first to JsonPrimitive(it.second) })

    private fun msg(message: String) = json("message" to message)

    private fun invalid(ex: HttpExchange, vararg errors: Pair<String, String?>) = reply(ex, 422, JsonObject(mapOf(
        "message" to JsonPrimitive("The given data was invalid."),
        "errors" to JsonObject(errors.filter { it.second != null }.associate { it.first to JsonArray(listOf(JsonPrimitive(it.second))) }),
    )))

    private fun reply(ex: HttpExchange, code: Int, body: JsonElement) = send(ex, code, body.toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String = "application/json") {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }
}
