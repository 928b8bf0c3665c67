/*
 * Stores and deletes an audit's photo rows, and uploads a photo's file to S3 storage. The remote
 * path is written to the row only after the upload call returns, so the row records whether the
 * photo has been sent.
 */
package uk.co.torvibex.genuinedining.data.repository.photo

import android.app.Application
import androidx.core.net.toUri
import aws.sdk.kotlin.services.s3.S3Client
import uk.co.torvibex.genuinedining.data.AppFileProvider
import uk.co.torvibex.genuinedining.data.database.dao.AuditDao
import uk.co.torvibex.genuinedining.data.database.model.PhotoEntity

class PhotoRepository(
    private val auditDao: AuditDao,
    private val application: Application,
    private val s3Client: S3Client,
) {
    fun store(photo: PhotoEntity) = auditDao.storePhoto(photo)

    fun delete(photoId: Long) = auditDao.deletePhoto(photoId)

    /**
     * Uploads a photo that has no remote path yet, under photos/<its file name>.
     */
    suspend fun networkStore(photo: PhotoEntity) {
        // Photos that already have a remote path are skipped, so a repeated sync does not upload
        // them again.
        if (photo.remotePath != null) return

        val uri = photo.localUri.toUri()
        // For example, a local URI ending in IMG_1.jpg gives the key photos/IMG_1.jpg.
        val filePath = "photos/${uri.lastPathSegment}"
        AppFileProvider.upload(application, s3Client, uri, filePath)
        // If the upload throws, this line is not reached and the photo stays pending.
        auditDao.markPhotoAsSynced(photo.id, filePath)
    }
}
