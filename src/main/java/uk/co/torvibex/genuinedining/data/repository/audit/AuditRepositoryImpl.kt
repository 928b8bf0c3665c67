/*
 * Keeps audits, their answers and comments, and question groups in the local database, and
 * exchanges them with the server and S3. Reads come back as database flows that skip repeated
 * emissions and are mapped to app models with asAudit and asQuestionGroup. A sync pass takes
 * audits from getAuditsToSync, uploads each signature, sends the audit to the venue API, and then
 * either deletes the audit with its local files or marks it as failed. Once a signature is
 * uploaded its remote path is saved on the audit, so a repeated sync skips the upload.
 */
package uk.co.torvibex.genuinedining.data.repository.audit

import android.app.Application
import android.location.Location
import android.net.Uri
import androidx.core.net.toUri
import aws.sdk.kotlin.services.s3.S3Client
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import uk.co.torvibex.bootstrap.data.network.models.handleServerError
import uk.co.torvibex.bootstrap.data.network.toServerDateTime
import uk.co.torvibex.genuinedining.data.AppFileProvider
import uk.co.torvibex.genuinedining.data.app.model.Audit
import uk.co.torvibex.genuinedining.data.app.model.QuestionGroup
import uk.co.torvibex.genuinedining.data.database.dao.AuditDao
import uk.co.torvibex.genuinedining.data.database.model.AnswerEntity
import uk.co.torvibex.genuinedining.data.database.model.AuditEntity
import uk.co.torvibex.genuinedining.data.database.model.AuditWithRelations
import uk.co.torvibex.genuinedining.data.database.model.CommentEntity
import uk.co.torvibex.genuinedining.data.network.model.response.NetworkQuestionGroup
import uk.co.torvibex.genuinedining.data.network.request.QuestionApi
import uk.co.torvibex.genuinedining.data.network.request.VenueApi

/**
 * The application is used only as the context for AppFileProvider uploads and deletions, and the
 * S3 client only for the signature upload.
 */
