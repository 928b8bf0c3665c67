/*
 * Holds the home screen's state in one StateFlow that two coroutines started at construction both
 * write to. One collects the venue index from the repository into venues. The other runs a single
 * full sync and records how it ended in syncState. The state starts as Loading, so the sync shows
 * from the first frame. Both coroutines set syncState on their own, so whichever writes last
 * decides what is shown.
 */
package uk.co.torvibex.genuinedining.presentation.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uk.co.torvibex.genuinedining.data.app.model.VenueIndex
import uk.co.torvibex.genuinedining.data.repository.session.SessionRepository
import uk.co.torvibex.genuinedining.data.repository.venue.VenueRepository
import uk.co.torvibex.genuinedining.data.sync.SyncHelper

class HomeViewModel(
    venueRepository: VenueRepository,
    syncHelper: SyncHelper,
    private val sessionRepository: SessionRepository,
) : ViewModel() {

    // venues is null until the first list arrives
    data class HomeUiState(
        val venues: List<VenueIndex>? = null,
        val syncState: SyncState = SyncState.Idle,
    )

    /**
     * Idle means no sync is in progress and no error is waiting to be dismissed. Error carries the
     * throwable for the error dialog.
     */
    sealed interface SyncState {
        data object Idle : SyncState
        data object Loading : SyncState
        data object Success : SyncState
        data class Error(val error: Throwable) : SyncState
    }

    /**
     * Starts in Loading rather than the Idle default because the sync below is launched at once.
     */
    private val _uiState = MutableStateFlow(HomeUiState(syncState = SyncState.Loading))
    val uiState = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // The index flow keeps emitting, so venues follow later changes to the stored list. A
            // failure replaces venues with an empty list, so the screen stops waiting, and it also
            // reports the error.
            venueRepository.index()
                .catch { e -> _uiState.update { it.copy(venues = emptyList(), syncState = SyncState.Error(e)) } }
                .collect { v -> _uiState.update { it.copy(venues = v) } }
        }
        viewModelScope.launch {
            // runCatching turns any thrown failure into SyncState.Error instead of letting it end
            // viewModelScope's coroutine.
            val result = runCatching { syncHelper.fullSync() }
                .fold({ SyncState.Success }, { SyncState.Error(it) })
            _uiState.update { it.copy(syncState = result) }
        }
    }

    /**
     * Clears only syncState; the venue list stays as it is.
     */
    fun onDismissError() = _uiState.update { it.copy(syncState = SyncState.Idle) }

    /**
     * Passes straight to the repository; nothing in this model's state changes here.
     */
    fun onLogout() = sessionRepository.logout()
}
