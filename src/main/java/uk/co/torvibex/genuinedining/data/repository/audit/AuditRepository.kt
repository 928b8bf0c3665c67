/*
 * The audit operations the app needs, both on the device and against the server. The Flow methods
 * supply the screens, the suspend methods are the network calls, and the rest change or read
 * stored audits, answers, comments and question groups. The methods that take an
 * AuditWithRelations expect rows as getAuditsToSync returns them.
 */
package uk.co.torvibex.genuinedining.data.repository.audit

import android.location.Location
import android.net.Uri
import kotlinx.coroutines.flow.Flow
import uk.co.torvibex.genuinedining.data.app.model.Audit
import uk.co.torvibex.genuinedining.data.app.model.QuestionGroup
import uk.co.torvibex.genuinedining.data.database.model.AuditWithRelations
import uk.co.torvibex.genuinedining.data.database.model.CommentEntity
import uk.co.torvibex.genuinedining.data.network.model.response.NetworkQuestionGroup

interface AuditRepository {
    /**
     * Returns immediately with a Boolean.
     */
    fun hasInProgress(venueId: Long): Boolean
    fun show(auditId: Long): Flow<Audit>
    fun showForVenue(venueId: Long): Flow<Audit>
    fun store(venueId: Long, scheduleId: Long?)
    fun complete(auditId: Long, location: Location, signature: Uri)
    fun getAuditsToSync(): List<AuditWithRelations>
    /**
     * Suspends for the upload.
     */
    suspend fun networkStoreSignature(audit: AuditWithRelations)
    suspend fun networkStore(audit: AuditWithRelations)
    fun markAsFailed(auditId: Long)
    fun delete(audit: AuditWithRelations)
    fun storeComment(comment: CommentEntity)
    fun updateComment(commentId: Long, comment: String)
    fun questionGroupsIndex(): Flow<List<QuestionGroup>>
    fun showQuestionGroup(questionGroupId: Long): Flow<QuestionGroup>
    /**
     * Returns the server's question groups.
     */
    suspend fun networkQuestionGroupIndex(): List<NetworkQuestionGroup>
    fun storeQuestionGroup(questionGroup: NetworkQuestionGroup)
    fun updateScore(auditId: Long, questionId: Long, score: Int)
    fun updateText(auditId: Long, questionId: Long, text: String)
    fun deleteOldQuestionGroups(ids: List<Long>)
}
