package uk.co.torvibex.bootstrap.data.network.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * The messages of each field that the server refused, keyed by the field's name.
 */
data class ServerValidation<Field>(val validation: Map<Field, List<String>>)

/**
 * A failed response: the server's message and its field messages.
 */
class ServerErrorException(
    message: String,
    val serverValidation: ServerValidation<String> = ServerValidation(emptyMap()),
) : Exception(message)

@Serializable
private data class ServerErrorBody(val message: String = "", val errors: Map<String, List<String>> = emptyMap())

private val json = Json { ignoreUnknownKeys = true }

/**
 * Reads a body such as {"message": "...", "errors": {"email": ["..."]}}; a missing or unreadable
 * body gives a plain message.
 */
fun ResponseBody?.handleServerError(): Throwable {
    val body = runCatching { json.decodeFromString<ServerErrorBody>(this!!.string()) }.getOrNull()
        ?: return ServerErrorException("Something went wrong, please try again")
    return ServerErrorException(body.message, ServerValidation(body.errors))
}

/** The body of a successful response; any other response throws its server error. */
fun <T> Response<T>.bodyOrThrow(): T = body().takeIf { isSuccessful } ?: throw errorBody().handleServerError()
