/*
 * Builds the full-width Complete button at the foot of the audit grid and decides whether it is
 * enabled. The loaded audit's answers and photos, together with the loaded question groups, come
 * from the UI state. The two comment flags come from the caller. questionGroupsFooter builds the
 * class and invokes it in the current grid item scope.
 */
package uk.co.torvibex.genuinedining.presentation.audit

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import uk.co.torvibex.genuinedining.R
import uk.co.torvibex.genuinedining.presentation.ui.components.PrimaryButton

internal class CompleteButtonItemContent(
  private val state: AuditViewModel.AuditUiState,
  private val goodCommentsCompleted: Boolean,
  private val badCommentsCompleted: Boolean,
  private val onCompleteClick: () -> Unit,
) {
  @Composable
  operator fun invoke(
    itemScope: LazyGridItemScope,
  ) {
    // Both casts throw ClassCastException unless the audit and the question groups have reached
    // Success, so this item may only be shown after both have loaded.
    val answers = (state.auditState as AuditViewModel.AuditState.Success).audit.answers
    val questionGroupsState = state.questionGroupsState as AuditViewModel.QuestionGroupsState.Success
    // Completing needs every non-optional question scored, at least one photo and both comment sections.
    val enableCompleteButton = remember(
        answers, questionGroupsState, state.auditState,
        goodCommentsCompleted, badCommentsCompleted) {
      // Ids of questions answered with a non-null score. With required ids [1, 2], scored ids [1,
      // 2, 3] pass the check and scored ids [1] fail. If no question is required, containsAll is
      // true.
      val requiredScores = answers.filter { it.score != null }.map { it.question.id }
      val required = questionGroupsState.questionGroups.flatMap { it.questions }
          .filter { !it.optional }.map { it.id }
      requiredScores.containsAll(required) &&
          (state.auditState as AuditViewModel.AuditState.Success).audit.photos.isNotEmpty() &&
          goodCommentsCompleted && badCommentsCompleted
    }
    PrimaryButton(onClick = onCompleteClick, modifier = Modifier
        .fillMaxWidth()
        .navigationBarsPadding(), enabled = enableCompleteButton) {
      Text(text = stringResource(R.string.complete))
    }
  }
}

@Composable
internal fun LazyGridItemScope.questionGroupsFooter(
  state: AuditViewModel.AuditUiState,
  hasGood: Boolean,
  hasBad: Boolean,
  onCompleteClick: () -> Unit,
) = CompleteButtonItemContent(state, hasGood, hasBad, onCompleteClick)(this)
