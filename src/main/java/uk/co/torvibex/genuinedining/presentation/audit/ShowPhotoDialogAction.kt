/*
 * Opens the photo dialog by setting a caller-owned MutableState flag, so the dialog's visibility
 * follows whatever code reads it.
 */
package uk.co.torvibex.genuinedining.presentation.audit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Top app bar action that opens the photo dialog.
internal class ShowPhotoDialogAction(
  private val showPhotoDialog: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(
    rowScope: RowScope,
  ) {
    // The click only sets the flag to true and never resets it to false.
    IconButton(onClick = { showPhotoDialog.value = true }) {
      Icon(imageVector = Icons.Default.Add, contentDescription = null)
    }
  }
}
