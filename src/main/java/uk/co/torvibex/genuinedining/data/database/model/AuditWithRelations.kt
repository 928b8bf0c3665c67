/*
 * Loads an audit with its venue, its answers (each joined to its question), its comments and its
 * photos through Room relations keyed on the audit and venue ids. The graph is then turned either
 * into the app Audit model or into a StoreAuditRequest for upload. Any relation list that comes
 * back null becomes an empty list in both conversions.
 */
package uk.co.torvibex.genuinedining.data.database.model

import java.util.UUID

import androidx.room.Embedded
import androidx.room.Relation
import uk.co.torvibex.bootstrap.data.network.parseServerDateTime
import uk.co.torvibex.genuinedining.data.app.model.Audit
import uk.co.torvibex.genuinedining.data.app.model.CommentType
import uk.co.torvibex.genuinedining.data.network.model.request.StoreAuditRequest

data class AuditWithRelations(
    @Embedded val audit: AuditEntity,
    @Relation(parentColumn = "aud_venue_id", entityColumn = "id") val venue: VenueEntity,
    @Relation(
        entity = AnswerEntity::class,
        parentColumn = "aud_id",
        entityColumn = "ans_audit_id"
    ) val answers: List<AnswerWithRelations>?,
    @Relation(parentColumn = "aud_id", entityColumn = "com_audit_id") val comments: List<CommentEntity>?,
    @Relation(parentColumn = "aud_id", entityColumn = "pho_audit_id") val photos: List<PhotoEntity>?,
) {
    /**
     * Only the venue's name is taken from the venue row.
     */
    fun asAudit(): Audit = Audit(
        id = audit.id,
        venueName = venue.name,
        dateTime = audit.createdAt.parseServerDateTime(),
        comments = comments?.map { comment ->
            comment.asComment()
        } ?: listOf(),
        photos = photos?.map { photo -> photo.asPhoto() } ?: listOf(),
        answers = answers?.map { answer -> answer.asAnswer() } ?: listOf()
    )

    /**
     * Each call makes a new random UUID, so two requests built for the same audit carry different
     * idempotent keys. Comments of type GOOD fill good, BAD fills improve, and any other type is
     * dropped. A missing signature path or coordinate is sent as an empty string.
     */
    fun asStoreAuditRequest(): StoreAuditRequest = StoreAuditRequest(
        idempotentKey = UUID.randomUUID().toString(),
        signature = audit.remoteSignaturePath.orEmpty(),
        scheduleId = audit.scheduleId,
        scores = answers?.map { it.asScore() } ?: listOf(),
        photos = photos?.map { it.asStoreAuditPhoto() } ?: listOf(),
        good = comments?.filter { it.type == CommentType.GOOD.value }?.map { it.comment }
            ?: listOf(),
        improve = comments?.filter { it.type == CommentType.BAD.value }?.map { it.comment }
            ?: listOf(),
        latitude = audit.latitude?.toString().orEmpty(),
        longitude = audit.longitude?.toString().orEmpty()
    )
}
