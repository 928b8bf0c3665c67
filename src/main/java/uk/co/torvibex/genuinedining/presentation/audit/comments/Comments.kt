/*
 * Comment editing screen for one audit and one comment type. The route object carries both values,
 * and Comments passes the view model's state and change handler to CommentsView. CommentsView
 * shows one text field per stored comment and sends each keystroke back by comment id. Loading
 * shows a spinner, an error shows a dialog given onNavUp, and only Success shows the fields.
 */
package uk.co.torvibex.genuinedining.presentation.audit.comments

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
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.serialization.Serializable
import uk.co.torvibex.bootstrap.ui.theme.Margin
import uk.co.torvibex.genuinedining.data.app.model.CommentType
import uk.co.torvibex.genuinedining.presentation.audit.comments.CommentsViewModel.CommentsState
import uk.co.torvibex.genuinedining.presentation.ui.components.BackButton
import uk.co.torvibex.genuinedining.presentation.ui.components.ErrorDialog
import uk.co.torvibex.genuinedining.presentation.ui.components.LoadingSpinner
import uk.co.torvibex.genuinedining.presentation.ui.components.PrimaryButton
import uk.co.torvibex.genuinedining.presentation.ui.components.TextInput

/**
 * Serializable, so it can be encoded as a navigation route carrying the audit id and comment type.
 */
@Serializable
data class Comments(val auditId: Long, val commentType: CommentType)

@Composable
fun Comments(model: CommentsViewModel, onNavUp: () -> Unit) {
    /**
     * collectAsState recomposes the screen on each new uiState value.
     */
    val state by model.uiState.collectAsState()
    CommentsView(state, onNavUp, model::onCommentChange)
}

/**
 * The defaults for onNavUp and onCommentChange let it be composed from a state alone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommentsView(
    state: CommentsViewModel.CommentsUiState,
    onNavUp: () -> Unit = {},
    onCommentChange: (Long, String) -> Unit = { _, _ -> },
) {
    val commentsState = state.commentsState
    if (commentsState is CommentsState.Error) ErrorDialog(commentsState.error, onNavUp)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(state.venueName.orEmpty()) },
                navigationIcon = { BackButton(onNavUp) },
            )
        },
    ) { padding ->
        if (commentsState is CommentsState.Loading) LoadingSpinner(Modifier.padding(padding))
        // Loading and Error both end here, so the fields and the Done button exist only for
        // Success. This check also lets commentsState smart-cast below.
        if (commentsState !is CommentsState.Success) return@Scaffold
        Column(
            Modifier.padding(padding).padding(Margin.MEDIUM).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(Margin.SMALL),
        ) {
            // Labels number the comments by list position, so the first one reads Comment 1
            // whatever its id.
            commentsState.comments.forEachIndexed { i, comment ->
                // Local text per comment id, so typing is not overwritten by stored updates
                key(comment.id) {
                    var text by remember { mutableStateOf(comment.comment) }
                    TextInput(
                        value = text,
                        onValueChanged = {
                            text = it
                            onCommentChange(comment.id, it)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Comment ${i + 1}") },
                    )
                }
            }
            // Done only navigates up, because each edit was already sent through onCommentChange
            // as it was typed.
            PrimaryButton(
                onClick = onNavUp,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletons.CommentsKt.doneButtonText,
            )
        }
    }
}
