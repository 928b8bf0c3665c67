/*
 * Loads one venue when the view model is built and exposes the outcome as observable UI state.
 * Construction sets Loading, then a coroutine on the given dispatcher collects the repository's
 * venue flow, writing Success for each emitted venue or Error if the flow throws.
 */
package uk.co.torvibex.genuinedining.presentation.lastAudit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uk.co.torvibex.genuinedining.data.app.model.Venue
import uk.co.torvibex.genuinedining.data.repository.venue.VenueRepository

class LastAuditViewModel(
    private val venueId: Long,
    private val venueRepository: VenueRepository,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : ViewModel() {

    data class LastAuditUiState(val venueState: VenueState = VenueState.Idle)

    sealed interface VenueState {
        /**
         * Replaced by Loading during construction, so collectors of uiState never observe it.
         */
        data object Idle : VenueState
        data object Loading : VenueState
        data class Success(val venue: Venue) : VenueState
        data class Error(val error: Throwable) : VenueState
    }

    private val _uiState: MutableStateFlow<LastAuditUiState> = MutableStateFlow(LastAuditUiState())
    val uiState: StateFlow<LastAuditUiState> = _uiState.asStateFlow()

    init {
        _uiState.update { currentUiState ->
            currentUiState.copy(
                venueState = VenueState.Loading
            )
        }
        viewModelScope.launch(ioDispatcher) {
            // Each emission overwrites the state with Success; after an exception, catch sets
            // Error and collection ends with no retry.
            venueRepository.show(venueId)
                .catch { th ->
                    _uiState.update { currentUiState ->
                        currentUiState.copy(
                            venueState = VenueState.Error(th)
                        )
                    }
                }
                .collect { newVenue ->
                    _uiState.update { currentUiState ->
                        currentUiState.copy(
                            venueState = VenueState.Success(newVenue)
                        )
                    }
                }
        }
    }
}
