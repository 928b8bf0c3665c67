/*
 * Room access to audits kept on this device, with their answers, comments and photos, plus the
 * question catalogue from the server. Methods that return a Flow emit again whenever their tables
 * change; the others block. complete stamps aud_completed_at, which moves the audit out of the
 * in-progress queries and into getAuditsToSync until aud_has_synced is set. Answers, comments and
 * photos hang off an audit by id, so delete removes them together.
 */
package uk.co.torvibex.genuinedining.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import uk.co.torvibex.genuinedining.data.database.model.AnswerEntity
import uk.co.torvibex.genuinedining.data.database.model.AuditEntity
import uk.co.torvibex.genuinedining.data.database.model.AuditWithRelations
import uk.co.torvibex.genuinedining.data.database.model.CommentEntity
import uk.co.torvibex.genuinedining.data.database.model.PhotoEntity
import uk.co.torvibex.genuinedining.data.database.model.QuestionEntity
import uk.co.torvibex.genuinedining.data.database.model.QuestionGroupEntity
import uk.co.torvibex.genuinedining.data.database.model.QuestionGroupQuestionJoin
import uk.co.torvibex.genuinedining.data.database.model.QuestionGroupWithRelations

@Dao
abstract class AuditDao {
    /**
     * An audit counts as in progress while aud_completed_at is null.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM AuditEntity WHERE aud_venue_id = :venueId AND aud_completed_at IS NULL)")
    abstract fun hasInProgress(venueId: Long): Boolean

    @Transaction
    @Query("SELECT * FROM AuditEntity WHERE aud_id = :auditId")
    abstract fun show(auditId: Long): Flow<AuditWithRelations>

    /** The venue's audit in progress. */
    @Transaction
    @Query("SELECT * FROM AuditEntity WHERE aud_venue_id = :venueId AND aud_completed_at IS NULL ORDER BY aud_id DESC LIMIT 1")
    abstract fun showForVenue(venueId: Long): Flow<AuditWithRelations>

    /**
     * Returns the new row id.
     */
    @Insert
    abstract fun store(audit: AuditEntity): Long

    /**
     * The completion time is stored as UTC text in the server's format, such as
     * 2024-09-27T10:00:00Z, so parseServerDateTime can read it.
     */
    @Query("UPDATE AuditEntity SET aud_latitude = :latitude, aud_longitude = :longitude, aud_local_signature_uri = :signature, aud_completed_at = strftime('%Y-%m-%dT%H:%M:%SZ', 'now') WHERE aud_id = :auditId")
    abstract fun complete(auditId: Long, latitude: Double, longitude: Double, signature: String)

    /** Completed audits not sent yet, failed ones included, so a later sync retries them. */
    @Transaction
    @Query("SELECT * FROM AuditEntity WHERE aud_completed_at IS NOT NULL AND aud_has_synced = 0")
    abstract fun getAuditsToSync(): List<AuditWithRelations>

    /**
     * Records where the signature was uploaded.
     */
    @Query("UPDATE AuditEntity SET aud_remote_signature_path = :path WHERE aud_id = :auditId")
    abstract fun markSignatureAsSynced(auditId: Long, path: String)

    /**
     * aud_has_synced stays 0, so getAuditsToSync still returns the audit.
     */
    @Query("UPDATE AuditEntity SET aud_has_failed_sync = 1 WHERE aud_id = :auditId")
    abstract fun markAsFailed(auditId: Long)

    @Query("DELETE FROM AnswerEntity WHERE ans_audit_id = :auditId")
    abstract fun deleteAnswers(auditId: Long)

    @Query("DELETE FROM CommentEntity WHERE com_audit_id = :auditId")
    abstract fun deleteComments(auditId: Long)

    @Query("DELETE FROM PhotoEntity WHERE pho_audit_id = :auditId")
    abstract fun deletePhotos(auditId: Long)

    @Query("DELETE FROM AuditEntity WHERE aud_id = :auditId")
    abstract fun deleteAudit(auditId: Long)

    /**
     * Children are deleted before the audit inside one transaction. If any step throws, none of
     * them takes effect.
     */
    @Transaction
    open fun delete(auditId: Long) {
        deleteAnswers(auditId)
        deleteComments(auditId)
        deletePhotos(auditId)
        deleteAudit(auditId)
    }

    @Insert
    abstract fun storeComment(comment: CommentEntity)

    /**
     * Changes the text only. The type and the audit link stay as they are.
     */
    @Query("UPDATE CommentEntity SET com_comment = :comment WHERE com_id = :commentId")
    abstract fun updateComment(commentId: Long, comment: String)

    /**
     * Groups come in id order, each with its questions.
     */
    @Transaction
    @Query("SELECT * FROM QuestionGroupEntity ORDER BY id")
    abstract fun showQuestionGroups(): Flow<List<QuestionGroupWithRelations>>

    @Transaction
    @Query("SELECT * FROM QuestionGroupEntity WHERE id = :questionGroupId")
    abstract fun showQuestionGroup(questionGroupId: Long): Flow<QuestionGroupWithRelations>

    @Upsert
    abstract fun storeQuestionGroup(questionGroup: QuestionGroupEntity)

    @Upsert
    abstract fun upsertQuestion(question: QuestionEntity)

    /**
     * IGNORE keeps an existing pair without raising an error, so storing the same catalogue again
     * is harmless.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun storeJoin(join: QuestionGroupQuestionJoin)

    /** Stores the question and joins it to its group. */
    @Transaction
    open fun storeQuestion(question: QuestionEntity) {
        upsertQuestion(question)
        storeJoin(QuestionGroupQuestionJoin(question.questionGroupId, question.id))
    }

    /**
     * Removes join rows only. Question rows that are no longer joined stay in QuestionEntity.
     */
    @Query("DELETE FROM QuestionGroupQuestionJoin WHERE groupId = :groupId AND questionId NOT IN (:ids)")
    abstract fun deleteOldQuestions(groupId: Long, ids: List<Long>)

    /**
     * Null when the question has no answer in this audit yet.
     */
    @Query("SELECT * FROM AnswerEntity WHERE ans_audit_id = :auditId AND ans_question_id = :questionId")
    abstract fun getAnswerForQuestion(auditId: Long, questionId: Long): AnswerEntity?

    @Upsert
    abstract fun storeAnswer(answer: AnswerEntity)

    /**
     * Removes group rows only. Their joins and questions are untouched.
     */
    @Query("DELETE FROM QuestionGroupEntity WHERE id NOT IN (:ids)")
    abstract fun deleteOldQuestionGroups(ids: List<Long>)

    @Insert
    abstract fun storePhoto(photo: PhotoEntity)

    @Query("DELETE FROM PhotoEntity WHERE pho_id = :photoId")
    abstract fun deletePhoto(photoId: Long)

    /**
     * Setting a remote path is what marks a photo as uploaded.
     */
    @Query("UPDATE PhotoEntity SET pho_remote_path = :path WHERE pho_id = :photoId")
    abstract fun markPhotoAsSynced(photoId: Long, path: String)
}