class AuditRepositoryImpl(
    private val venueApi: VenueApi,
    private val questionApi: QuestionApi,
    private val auditDao: AuditDao,
    private val application: Application,
    private val s3Client: S3Client
) : AuditRepository {

    override fun hasInProgress(venueId: Long) = auditDao.hasInProgress(venueId)

    /**
     * Show an audit
     */
    override fun show(auditId: Long): Flow<Audit> = auditDao.show(auditId)
        .distinctUntilChanged().map { auditWithRelations ->
            auditWithRelations.asAudit()
        }

    /**
     * Show the audit for a venue
     */
    override fun showForVenue(venueId: Long): Flow<Audit> = auditDao.showForVenue(venueId)
        .distinctUntilChanged().map { auditWithRelations ->
            auditWithRelations.asAudit()
        }

    override fun store(venueId: Long, scheduleId: Long?) {
        val nowTimestamp = Instant.now()
        // The id is 0, and every completion, location, signature and sync field starts null or
        // false; complete and the sync methods set them later.
        val auditEntity = AuditEntity(
            id = 0,
            venueId = venueId,
            scheduleId = scheduleId,
            createdAt = nowTimestamp.toServerDateTime(),
            completedAt = null,
            latitude = null,
            longitude = null,
            remoteSignaturePath = null,
            localSignatureUri = null,
            hasSynced = false,
            hasFailedSync = false
        )

        auditDao.store(auditEntity)
    }

    override fun complete(auditId: Long, location: Location, signature: Uri) {
        // The signature is stored as its Uri string, and networkStoreSignature and delete parse it
        // back with toUri.
        auditDao.complete(auditId, location.latitude, location.longitude, signature.toString())
    }

    override fun getAuditsToSync(): List<AuditWithRelations> = auditDao.getAuditsToSync()

    override suspend fun networkStoreSignature(audit: AuditWithRelations) {
        // A saved remote path means a previous sync already uploaded this signature, so a retry
        // does not upload it again.
        if (audit.audit.remoteSignaturePath != null) return

        // An audit that reaches sync without a local signature fails here before anything is
        // uploaded.
        val localSignatureUri = audit.audit.localSignatureUri
            ?: throw IllegalArgumentException("Signature was null")

        val uri = localSignatureUri.toUri()
        // The S3 key reuses the local file name, so a Uri ending in sig_7.png is uploaded as
        // signatures/sig_7.png.
        val filePath = "signatures/${uri.lastPathSegment}"
        AppFileProvider.upload(application, s3Client, uri, filePath)

        // This runs only after the upload returns. If the upload throws, the remote path stays
        // null and the next sync tries again.
        auditDao.markSignatureAsSynced(audit.audit.id, filePath)
    }

    override suspend fun networkStore(audit: AuditWithRelations) {
        val response = venueApi.storeAudit(audit.venue.id, audit.asStoreAuditRequest())

        // A failed response becomes a thrown error built from the error body, so the caller's sync
        // step stops for this audit.
        if (!response.isSuccessful) {
            throw response.errorBody().handleServerError()
        }
    }

    override fun markAsFailed(auditId: Long) {
        auditDao.markAsFailed(auditId)
    }

    override fun delete(audit: AuditWithRelations) {
        // The local signature and photo files are removed before the database row, since their
        // Uris are read from the audit that is about to be deleted.
        audit.audit.localSignatureUri?.toUri()?.let { AppFileProvider.deleteFile(application, it) }
        audit.photos?.forEach { AppFileProvider.deleteFile(application, it.localUri.toUri()) }

        auditDao.delete(audit.audit.id)
    }

    override fun storeComment(comment: CommentEntity) {
        auditDao.storeComment(comment)
    }

    override fun updateComment(commentId: Long, comment: String) {
        auditDao.updateComment(commentId, comment)
    }

    /**
     * Show all the Question Groups locally
     */
    override fun questionGroupsIndex(): Flow<List<QuestionGroup>> = auditDao.showQuestionGroups()
        .distinctUntilChanged().map { questionGroupWithRelationsList ->
            questionGroupWithRelationsList.map { questionGroupWithRelations ->
                questionGroupWithRelations.asQuestionGroup()
            }
        }

    override fun showQuestionGroup(questionGroupId: Long): Flow<QuestionGroup> =
        auditDao.showQuestionGroup(questionGroupId)
            .distinctUntilChanged().map { questionGroupWithRelations ->
                questionGroupWithRelations.asQuestionGroup()
            }

    /**
     * Get all the QuestionGroups from the server
     */
    override suspend fun networkQuestionGroupIndex(): List<NetworkQuestionGroup> =
        questionApi.index().let { response ->
            if (response.isSuccessful) {
                // A successful response with a null body also reaches the elvis branch, so both
                // cases throw the error built from the error body.
                response.body()
            } else {
                null
            } ?: throw response.errorBody().handleServerError()
        }

    /**
     * Store a question group and its questions locally, removing questions no longer in the group
     */
    override fun storeQuestionGroup(questionGroup: NetworkQuestionGroup) {
        // The group is stored before its questions, and stale questions are pruned last. For
        // example, if the server sends questions 1 and 2 while 1, 2 and 3 are stored, then 1 and 2
        // are written and 3 is removed.
        auditDao.storeQuestionGroup(questionGroup.asEntity())

        questionGroup.questions.forEach { question ->
            auditDao.storeQuestion(question.asEntity())
        }

        auditDao.deleteOldQuestions(
            questionGroup.id,
            questionGroup.questions.map { it.id }
        )
    }

    /**
     * Update the score for an answer
     */
    override fun updateScore(auditId: Long, questionId: Long, score: Int) {
        // Each audit and question pair has a single answer row. Copying the existing row keeps its
        // text when only the score changes, so a text of "Clean" survives when the score is set to
        // 4.
        val existingAnswer = auditDao.getAnswerForQuestion(auditId, questionId)

        if (existingAnswer != null) {
            auditDao.storeAnswer(existingAnswer.copy(score = score))
        } else {
            auditDao.storeAnswer(
                AnswerEntity(
                    id = 0,
                    auditId = auditId,
                    questionId = questionId,
                    score = score,
                    text = null
                )
            )
        }
    }

    /**
     * Update the text for an answer
     */
    override fun updateText(auditId: Long, questionId: Long, text: String) {
        // This mirrors updateScore, so a score that was already saved is kept when the text is
        // set, and a new row starts with a null score.
        val existingAnswer = auditDao.getAnswerForQuestion(auditId, questionId)

        if (existingAnswer != null) {
            auditDao.storeAnswer(existingAnswer.copy(text = text))
        } else {
            auditDao.storeAnswer(
                AnswerEntity(
                    id = 0,
                    auditId = auditId,
                    questionId = questionId,
                    score = null,
                    text = text
                )
            )
        }
    }

    override fun deleteOldQuestionGroups(ids: List<Long>) {
        auditDao.deleteOldQuestionGroups(ids)
    }

}
