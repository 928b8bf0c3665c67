package uk.co.torvibex.genuinedining.presentation.audit

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Top app bar title: the venue name, once the audit has loaded.
internal class VenueNameContent(
  private val state: AuditViewModel.AuditUiState,
) {
  @Composable
  operator fun invoke() {
    // The safe cast gives null for any state but Success, so nothing is shown until the audit
    // loads.
    val title = ((state.auditState as? AuditViewModel.AuditState.Success))?.audit?.venueName
    if (title != null) {
      Text(text = title)
    }
  }
}
