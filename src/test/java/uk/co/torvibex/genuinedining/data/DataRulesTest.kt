package uk.co.torvibex.genuinedining.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import uk.co.torvibex.genuinedining.data.database.dao.AuditDao
import uk.co.torvibex.genuinedining.data.database.dao.VenueDao
import uk.co.torvibex.genuinedining.data.database.model.AuditEntity
import uk.co.torvibex.genuinedining.data.database.model.VenueEntity
import uk.co.torvibex.genuinedining.data.repository.audit.AuditRepository
import uk.co.torvibex.genuinedining.clearFileProviderCache
import uk.co.torvibex.genuinedining.stubs.startStubServer

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * GlobalContext.get() throws if Koin has not been started, so these fields depend on the
     * application starting Koin when Robolectric creates it.
     */
    private val repository = GlobalContext.get().get<AuditRepository>()
    private val auditDao = GlobalContext.get().get<AuditDao>()
    private val venueDao = GlobalContext.get().get<VenueDao>()

    init {
        // JUnit builds a new instance for each test method, so this runs before every test body.
        clearFileProviderCache()
    }

    /**
     * Builds one VenueEntity per id, named "V" plus the id; for example, venues(1, 2) gives V1 and
     * V2.
     */
    private fun venues(vararg ids: Long) = ids.map { VenueEntity(it, "V$it") }

    /**
     * Stores an audit for venueId with id 0 and returns what store returns, which the tests use as
     * the audit's id; the local signature URI and remote path default to null.
     */
    private fun storeAudit(venueId: Long, local: String? = null, remote: String? = null) = auditDao.store(
        AuditEntity(0, venueId, null, "2024-01-01T00:00:00Z", 1.0, 2.0, local, remote, "2024-01-02T00:00:00Z", false, false)
    )

    @Test // updateScore keeps an answer's text and updateText keeps its score
    fun updatesKeepTheOtherField() = runBlocking(Dispatchers.IO) {
        // Venue 1 is stored first because the audit below refers to venue id 1.
        venueDao.storeVenues(venues(1))
        val id = storeAudit(1)
        // The text is written before any score exists for question 7, so the next assertion shows
        // that updateScore left the text in place.
        repository.updateText(id, 7, "dirty")
        repository.updateScore(id, 7, 3)
        assertEquals(3 to "dirty", auditDao.getAnswerForQuestion(id, 7)!!.let { it.score to it.text })
        // A second text update on the already scored answer must keep score 3.
        repository.updateText(id, 7, "clean")
        assertEquals(3 to "clean", auditDao.getAnswerForQuestion(id, 7)!!.let { it.score to it.text })
    }

    @Test // a signature with a remote path is not uploaded again; no local signature throws
    fun networkStoreSignature() = runBlocking(Dispatchers.IO) {
        // The server listens on the app's base_url port, so uploads from the repository land in
        // its objects map.
        val server = startStubServer(context)
        try {
            venueDao.storeVenues(venues(1))
            // The local URI points at a fresh temp .png and the remote path is already set, so the
            // signature looks uploaded.
            storeAudit(1, AppFileProvider.getTempFileUri(context, ".png").toString(), "signatures/old.png")
            // single() fails unless exactly one audit is waiting to sync.
            val audit = auditDao.getAuditsToSync().single()
            repository.networkStoreSignature(audit)
            assertTrue(server.objects.isEmpty())
            assertEquals("signatures/old.png", auditDao.getAuditsToSync().single().audit.remoteSignaturePath)
            val unsigned = audit.copy(audit = audit.audit.copy(localSignatureUri = null, remoteSignaturePath = null))
            // runCatching captures the throw; if nothing were thrown, exceptionOrNull would be
            // null and the check would fail.
            assertTrue(runCatching { repository.networkStoreSignature(unsigned) }.exceptionOrNull() is IllegalArgumentException)
        } finally {
            server.stop()
        }
    }

    @Test // VenueDao.store removes venues missing from the list unless they still have an audit
    fun storeRemovesOldVenuesWithoutAudits() = runBlocking(Dispatchers.IO) {
        venueDao.store(venues(1, 2, 3), emptyList(), emptyList(), emptyList())
        storeAudit(2)
        // The second store lists only venue 1, so venues 2 and 3 are candidates for removal.
        venueDao.store(venues(1), emptyList(), emptyList(), emptyList())
        // Venue 3 has no audit and goes, while venue 2 stays because of its audit; first() takes
        // the flow's current list, which must be ordered 1 then 2.
        assertEquals(listOf(1L, 2L), venueDao.index().first().map { it.venue.id })
    }

    @Test // temp files a day old go, younger ones stay; force removes all
    fun clearTempDirectory() {
        val dir = File(context.cacheDir, "temp").apply { mkdirs() }
        val now = System.currentTimeMillis()
        // One day in milliseconds is 24 × 3600 × 1000 = 86,400,000.
        val day = 24 * 3600 * 1000L
        // This file is already slightly more than a day old when the sweep runs, so it counts as
        // old.
        val old = File(dir, "old.jpg").apply { writeText("x"); setLastModified(now - day) }
        // This file is 60,000 ms, one minute, younger than the one-day cutoff, so the normal sweep
        // keeps it.
        val young = File(dir, "young.jpg").apply { writeText("x"); setLastModified(now - day + 60_000) }
        AppFileProvider.clearTempDirectory(context)
        assertFalse(old.exists())
        assertTrue(young.exists())
        AppFileProvider.clearTempDirectory(context, force = true)
        assertFalse(young.exists())
    }
}
