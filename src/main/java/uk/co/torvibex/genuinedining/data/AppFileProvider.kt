/*
 * Manages image files through a FileProvider: temporary files under the cache directory, kept
 * copies in named folders of internal storage, in-place shrinking of images, and upload to S3.
 * Each file gets a prefix plus a random part from createTempFile. It is handed out as a content
 * Uri under the package-name-plus-.fileprovider authority. Deletion goes back through the content
 * resolver and also revokes granted Uri permissions. Temp files are swept by age, while persisted
 * folders are only emptied on request.
 */
package uk.co.torvibex.genuinedining.data

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import aws.sdk.kotlin.services.s3.S3Client
import aws.sdk.kotlin.services.s3.model.PutObjectRequest
import aws.smithy.kotlin.runtime.content.asByteStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.max
import uk.co.torvibex.genuinedining.R

class AppFileProvider : FileProvider(R.xml.filepaths) {
    companion object {
        private const val TAG = "FILE"

        /**
         * Upper bound in bytes for processed JPEG output: 5 × 1024 × 1024 = 5,242,880.
         */
        private const val MAX_IMAGE_SIZE = 5 * 1024 * 1024

        private const val MAX_IMAGE_DIMENSION = 1024

        /**
         * One day: 24 × 3600 × 1000 = 86,400,000 ms. A non-forced sweep keeps temp files younger
         * than this.
         */
        private const val MIN_TEMP_AGE_MS = 24 * 3600 * 1000

        private const val DIR_TEMP = "temp"

        const val DIR_AUDIT_PHOTOS = "audit_photos"

        private fun getAuthority(context: Context) = context.packageName + ".fileprovider"

        /**
         * Creates the folder if needed. The random part after the seconds timestamp keeps two
         * calls within the same second distinct.
         */
        private fun createFile(context: Context, dir: String, suffix: String = ".jpg"): File {
            val timeStamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))
            val cacheDir = File(context.filesDir, dir).also { it.mkdir() }
            return File.createTempFile("${timeStamp}_", suffix, cacheDir)
        }

        fun getTempFileUri(context: Context, suffix: String = ".jpg"): Uri {
            val cacheDir = File(context.cacheDir, DIR_TEMP).also { it.mkdir() }
            val file = File.createTempFile("temp_", suffix, cacheDir)
            return getUriForFile(context, getAuthority(context), file)
        }

        /**
         * Copies the bytes into a new file under filesDir/dir and returns its Uri. The source is
         * deleted only after the copy, so delete = true acts as a move.
         */
        fun persistFile(context: Context, imagePath: Uri, dir: String, delete: Boolean = false): Uri {
            val dst = createFile(context, dir)
            context.contentResolver.openInputStream(imagePath)?.use {
                dst.outputStream().use { out -> it.copyTo(out) }
            }

            if (delete) deleteFile(context, imagePath)

            return getUriForFile(context, getAuthority(context), dst)
        }

        /**
         * From API 28 decodes with ImageDecoder and asks for a mutable bitmap. Older versions use
         * the MediaStore call.
         */
        fun getBitmap(context: Context, uri: Uri): Bitmap =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, _, _ ->
                    decoder.isMutableRequired = true
                }
            else
                @Suppress("DEPRECATION")
                MediaStore.Images.Media.getBitmap(context.contentResolver, uri)

        fun storeBitmap(context: Context, dir: String, bitmap: Bitmap): Uri {
            val dst = createFile(context, dir)
            dst.outputStream().use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
            }

            return getUriForFile(context, getAuthority(context), dst)
        }

        /**
         * Deleting through the resolver routes content Uris to this provider. The revoke removes
         * read and write grants given out for the Uri.
         */
        fun deleteFile(context: Context, uri: Uri) {
            context.contentResolver.delete(uri, null, null)
            context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION + Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

        /**
         * Selects files by last-modified age against MIN_TEMP_AGE_MS, or every file when force is
         * true. Any failure is logged and ends the sweep without propagating.
         */
        fun clearTempDirectory(context: Context, force: Boolean = false) {
            try {
                File(context.cacheDir, DIR_TEMP).listFiles()?.filterNotNull()?.filter {
                    force ||
                        (Instant.now().toEpochMilli() - it.lastModified() >= MIN_TEMP_AGE_MS)
                }?.forEach {
                    val uri = getUriForFile(context, getAuthority(context), it)
                    deleteFile(context, uri)
                }
            } catch (e: Throwable) {
                Log.e(TAG, "Error when deleting temp files", e)
            }
        }

        /**
         * Deletes every entry in filesDir/dir regardless of age, logging instead of throwing on
         * failure.
         */
        fun clearDirectory(context: Context, dir: String) {
            try {
                File(context.filesDir, dir).listFiles()?.filterNotNull()?.forEach {
                    val uri = getUriForFile(context, getAuthority(context), it)
                    deleteFile(context, uri)
                }
            } catch (e: Throwable) {
                Log.e(TAG, "Error when deleting files", e)
            }
        }

        /**
         * Decoding and compression finish in memory before the output stream at uri is opened, so
         * the image is overwritten in place only once the JPEG bytes exist.
         */
        fun processImage(context: Context, uri: Uri) {
            val bitmap = getBitmap(context, uri)

            val newBitmap = resizeBitmap(bitmap)
            val bmpStream = ByteArrayOutputStream()
            compressBitmap(newBitmap, bmpStream)

            context.contentResolver.openOutputStream(uri)?.use {
                bmpStream.writeTo(it)
            }
        }

        private fun resizeBitmap(bitmap: Bitmap): Bitmap {
            val (width, height) = bitmap.width to bitmap.height
            // Maps the longer side to MAX_IMAGE_DIMENSION. For 4000×3000, scale = 1024/4000 =
            // 0.256, giving 1024×768. For 800×600, scale = 1.28 and the bitmap is returned
            // unchanged.
            val scale = MAX_IMAGE_DIMENSION / max(width, height).toFloat()

            return if (scale >= 1.0f)
                bitmap
            else
                Bitmap.createScaledBitmap(bitmap, (width * scale).toInt(), (height * scale).toInt(), true)
        }

        // Lowers the JPEG quality in steps of 5 until the output fits MAX_IMAGE_SIZE
        private fun compressBitmap(bitmap: Bitmap, bmpStream: ByteArrayOutputStream) {
            // The first check uses the bitmap's in-memory size, not a JPEG size. If that fits, a
            // single pass at quality 95 is written; otherwise the loop measures the real output.
            var size = bitmap.allocationByteCount
            var quality = 95

            if (size <= MAX_IMAGE_SIZE) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bmpStream)
            } else {
                // Tries quality 95, 90, … down to 10 at most, stopping once the output fits or
                // after the quality 10 attempt.
                while (size > MAX_IMAGE_SIZE && quality > 5) {
                    // Reset empties the buffer so each attempt replaces the previous one. Closing
                    // a ByteArrayOutputStream has no effect, so it stays writable.
                    bmpStream.use {
                        it.flush()
                        it.reset()
                    }
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bmpStream)
                    size = bmpStream.size()
                    quality -= 5
                }
            }
        }

        /**
         * Streams the content at uri as a PutObject body keyed by path. The input stream stays
         * open until putObject returns.
         */
        suspend fun upload(context: Context, s3Client: S3Client, uri: Uri, path: String) {
            context.contentResolver.openInputStream(uri).use { stream ->
                val request = PutObjectRequest {
                    bucket = "example-app-bucket"
                    key = path
                    body = stream?.asByteStream()
                }
                s3Client.putObject(request)
            }
        }
    }
}
