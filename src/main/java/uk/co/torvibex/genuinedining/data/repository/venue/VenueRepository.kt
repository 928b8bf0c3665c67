/*
 * Serves the venue list, search and single venue from Room as Flows of domain models. networkIndex
 * refreshes them from the server. Screens never read the network directly; a refresh writes to
 * Room, and the Flows then emit the new data.
 */
package uk.co.torvibex.genuinedining.data.repository.venue

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import uk.co.torvibex.bootstrap.data.network.models.bodyOrThrow
import uk.co.torvibex.genuinedining.data.app.model.CommentType
import uk.co.torvibex.genuinedining.data.app.model.Venue
import uk.co.torvibex.genuinedining.data.app.model.VenueIndex
import uk.co.torvibex.genuinedining.data.database.dao.VenueDao
import uk.co.torvibex.genuinedining.data.database.model.CommentEntity
import uk.co.torvibex.genuinedining.data.network.request.VenueApi

class VenueRepository(private val venueApi: VenueApi, private val venueDao: VenueDao) {
    fun index(): Flow<List<VenueIndex>> = venueDao.index().map { venues -> venues.map { it.asVenueIndex() } }

    fun search(query: String): Flow<List<VenueIndex>> =
        venueDao.search(query).map { venues -> venues.map { it.asVenueIndex() } }

    fun show(venueId: Long): Flow<Venue> = venueDao.show(venueId).map { it.asVenue() }

    /**
     * Get the venues from the server and store them locally
     */
    suspend fun networkIndex() {
        // A failed response throws here, before the database is touched.
        val venues = venueApi.index().bodyOrThrow()
        // Each last audit's good remarks become GOOD comments and its improve remarks become BAD
        // ones. They have id 0 so Room generates ids, no audit id, and a link to the last audit.
        // For example, good ["Clean"] with improve ["Slow", "Cold"] gives three rows.
        venueDao.store(
            venues.map { it.asEntity() },
            venues.mapNotNull { venue -> venue.schedule?.asEntity(venue.id) },
            venues.mapNotNull { venue -> venue.lastAudit?.asEntity(venue.id) },
            venues.mapNotNull { it.lastAudit }.flatMap { audit ->
                audit.good.map { CommentEntity(0L, null, CommentType.GOOD.value, it, audit.id) } +
                    audit.improve.map { CommentEntity(0L, null, CommentType.BAD.value, it, audit.id) }
            },
        )
    }
}
