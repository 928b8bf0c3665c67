package uk.co.torvibex.genuinedining.data.database.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import uk.co.torvibex.genuinedining.data.app.model.Comment
import uk.co.torvibex.genuinedining.data.app.model.CommentType

/**
 * A comment of an audit on this device, or of a venue's last audit from the server.
 */
@Entity
data class CommentEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "com_id") val id: Long,
    @ColumnInfo(name = "com_audit_id") val auditId: Long?,
    @ColumnInfo(name = "com_type") val type: String,
    @ColumnInfo(name = "com_comment") val comment: String,
    @ColumnInfo(name = "com_last_audit_id") val lastAuditId: Long? = null,
) {
    fun asComment() = Comment(id, CommentType.fromValue(type), comment)
}
