package uk.co.torvibex.bootstrap.data.network

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The server's date-time format, both ways: ISO 8601 in UTC, such as 2024-09-27T10:00:00Z.
 */
private val serverDateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneOffset.UTC)

fun String.parseServerDateTime(): Instant = Instant.from(serverDateTimeFormatter.parse(this))

fun Instant.toServerDateTime(): String = serverDateTimeFormatter.format(this)
