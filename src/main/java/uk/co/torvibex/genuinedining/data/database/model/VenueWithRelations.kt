/*
 * Loads a venue with its last audit, audits and schedule, each related by venue id, and maps them
 * to a VenueIndex or a Venue.
 */
package uk.co.torvibex.genuinedining.data.database.model

import androidx.room.Embedded
import androidx.room.Relation
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import uk.co.torvibex.bootstrap.data.network.parseServerDateTime
import uk.co.torvibex.genuinedining.data.app.model.Venue
import uk.co.torvibex.genuinedining.data.app.model.VenueIndex

data class VenueWithRelations(
    @Embedded
    val venue: VenueEntity,
    @Relation(
        entity = LastAuditEntity::class,
        parentColumn = "id",
        entityColumn = "venueId"
    )
    val lastAudit: LastAuditWithComments?,
    @Relation(
        entity = AuditEntity::class,
        parentColumn = "id",
        entityColumn = "aud_venue_id"
    )
    val audits: List<AuditWithRelations>?,
    @Relation(
        entity = ScheduleEntity::class,
        parentColumn = "id",
        entityColumn = "venueId"
    )
    val schedule: ScheduleWithAudit?
) {
    /**
     * With the last audit created on the 1st, dueDate is the 31st in the system zone, and the
     * isAfter check turns true from midnight that day; with no audit, dueDate is now, so that
     * check is true at once.
     */
    fun asVenueIndex(): VenueIndex {
        // Due 30 days after the last audit, or now when there is none
        val dueDate = lastAudit?.audit?.createdAt
            ?.parseServerDateTime()
            ?.atZone(ZoneId.systemDefault())
            ?.plusDays(30) ?: ZonedDateTime.now()
        // all() is true when every completed audit has synced, and also when none are completed or
        // audits is null; any() checks failed syncs across all audits.
        return VenueIndex(
            venue.id,
            venue.name,
            dueDate,
            ZonedDateTime.now().isAfter(dueDate.truncatedTo(ChronoUnit.DAYS)),
            schedule?.asSchedule(),
            lastAudit?.audit?.score,
            audits?.filter { it.audit.completedAt != null }?.all { it.audit.hasSynced }
                ?: true,
            audits?.any { it.audit.hasFailedSync } ?: false
        )
    }

    /**
     * Maps to a Venue, flagging whether any audits exist for it.
     */
    fun asVenue(): Venue =
        Venue(
            venue.id,
            venue.name,
            lastAudit?.asLastAudit(),
            !audits.isNullOrEmpty()
        )
}
