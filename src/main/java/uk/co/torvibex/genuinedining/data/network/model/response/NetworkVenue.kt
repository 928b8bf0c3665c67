/*
 * A venue from the venues endpoint, with its optional schedule and last audit. Each part maps to
 * its own Room entity.
 */
package uk.co.torvibex.genuinedining.data.network.model.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import uk.co.torvibex.genuinedining.data.database.model.LastAuditEntity
import uk.co.torvibex.genuinedining.data.database.model.ScheduleEntity
import uk.co.torvibex.genuinedining.data.database.model.VenueEntity

@Serializable
data class NetworkVenue(
    val id: Long,
    val name: String,
    val schedule: NetworkSchedule? = null,
    @SerialName("last_audit") val lastAudit: NetworkLastAudit? = null,
) {
    /**
     * Keeps only id and name. The schedule and last audit are mapped separately with this venue's
     * id.
     */
    fun asEntity() = VenueEntity(id, name)
}

@Serializable
data class NetworkSchedule(
    val id: Long,
    val date: String,
    @SerialName("completed_at") val completedAt: String? = null,
    @SerialName("is_overdue") val isOverdue: Boolean = false,
) {
    /**
     * The venue id is not in the JSON, so the caller supplies it.
     */
    fun asEntity(venueId: Long) = ScheduleEntity(id, venueId, isOverdue, date, completedAt)
}

@Serializable
data class NetworkLastAudit(
    val id: Long,
    @SerialName("created_at") val createdAt: String,
    val score: Int? = null,
    val good: List<String> = emptyList(),
    val improve: List<String> = emptyList(),
) {
    /**
     * The good and improve lists are not stored here. VenueRepository turns them into
     * CommentEntity rows.
     */
    fun asEntity(venueId: Long) = LastAuditEntity(id, venueId, createdAt, score)
}
