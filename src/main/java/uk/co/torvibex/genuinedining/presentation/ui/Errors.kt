/*
 * Shared presentation helpers: two audit date formatters and a conversion from any throwable to
 * the message shown to the user.
 */
package uk.co.torvibex.genuinedining.presentation.ui

import java.io.IOException
import java.time.format.DateTimeFormatter
import uk.co.torvibex.bootstrap.data.network.models.ServerErrorException
import uk.co.torvibex.bootstrap.data.network.models.joinErrors

/**
 * Two-digit day of the month, for example "05", and the short month name in the default locale.
 */
val auditDateFormatterDay: DateTimeFormatter = DateTimeFormatter.ofPattern("dd")
val auditDateFormatterMonth: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM")

/**
 * A server error joins its message and its validation errors on separate lines, leaving out null
 * or blank parts. Network I/O failures get a fixed connection hint. Anything else uses its own
 * message, or a generic one when that message is null.
 */
fun Throwable.getErrorString(): String = when (this) {
    is ServerErrorException ->
        listOfNotNull(message, serverValidation.joinErrors()).filter { it.isNotBlank() }.joinToString("\n")
    is IOException -> "The server can't be reached, please check your connection and try again."
    else -> message ?: "Something went wrong, please try again."
}
