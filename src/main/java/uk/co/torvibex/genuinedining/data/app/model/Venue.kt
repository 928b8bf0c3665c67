/*
 * Venue models for the list, the venue page, a venue's schedule and its last audit. Times are
 * Instants, except the next audit date, which carries a zone.
 */
package uk.co.torvibex.genuinedining.data.app.model

import java.time.Instant
import java.time.ZonedDateTime

/**
 * hasAuditInProgress: the venue has an audit stored on this device, which starting resumes.
 */
data class Venue(
    val id: Long,
    val name: String,
    val lastAudit: LastAudit?,
    val hasAuditInProgress: Boolean,
)

data class VenueIndex(
    val id: Long,
    val name: String,
    val nextAuditDate: ZonedDateTime,
    val isOverdue: Boolean,
    val schedule: Schedule?,
    val lastAuditScore: Int?,
    val hasSynced: Boolean,
    val hasFailedSync: Boolean,
)

data class Schedule(
    val id: Long,
    val date: Instant,
    val completedAt: Instant?,
    val hasAudit: Boolean,
)

/**
 * score is null when the server sent none. comments holds the last audit's good and bad remarks.
 */
data class LastAudit(
    val id: Long,
    val dateTime: Instant,
    val score: Int?,
    val comments: List<Comment>,
)
