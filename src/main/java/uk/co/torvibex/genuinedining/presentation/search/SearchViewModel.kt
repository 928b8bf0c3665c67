/*
 * Searches venues as the user types and keeps the query and the result state in one StateFlow.
 * Each query change cancels the collection for the previous query before doing anything else. A
 * blank query resets the results to Idle without searching. Any other query shows Loading, then
 * the latest list the repository's flow emits, or an Error if the flow fails.
 */
package uk.co.torvibex.genuinedining.presentation.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uk.co.torvibex.genuinedining.data.app.model.VenueIndex
import uk.co.torvibex.genuinedining.data.repository.venue.VenueRepository

class SearchViewModel(private val venueRepository: VenueRepository) : ViewModel() {

    data class SearchUiState(
        val query: String = "",
        val venuesState: VenuesState = VenuesState.Idle,
    )

    /**
     * Idle is used only for a blank query. Success holds whatever list the flow emitted, which may
     * be empty.
     */
    sealed interface VenuesState {
        data object Idle : VenuesState
        data object Loading : VenuesState
        data class Success(val venues: List<VenueIndex>) : VenuesState
        data class Error(val error: Throwable) : VenuesState
    }

    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState = _uiState.asStateFlow()

    /**
     * Refers to the collection for the current query; it is replaced on each non-blank change.
     */
    private var searchJob: Job? = null

    fun onQueryChange(query: String) {
        // Only the latest query's results are collected
        searchJob?.cancel()
        // Blank includes whitespace only. The query is kept as typed, so the field still shows it,
        // while previous results are dropped.
        if (query.isBlank()) {
            _uiState.value = SearchUiState(query)
            return
        }
        // Replaces the whole state, so results for an older query vanish at once instead of
        // staying under the new text.
        _uiState.value = SearchUiState(query, VenuesState.Loading)
        searchJob = viewModelScope.launch {
            // The flow is collected for as long as the job lives, so changes to stored venues keep
            // updating the results until the query changes.
            venueRepository.search(query)
                .catch { e -> _uiState.update { it.copy(venuesState = VenuesState.Error(e)) } }
                .collect { v -> _uiState.update { it.copy(venuesState = VenuesState.Success(v)) } }
        }
    }
}
