/*
 * Photo row of an audit on this device, mapped to the domain model or to the audit upload.
 */
package uk.co.torvibex.genuinedining.data.database.model

import androidx.core.net.toUri
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import uk.co.torvibex.genuinedining.data.app.model.Photo
import uk.co.torvibex.genuinedining.data.network.model.request.StoreAuditRequest

@Entity
data class PhotoEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "pho_id") val id: Long,
    @ColumnInfo(name = "pho_audit_id") val auditId: Long,
    @ColumnInfo(name = "pho_local_uri") val localUri: String,
    @ColumnInfo(name = "pho_remote_path") val remotePath: String?,
) {
    fun asPhoto() = Photo(id, localUri.toUri(), remotePath)

    /**
     * A missing remote path becomes an empty string, so photos should be uploaded before the
     * request is built.
     */
    fun asStoreAuditPhoto() = StoreAuditRequest.Photo(remotePath.orEmpty())
}
