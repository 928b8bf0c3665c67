/*
 * Shows a venue's most recent audit, with its date, score and comments, under a title bar with the
 * venue name. It also has one button that starts an audit or continues one in progress. The route
 * composable collects the view model's state and passes it, with the two navigation callbacks, to
 * a private view. The view draws content only once the venue has loaded. A load error opens a
 * dialog whose dismissal navigates back.
 */
package uk.co.torvibex.genuinedining.presentation.lastAudit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.serialization.Serializable
import uk.co.torvibex.bootstrap.ui.theme.Margin
import uk.co.torvibex.genuinedining.presentation.lastAudit.LastAuditViewModel.LastAuditUiState
import uk.co.torvibex.genuinedining.presentation.lastAudit.LastAuditViewModel.VenueState
import uk.co.torvibex.genuinedining.presentation.ui.components.BackButton
import uk.co.torvibex.genuinedining.presentation.ui.components.ErrorDialog
import uk.co.torvibex.genuinedining.presentation.ui.components.LoadingSpinner
import uk.co.torvibex.genuinedining.presentation.ui.components.PrimaryButton
import uk.co.torvibex.genuinedining.presentation.ui.theme.GenuineDiningTheme

/**
 * Serializable value holding the venue id and an optional schedule id, which may be null.
 */
@Serializable
data class LastAudit(val venueId: Long, val scheduleId: Long?)

/**
 * A medium-length date in the device locale. withZone supplies the device's time zone, which the
 * formatter needs to turn a timestamp without a zone into a calendar date.
 */
private val dateFormatter =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault())

@Composable
fun LastAudit(model: LastAuditViewModel, onNavUp: () -> Unit, onStartAudit: () -> Unit) {
    val state by model.uiState.collectAsState()
    LastAuditView(state, onNavUp, onStartAudit)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LastAuditView(state: LastAuditUiState, onNavUp: () -> Unit, onStartAudit: () -> Unit) {
    val venueState = state.venueState
    // The dialog's dismiss goes to onNavUp, so closing the error leaves the screen rather than
    // showing an empty page.
    if (venueState is VenueState.Error) ErrorDialog(venueState.error, onNavUp)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text((venueState as? VenueState.Success)?.venue?.name.orEmpty()) },
                navigationIcon = { BackButton(onNavUp) },
            )
        },
    ) { padding ->
        if (venueState !is VenueState.Success) {
            // Any state other than Success leaves the body empty, and only Loading draws a spinner
            // under the bar.
            if (venueState == VenueState.Loading) LoadingSpinner(Modifier.padding(padding))
            return@Scaffold
        }
        val venue = venueState.venue
        Column(
            Modifier.padding(padding).padding(Margin.MEDIUM).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(Margin.SMALL),
        ) {
            // A null lastAudit means the venue was never audited; the start button is still shown
            // below.
            val last = venue.lastAudit
            if (last == null) {
                Text("No audit yet")
            } else {
                Text("Last audit: ${dateFormatter.format(last.dateTime)}", style = GenuineDiningTheme.typography.headline)
                // A missing score prints "-", so an audit stored without a score still renders.
                Text("Score: ${last.score ?: "-"}")
                last.comments.forEach { Text(it.comment) }
            }
            PrimaryButton(onStartAudit, Modifier.fillMaxWidth()) {
                // The same callback serves both labels; only the text depends on whether an audit
                // is already in progress.
                Text(if (venue.hasAuditInProgress) "Continue audit" else "Start audit")
            }
        }
    }
}
