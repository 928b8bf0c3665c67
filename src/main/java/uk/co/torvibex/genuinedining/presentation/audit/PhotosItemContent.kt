/*
 * Shows the photo-count row of the audit grid and opens the gallery by setting a flag. The flag is
 * a MutableState owned by the caller, so whatever reads it reacts when this row sets it to true.
 * galleryItem builds the class and invokes it in the grid item scope.
 */
package uk.co.torvibex.genuinedining.presentation.audit

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import uk.co.torvibex.genuinedining.R

// Grid row showing how many photos were added; opens the gallery on click.
internal class PhotosItemContent(
  private val state: AuditViewModel.AuditUiState,
  private val showGallery: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(
    itemScope: LazyGridItemScope,
  ) {
    // The cast throws unless the audit state is Success.
    val photosSize = (state.auditState as
        AuditViewModel.AuditState.Success).audit.photos.size
    // A count of 3 picks the plural text for three images, while 0 falls back to the separate
    // no-images string.
    val text = if (photosSize > 0) {
      pluralStringResource(R.plurals.x_images_added, photosSize, photosSize)
    } else {
      stringResource(R.string.no_images_added)
    }
    val hasPhotos = photosSize > 0
    // The arrow appears only when there are photos, but a click sets the gallery flag in either
    // case.
    AuditItemRow(title = text, onItemClick = { showGallery.value = true }, showTrailingContent =
        hasPhotos, trailingContent = {
          Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
        })
  }
}

@Composable
internal fun LazyGridItemScope.galleryItem(
  state: AuditViewModel.AuditUiState,
  showGallery: MutableState<Boolean>,
) = PhotosItemContent(state, showGallery)(this)
