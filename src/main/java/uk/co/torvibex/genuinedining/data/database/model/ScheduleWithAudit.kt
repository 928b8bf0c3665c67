/*
 * Joins a schedule to the audit whose aud_created_at text equals its completedAt, then maps both
 * into the app Schedule.
 */
package uk.co.torvibex.genuinedining.data.database.model

import androidx.room.Embedded
import androidx.room.Relation
import uk.co.torvibex.bootstrap.data.network.parseServerDateTime
import uk.co.torvibex.genuinedining.data.app.model.Schedule

data class ScheduleWithAudit(
    @Embedded
    val schedule: ScheduleEntity,
    @Relation(
        parentColumn = "completedAt",
        entityColumn = "aud_created_at"
    )
    val audit: AuditEntity?
) {
    /**
     * The last argument is true only when such an audit row was found.
     */
    fun asSchedule(): Schedule =
        Schedule(
            schedule.id,
            schedule.date.parseServerDateTime(),
            schedule.completedAt?.parseServerDateTime(),
            audit != null
        )
}
