/*
 * Holds composable lambdas for the comments screen as fixed values, so each is created once rather
 * than on every recomposition. One lambda previews CommentsView from a ready-made state, and the
 * other supplies the label for a done button.
 */
package uk.co.torvibex.genuinedining.presentation.audit.comments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import uk.co.torvibex.genuinedining.R
import uk.co.torvibex.genuinedining.data.app.model.Comment
import uk.co.torvibex.genuinedining.data.app.model.CommentType
import uk.co.torvibex.genuinedining.presentation.ui.theme.GenuineDiningTheme

object ComposableSingletons {
    object CommentsKt {
        /**
         * Builds a Success state with three GOOD comments, ids 1 to 3 and empty text, under the
         * venue "Test Venue", so no view model or repository is needed.
         */
        internal val commentsPreview: @Composable () -> Unit = {
            CommentsView(
                CommentsViewModel.CommentsUiState(
                    CommentsViewModel.CommentsState.Success(
                        listOf(
                            Comment(1L, CommentType.GOOD, ""),
                            Comment(2L, CommentType.GOOD, ""),
                            Comment(3L, CommentType.GOOD, "")
                        )
                    ),
                    "Test Venue"
                )
            )
        }
        /**
         * Uses a RowScope receiver so it can fill a Row-scoped content slot. The label is the done
         * string resource in the theme's body style.
         */
        internal val doneButtonText: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.done),
                style = GenuineDiningTheme.typography.body
            )
        }
    }
}
