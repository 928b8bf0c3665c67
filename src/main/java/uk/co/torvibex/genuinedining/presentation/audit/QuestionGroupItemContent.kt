/*
 * Renders one lazy-grid cell for the question group at a given index, passing the cell only that
 * group's answers and a click handler for that group. The entry point builds the content object
 * and invokes it at once with the current item scope.
 */
package uk.co.torvibex.genuinedining.presentation.audit

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import uk.co.torvibex.genuinedining.data.app.model.QuestionGroup

private class QuestionGroupItemContent(
    private val items: List<QuestionGroup>,
    private val state: AuditViewModel.AuditUiState,
    private val onQuestionGroupClick: (QuestionGroup) -> Unit
): @Composable (LazyGridItemScope, Int) -> (Unit) {
    @Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        val item = items[i]
        // This requires the audit state to be Success, or the cast throws.
        val success = state.auditState as AuditViewModel.AuditState.Success
        // Only the answers whose question belongs to this group
        val answers = remember(success.audit.answers, item) {
            success.audit.answers
                .filter { item.questions.map { it.id }.contains(it.question.id) }
        }
        // This keeps the same click lambda across recompositions until the callback or group
        // changes.
        val onClick = remember(onQuestionGroupClick, item) {
            { onQuestionGroupClick(item) }
        }

        QuestionGroupCell(
            questionGroupToRender = item,
            answers = answers,
            onQuestionGroupClick = onClick
        )
    }
}

/**
 * Each click is forwarded by building a QuestionGroupClick from the Long callback and the tapped
 * group, then invoking it.
 */
@Composable
internal fun LazyGridItemScope.questionGroupItem(
    questionGroups: List<QuestionGroup>,
    state: AuditViewModel.AuditUiState,
    onQuestionGroupClick: (Long) -> Unit,
    index: Int,
) = QuestionGroupItemContent(questionGroups, state) { QuestionGroupClick(onQuestionGroupClick, it)() }(this, index)
