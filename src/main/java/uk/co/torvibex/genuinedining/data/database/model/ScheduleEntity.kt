/*
 * Room table row for a schedule, holding its venueId, overdue flag and dates as text.
 */
package uk.co.torvibex.genuinedining.data.database.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "schedules")
data class ScheduleEntity(
    @PrimaryKey
    val id: Long,
    val venueId: Long,
    val isOverdue: Boolean,
    val date: String,
    val completedAt: String?
)
