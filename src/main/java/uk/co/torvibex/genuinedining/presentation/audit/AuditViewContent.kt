package uk.co.torvibex.genuinedining.presentation.audit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.sentry.compose.SentryModifier.sentryTag
import uk.co.torvibex.bootstrap.ui.theme.Margin
import uk.co.torvibex.genuinedining.data.app.model.Answer
import uk.co.torvibex.genuinedining.data.app.model.CommentType
import uk.co.torvibex.genuinedining.data.app.model.QuestionGroup
import uk.co.torvibex.genuinedining.presentation.ui.components.AuditScoreBar
import uk.co.torvibex.genuinedining.presentation.ui.components.LoadingSpinner
import uk.co.torvibex.genuinedining.presentation.ui.theme.GenuineDiningTheme

// Scaffold content of AuditView: a score header above the audit grid, or a spinner while loading.
@Composable
internal fun AuditViewContent(
    contentPadding: PaddingValues,
    state: AuditViewModel.AuditUiState,
    onDoneWellClick: () -> Unit,
    onNeedImprovingClick: () -> Unit,
    showGallery: MutableState<Boolean>,
    onQuestionGroupClick: (questionGroupId: Long) -> Unit,
    onCompleteClick: () -> Unit
) {
    // Both states must be Success before anything but the spinner is shown; the smart casts below
    // rely on this check.
    if (state.questionGroupsState is AuditViewModel.QuestionGroupsState.Success && state.auditState is AuditViewModel.AuditState.Success) {
      // Local copies keep the smart casts from the check above, so later lambdas can read the
      // Success-only fields.
      val auditState = state.auditState
      val questionGroupsState = state.questionGroupsState
      Column(
          modifier = Modifier.sentryTag("AuditView").then(Modifier.padding(contentPadding)),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
      ) {
        // Full-width header band on the primary colour, with horizontal padding, holding only the
        // score bar.
        Column(
            modifier = Modifier.sentryTag("AuditView").then(
                Modifier
                    .fillMaxWidth()
                    .background(GenuineDiningTheme.colors.primary)
                    .padding(horizontal = Margin.MEDIUM)
            )
        ) {
          AuditScoreBar(
              modifier = Modifier.sentryTag("AuditView"),
              requiredAnswerCount = remember(auditState) {
                // Counts only answers to questions not marked optional, e.g. five answers with one
                // optional give 4. The value is recomputed only when auditState changes.
                auditState.audit.answers.count { !it.question.optional }
              },
              requiredQuestionCount = remember(questionGroupsState) {
                // Counts required questions across all groups by flattening their question lists,
                // so it is the total the required answer count is set against.
                questionGroupsState.questionGroups.flatMap(QuestionGroup::questions).count {
                  !it.optional
                }
              },
              totalScore = remember(auditState) {
                // Yields null, not 0, when there are no answers. An answer with a null score adds
                // 0, so scores 2, null and 3 sum to 5.
                auditState.audit.answers.takeIf(List<Answer>::isNotEmpty)?.sumOf {
                  it.score ?: 0
                }
              },
              maxScore = remember(auditState) {
                // Sums maxScore only over answered questions, not every question, so with answers
                // on max 5 and max 10 questions this is 15. It is also null when there are no
                // answers.
                auditState.audit.answers.takeIf(List<Answer>::isNotEmpty)?.sumOf {
                  it.question.maxScore
                }
              }
          )
        }
        // True only for exactly three non-blank GOOD comments; two or four give false, and blank
        // comments are not counted.
        val hasGoodComments = remember(auditState) {
          auditState.audit.comments.count {
            it.type == CommentType.GOOD && it.comment.isNotBlank()
          } == 3
        }
        // Same rule as hasGoodComments, applied to BAD comments.
        val hasBadComments = remember(auditState) {
          auditState.audit.comments.count {
            it.type == CommentType.BAD && it.comment.isNotBlank()
          } == 3
        }
        // Two-column grid; the fixed sections below span both columns, while question groups take
        // one cell each.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.sentryTag("AuditView").then(Modifier.fillMaxSize()),
            contentPadding = PaddingValues(Margin.MEDIUM),
            verticalArrangement = Arrangement.spacedBy(Margin.MEDIUM),
            horizontalArrangement = Arrangement.spacedBy(Margin.MEDIUM)
        ) {
          // Three full-width rows come before the groups, in this order: done well, need
          // improving, gallery.
          item(span = { GridItemSpan(2) }) {
            doneWellItem(onDoneWellClick, hasGoodComments)
          }
          item(span = { GridItemSpan(2) }) {
            needImprovingItem(onNeedImprovingClick, hasBadComments)
          }
          item(span = { GridItemSpan(2) }) {
            galleryItem(state, showGallery)
          }
          // Each group is rendered by index from this list, so two groups sit side by side per
          // row.
          val questionGroups = questionGroupsState.questionGroups
          items(
              count = questionGroups.size,
              itemContent = { index: Int ->
                questionGroupItem(questionGroups, state, onQuestionGroupClick, index)
              }
          )
          // The footer comes last and receives both comment flags together with the complete
          // callback.
          item(span = { GridItemSpan(2) }) {
            questionGroupsFooter(state, hasGoodComments, hasBadComments, onCompleteClick)
          }
        }
      }
    } else LoadingSpinner(Modifier.sentryTag("AuditView").then(Modifier.padding(contentPadding)))
}
