/*
 * Holds a back-click callback so that invoking the object renders BackButton with that callback.
 */
package uk.co.torvibex.genuinedining.presentation.audit

import androidx.compose.runtime.Composable
import uk.co.torvibex.genuinedining.presentation.ui.components.BackButton

internal class BackButtonContent(
  private val onBackClick: () -> Unit,
) {
  @Composable
  operator fun invoke() {
    BackButton(onClick = onBackClick)
  }
}
