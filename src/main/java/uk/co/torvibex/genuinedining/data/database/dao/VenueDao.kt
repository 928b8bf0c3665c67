/*
 * Room access to the venue list as the server last reported it. The list, search and single-venue
 * queries return Flows that emit again when the tables change. store swaps in a new server
 * snapshot inside one transaction, so observers see one change rather than several. Venues that
 * still have audits on the device survive the swap.
 */
package uk.co.torvibex.genuinedining.data.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import uk.co.torvibex.genuinedining.data.database.model.CommentEntity
import uk.co.torvibex.genuinedining.data.database.model.LastAuditEntity
import uk.co.torvibex.genuinedining.data.database.model.ScheduleEntity
import uk.co.torvibex.genuinedining.data.database.model.VenueEntity
import uk.co.torvibex.genuinedining.data.database.model.VenueWithRelations

@Dao
abstract class VenueDao {
    @Transaction
    @Query("SELECT * FROM venues ORDER BY name")
    abstract fun index(): Flow<List<VenueWithRelations>>

    /**
     * Substring match. SQLite's LIKE ignores ASCII case, and a % or _ typed into the query acts as
     * a wildcard.
     */
    @Transaction
    @Query("SELECT * FROM venues WHERE name LIKE '%' || :query || '%' ORDER BY name")
    abstract fun search(query: String): Flow<List<VenueWithRelations>>

    @Transaction
    @Query("SELECT * FROM venues WHERE id = :venueId")
    abstract fun show(venueId: Long): Flow<VenueWithRelations>

    @Upsert
    abstract fun storeVenues(venues: List<VenueEntity>)

    @Upsert
    abstract fun storeSchedules(schedules: List<ScheduleEntity>)

    @Upsert
    abstract fun storeLastAudits(lastAudits: List<LastAuditEntity>)

    @Upsert
    abstract fun storeComments(comments: List<CommentEntity>)

    /**
     * Drops every schedule that the new list does not contain.
     */
    @Query("DELETE FROM schedules WHERE id NOT IN (:ids)")
    abstract fun deleteOldSchedules(ids: List<Long>)

    /**
     * Only comments of server last audits are removed. Comments of audits on the device have a
     * null com_last_audit_id and are kept.
     */
    @Query("DELETE FROM CommentEntity WHERE com_last_audit_id IS NOT NULL")
    abstract fun deleteLastAuditComments()

    @Query("DELETE FROM LastAuditEntity")
    abstract fun deleteLastAudits()

    /** A venue that still has audits stays (see AuditEntity). */
    @Query("DELETE FROM venues WHERE id NOT IN (:ids) AND id NOT IN (SELECT aud_venue_id FROM AuditEntity)")
    abstract fun deleteOldVenues(ids: List<Long>)

    /** Replaces the venues, their schedules and last audits with the server's. */
    @Transaction
    open fun store(
        venues: List<VenueEntity>,
        schedules: List<ScheduleEntity>,
        lastAudits: List<LastAuditEntity>,
        comments: List<CommentEntity>,
    ) {
        // Upserts first, then deletes the rest, so venues in the new list keep their rows.
        storeVenues(venues)
        deleteOldVenues(venues.map { it.id })
        storeSchedules(schedules)
        deleteOldSchedules(schedules.map { it.id })
        // Incoming comments have id 0 and get new ids, so the old set is removed first; otherwise
        // each refresh would add duplicates.
        deleteLastAuditComments()
        deleteLastAudits()
        // Last audits are replaced wholesale, after their comments have gone.
        storeLastAudits(lastAudits)
        storeComments(comments)
    }
}
