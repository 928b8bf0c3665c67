/*
 * Venue list screen. Home takes its view model from Koin by default and passes the state and
 * handlers to HomeView. HomeView shows a spinner until venues exist, an empty message for an empty
 * list, or otherwise a list keyed by venue id. Each venue row can start an audit, and the top bar
 * offers search and sign out. A sync error shows a dialog that is dismissed through the view
 * model.
 */
package uk.co.torvibex.genuinedining.presentation.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import kotlinx.serialization.Serializable
import org.koin.androidx.compose.koinViewModel
import uk.co.torvibex.bootstrap.ui.theme.Margin
import uk.co.torvibex.genuinedining.presentation.home.HomeViewModel.HomeUiState
import uk.co.torvibex.genuinedining.presentation.home.HomeViewModel.SyncState
import uk.co.torvibex.genuinedining.presentation.ui.components.EmptyState
import uk.co.torvibex.genuinedining.presentation.ui.components.ErrorDialog
import uk.co.torvibex.genuinedining.presentation.ui.components.LoadingSpinner
import uk.co.torvibex.genuinedining.presentation.ui.components.VenueItem
import uk.co.torvibex.genuinedining.presentation.ui.theme.GenuineDiningTheme

/**
 * Destination with no arguments, hence a data object.
 */
@Serializable
data object Home

@Composable
fun Home(
    model: HomeViewModel = koinViewModel(),
    onSearch: () -> Unit,
    onStartAudit: (venueId: Long, scheduleId: Long?) -> Unit,
) {
    val state by model.uiState.collectAsState()
    // Logout and error dismissal go straight to the view model, while search and starting an audit
    // are left to the caller.
    HomeView(state, onSearch, model::onLogout, model::onDismissError, onStartAudit)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeView(
    state: HomeUiState,
    onSearch: () -> Unit,
    onLogout: () -> Unit,
    onDismissError: () -> Unit,
    onStartAudit: (venueId: Long, scheduleId: Long?) -> Unit,
) {
    // A failed sync keeps the stored list on screen
    (state.syncState as? SyncState.Error)?.let { ErrorDialog(it.error, onDismissError) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Venues") },
                actions = {
                    // White on the primary bar
                    val onBar = ButtonDefaults.textButtonColors(contentColor = GenuineDiningTheme.colors.white)
                    TextButton(onClick = onSearch, colors = onBar) { Text("Search") }
                    TextButton(onClick = onLogout, colors = onBar) { Text("Sign out") }
                },
            )
        },
    ) { padding ->
        val modifier = Modifier.padding(padding).fillMaxSize()
        // The null check must come first, so the isEmpty branch can smart-cast venues to non-null.
        when {
            // A null list means no venues have loaded yet, unlike an empty one.
            state.venues == null -> LoadingSpinner(modifier)
            state.venues.isEmpty() -> EmptyState(modifier, "No venues")
            else -> LazyColumn(modifier) {
                // Keyed by id, so rows keep their identity when the list is reordered or updated.
                items(state.venues, key = { it.id }) { venue ->
                    Column(Modifier.padding(vertical = Margin.SMALL)) {
                        // The error-coloured Overdue label sits above the venue row, inside the
                        // same padded column.
                        if (venue.isOverdue) {
                            Text(
                                "Overdue",
                                Modifier.padding(horizontal = Margin.MEDIUM),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        // Passes the schedule id, or null when the venue has no schedule.
                        VenueItem(venue) { onStartAudit(venue.id, venue.schedule?.id) }
                    }
                }
            }
        }
    }
}
