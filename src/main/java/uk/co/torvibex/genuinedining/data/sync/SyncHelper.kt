package uk.co.torvibex.genuinedining.data.sync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.torvibex.genuinedining.data.repository.audit.AuditRepository
import uk.co.torvibex.genuinedining.data.repository.photo.PhotoRepository
import uk.co.torvibex.genuinedining.data.repository.venue.VenueRepository

class SyncHelper(
    private val auditRepository: AuditRepository,
    private val venueRepository: VenueRepository,
    private val photoRepository: PhotoRepository,
) {
    /**
     * Question groups and venues from the server, then each completed audit: its files uploaded
     * first, then the audit, read again with their remote paths, sent and deleted. An audit that
     * fails any step is marked as failed and retried on the next sync. Safe to call from the main thread.
     */
    suspend fun fullSync() = withContext(Dispatchers.IO) {
        val questionGroups = auditRepository.networkQuestionGroupIndex()
        questionGroups.forEach { auditRepository.storeQuestionGroup(it) }
        auditRepository.deleteOldQuestionGroups(questionGroups.map { it.id })

        venueRepository.networkIndex()

        val failed = auditRepository.getAuditsToSync().filterNot { audit ->
            runCatching {
                auditRepository.networkStoreSignature(audit)
                audit.photos?.forEach { photoRepository.networkStore(it) }
            }.isSuccess
        }.map { it.audit.id }

        auditRepository.getAuditsToSync().filterNot { it.audit.id in failed }.forEach { audit ->
            runCatching {
                auditRepository.networkStore(audit)
                auditRepository.delete(audit)
            }.onFailure { auditRepository.markAsFailed(audit.audit.id) }
        }
        failed.forEach { auditRepository.markAsFailed(it) }
    }
}
