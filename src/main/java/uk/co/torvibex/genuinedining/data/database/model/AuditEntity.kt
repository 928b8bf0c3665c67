/*
 * Room table row for one audit of a venue, holding its timestamps, optional coordinates, signature
 * references and sync flags.
 */
package uk.co.torvibex.genuinedining.data.database.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * The schedule link becomes null when its schedule row is deleted. The venue key keeps Room's
 * default NO_ACTION, so while foreign keys are enforced, a venue that still has audits cannot be
 * deleted.
 */
@Entity(
    foreignKeys = [
        ForeignKey(
            entity = VenueEntity::class,
            parentColumns = ["id"],
            childColumns = ["aud_venue_id"]
        ),
        ForeignKey(
            entity = ScheduleEntity::class,
            parentColumns = ["id"],
            childColumns = ["aud_schedule_id"],
            onDelete = ForeignKey.SET_NULL
        )
    ]
)
/**
 * createdAt is kept as text and parsed only when an Audit is built, and the remote signature path,
 * not the local URI, is what goes into the upload request.
 */
data class AuditEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "aud_id") val id: Long,
    @ColumnInfo(name = "aud_venue_id") val venueId: Long,
    @ColumnInfo(name = "aud_schedule_id") val scheduleId: Long?,
    @ColumnInfo(name = "aud_created_at") val createdAt: String,
    @ColumnInfo(name = "aud_latitude") val latitude: Double?,
    @ColumnInfo(name = "aud_longitude") val longitude: Double?,
    @ColumnInfo(name = "aud_local_signature_uri") val localSignatureUri: String?,
    @ColumnInfo(name = "aud_remote_signature_path") val remoteSignaturePath: String?,
    @ColumnInfo(name = "aud_completed_at") val completedAt: String?,
    @ColumnInfo(name = "aud_has_synced") val hasSynced: Boolean,
    @ColumnInfo(name = "aud_has_failed_sync") val hasFailedSync: Boolean,
)
