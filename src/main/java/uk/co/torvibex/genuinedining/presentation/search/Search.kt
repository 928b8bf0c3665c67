/*
 * Shows a search screen with a text field in its top bar and a body that follows the venue search
 * state. Search reads the view model's UI state as Compose state and passes it to SearchView. Each
 * query edit goes back to the view model's onQueryChange. SearchView keeps its own copy of the
 * query for the field and shows one of four venue states: nothing, a spinner, a divided list of
 * venues or an error message. A venue tap reports the venue id and its schedule id, which is null
 * when the venue has no schedule.
 */
package uk.co.torvibex.genuinedining.presentation.search

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.serialization.Serializable
import org.koin.androidx.compose.koinViewModel
import uk.co.torvibex.bootstrap.ui.theme.Margin
import uk.co.torvibex.genuinedining.presentation.ui.components.BackButton
import uk.co.torvibex.genuinedining.presentation.ui.components.EmptyState
import uk.co.torvibex.genuinedining.presentation.ui.components.LoadingSpinner
import uk.co.torvibex.genuinedining.presentation.ui.components.TextInput
import uk.co.torvibex.genuinedining.presentation.ui.components.VenueItem
import uk.co.torvibex.genuinedining.presentation.ui.getErrorString
import uk.co.torvibex.genuinedining.presentation.ui.theme.GenuineDiningTheme

/**
 * Renders SearchView with a default SearchUiState, so every callback falls back to SearchView's
 * no-op defaults.
 */
@Preview
@Composable
private fun Preview() {
    GenuineDiningTheme {
        SearchView(state = SearchViewModel.SearchUiState())
    }
}

/**
 * The view model defaults to one resolved through Koin, so callers usually supply only the two
 * navigation callbacks.
 */
@Composable
fun Search(
    viewModel: SearchViewModel = koinViewModel(),
    onBackClick: () -> Unit,
    onVenueClick: (venueId: Long, scheduleId: Long?) -> Unit,
) {
    // Collecting the view model's uiState here makes this composable recompose each time a new
    // SearchUiState is emitted.
    val state by viewModel.uiState.collectAsState()

    SearchView(
        state = state,
        onBackClick = onBackClick,
        onQueryChange = viewModel::onQueryChange,
        onVenueClick = onVenueClick,
    )
}

/**
 * Every callback defaults to a no-op, so the preview can call this with only a state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SearchView(
    state: SearchViewModel.SearchUiState,
    onBackClick: () -> Unit = {},
    onQueryChange: (String) -> Unit = {},
    onVenueClick: (venueId: Long, scheduleId: Long?) -> Unit = { _, _ -> },
) {
    // Because remember has no key, the query is seeded from state.query only on first composition,
    // and later changes to state.query never overwrite what the user typed. Setting this local
    // copy before forwarding the text makes the field show each keystroke without waiting for a
    // new state from the view model.
    var query by remember { mutableStateOf(state.query) }

    // Content window insets are all zero, so the scaffold adds no system bar insets of its own to
    // contentPadding beyond the space its top bar takes.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    TextInput(
                        value = query,
                        onValueChanged = {
                            query = it
                            onQueryChange(it)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = {
                            Text(text = "Get Dining Suggestions for anything")
                        },
                        singleLine = true,
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = GenuineDiningTheme.colors.white,
                            unfocusedTextColor = GenuineDiningTheme.colors.white,
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            cursorColor = GenuineDiningTheme.colors.white,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            errorIndicatorColor = Color.Transparent,
                            focusedPlaceholderColor = GenuineDiningTheme.colors.white,
                            unfocusedPlaceholderColor = GenuineDiningTheme.colors.white,
                        ),
                    )
                },
                navigationIcon = {
                    BackButton(onClick = onBackClick)
                },
            )
        },
        contentWindowInsets = WindowInsets(
            left = 0,
            top = 0,
            right = 0,
            bottom = 0,
        ),
    ) { contentPadding ->
        when (state.venuesState) {
            // Idle draws nothing in the body, leaving only the top bar. The Error branch below
            // fills the body and scrolls, and its inner Margin.MEDIUM padding is applied after
            // verticalScroll, so that padding scrolls along with the message.
            SearchViewModel.VenuesState.Idle -> {}
            SearchViewModel.VenuesState.Loading -> LoadingSpinner(Modifier.padding(contentPadding))
            is SearchViewModel.VenuesState.Success -> LazyColumn(
                modifier = Modifier
                    .padding(contentPadding)
                    .fillMaxSize(),
                contentPadding = PaddingValues(
                    vertical = Margin.MEDIUM,
                ),
            ) {
                // Inside each branch the when subject is smart-cast, which is why venues and error
                // can be read directly from state.venuesState.
                itemsIndexed(state.venuesState.venues) { index, venue ->
                    VenueItem(
                        venue = venue,
                        onClick = { onVenueClick(venue.id, venue.schedule?.id) },
                    )

                    // Dividers appear only between rows. With three venues, lastIndex is 2, so
                    // dividers follow indices 0 and 1 and none follows the last row.
                    if (index != state.venuesState.venues.lastIndex) {
                        // The start padding indents the line from the leading edge, and the
                        // vertical padding separates it from the rows above and below.
                        HorizontalDivider(
                            modifier = Modifier
                                .padding(start = Margin.MEDIUM)
                                .padding(
                                    vertical = Margin.SMALL,
                                ),
                            color = GenuineDiningTheme.colors.lightShade,
                        )
                    }
                }

                // This item always follows the venues. Padding on an empty Spacer gives it 80 dp
                // of height, which leaves empty scroll space below the last venue.
                item {
                    Spacer(Modifier.padding(bottom = 80.dp))
                }
            }
            is SearchViewModel.VenuesState.Error -> EmptyState(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(contentPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(Margin.MEDIUM),
                title = state.venuesState.error.getErrorString(),
            )
        }
    }
}

/**
 * A serializable singleton with no properties that shares the name Search with the composable
 * above. As a data object, its toString is Search.
 */
@Serializable
data object Search
