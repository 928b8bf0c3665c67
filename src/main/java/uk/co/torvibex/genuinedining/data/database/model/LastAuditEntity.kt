/*
 * A venue's last audit as the server reports it, and that audit read together with its comments.
 */
package uk.co.torvibex.genuinedining.data.database.model

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Relation
import uk.co.torvibex.bootstrap.data.network.parseServerDateTime
import uk.co.torvibex.genuinedining.data.app.model.LastAudit

/**
 * A venue's last audit as the server reports it.
 */
@Entity
data class LastAuditEntity(
    @PrimaryKey val id: Long,
    val venueId: Long,
    val createdAt: String,
    val score: Int?,
)

data class LastAuditWithComments(
    @Embedded val audit: LastAuditEntity,
    @Relation(parentColumn = "id", entityColumn = "com_last_audit_id") val comments: List<CommentEntity>?,
) {
    /**
     * Throws if createdAt is not in the server format. Null comments become an empty list.
     */
    fun asLastAudit() = LastAudit(
        audit.id,
        audit.createdAt.parseServerDateTime(),
        audit.score,
        comments?.map { it.asComment() } ?: listOf(),
    )
}
