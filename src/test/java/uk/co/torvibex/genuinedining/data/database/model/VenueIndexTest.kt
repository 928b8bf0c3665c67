/*
 * Checks how VenueWithRelations.asVenueIndex derives the next audit date and the overdue flag from
 * the last audit time, and the synced and failed-sync flags from the venue's audits. It is a plain
 * JUnit test with no Android runtime. Times are built in the system default zone, because the
 * expected next date is compared as a ZonedDateTime in that zone.
 */
package uk.co.torvibex.genuinedining.data.database.model

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.co.torvibex.bootstrap.data.network.toServerDateTime

class VenueIndexTest {
    private val zone = ZoneId.systemDefault()
    private val venue = VenueEntity(1, "Crown")

    /**
     * Wraps a last audit for venue 1 taken at the given instant, stored as a server date-time
     * string, with null comments.
     */
    private fun lastAudit(at: Instant) = LastAuditWithComments(LastAuditEntity(9, 1, at.toServerDateTime(), 40), null)

    /**
     * Builds an audit for venue 1; the completion timestamp is set only when completed is true
     * (takeIf gives null otherwise), and synced and failed fill the last two flags.
     */
    private fun audit(completed: Boolean, synced: Boolean, failed: Boolean = false) = AuditWithRelations(
        AuditEntity(0, 1, null, "2024-01-01T00:00:00Z", null, null, null, null,
            "2024-01-02T00:00:00Z".takeIf { completed }, synced, failed),
        venue, null, null, null,
    )

    private fun index(last: LastAuditWithComments? = null, audits: List<AuditWithRelations>? = null) =
        VenueWithRelations(venue, last, audits, null).asVenueIndex()

    @Test // due 30 days after the last audit; overdue for the whole due day, not before it
    fun dueDateAndOverdue() {
        val last = Instant.parse("2024-09-27T10:00:00Z")
        assertEquals(last.atZone(zone).plusDays(30), index(lastAudit(last)).nextAuditDate)
        // A last audit 30 days ago at 23:59 makes the venue due late today, and it already counts
        // as overdue, so overdue is decided by the day rather than the time.
        val dueLateToday = LocalDate.now().minusDays(30).atTime(23, 59).atZone(zone).toInstant()
        assertTrue(index(lastAudit(dueLateToday)).isOverdue)
        // A last audit 29 days ago at midnight makes the venue due at the start of tomorrow, so it
        // is not overdue.
        val dueTomorrow = LocalDate.now().minusDays(29).atStartOfDay(zone).toInstant()
        assertFalse(index(lastAudit(dueTomorrow)).isOverdue)
    }

    @Test // with no last audit the venue is due now and overdue
    fun noLastAuditIsDueNow() {
        val before = ZonedDateTime.now()
        val index = index()
        // The next date must fall between the two now() readings, so it equals the moment the
        // index was built.
        assertFalse(index.nextAuditDate.isBefore(before) || index.nextAuditDate.isAfter(ZonedDateTime.now()))
        assertTrue(index.isOverdue)
    }

    @Test // only completed audits count towards synced; any failed audit sets failed
    fun syncedAndFailedFlags() {
        // A venue with no audits counts as synced and not failed.
        assertTrue(index().hasSynced)
        assertFalse(index().hasFailedSync)
        // An incomplete, unsynced audit does not stop the venue counting as synced.
        assertTrue(index(audits = listOf(audit(true, true), audit(false, false))).hasSynced)
        // A completed but unsynced audit does stop it.
        assertFalse(index(audits = listOf(audit(true, true), audit(true, false))).hasSynced)
        assertFalse(index(audits = listOf(audit(true, true))).hasFailedSync)
        assertTrue(index(audits = listOf(audit(true, true), audit(true, false, failed = true))).hasFailedSync)
    }
}
