/*
 * Answer screen for one question group within an audit. The route carries both ids, and Questions
 * feeds the view model's state and its score and text handlers to QuestionsView. The view waits
 * until both the audit and the group have loaded, then lists each question with a row of score
 * chips and a note field. Each change is sent to the model by question id. The stored answer for a
 * question supplies the selected chip and the note's first text.
 */
package uk.co.torvibex.genuinedining.presentation.audit.questions

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.serialization.Serializable
import uk.co.torvibex.bootstrap.ui.theme.Margin
import uk.co.torvibex.genuinedining.presentation.audit.questions.QuestionsViewModel.AuditState
import uk.co.torvibex.genuinedining.presentation.audit.questions.QuestionsViewModel.QuestionGroupState
import uk.co.torvibex.genuinedining.presentation.audit.questions.QuestionsViewModel.QuestionsUiState
import uk.co.torvibex.genuinedining.presentation.ui.components.BackButton
import uk.co.torvibex.genuinedining.presentation.ui.components.ErrorDialog
import uk.co.torvibex.genuinedining.presentation.ui.components.LoadingSpinner
import uk.co.torvibex.genuinedining.presentation.ui.components.TextInput
import uk.co.torvibex.genuinedining.presentation.ui.theme.GenuineDiningTheme

@Serializable
data class Questions(val auditId: Long, val questionGroupId: Long)

@Composable
fun Questions(model: QuestionsViewModel, onNavUp: () -> Unit) {
    val state by model.uiState.collectAsState()
    QuestionsView(state, onNavUp, model::onScoreChange, model::onTextChange)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun QuestionsView(
    state: QuestionsUiState,
    onNavUp: () -> Unit,
    onScoreChange: (Long, Int) -> Unit,
    onTextChange: (Long, String) -> Unit,
) {
    // Each becomes non-null only in its Success state; anything else leaves the spinner up below.
    val audit = (state.auditState as? AuditState.Success)?.audit
    // At most one error dialog is shown: if both states failed, the audit's error is used and the
    // group's is dropped.
    val group = (state.questionGroupState as? QuestionGroupState.Success)?.questionGroup
    ((state.auditState as? AuditState.Error)?.error ?: (state.questionGroupState as? QuestionGroupState.Error)?.error)
        ?.let { ErrorDialog(it, onNavUp) }

    // The title stays blank until the group loads.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(group?.name.orEmpty()) },
                navigationIcon = { BackButton(onNavUp) },
            )
        },
    ) { padding ->
        if (audit == null || group == null) {
            // The spinner stays while either value is missing, including alongside an error
            // dialog.
            LoadingSpinner(Modifier.padding(padding))
            return@Scaffold
        }
        LazyColumn(
            Modifier.padding(padding).padding(horizontal = Margin.MEDIUM),
            verticalArrangement = Arrangement.spacedBy(Margin.MEDIUM),
        ) {
            // Rows are keyed by question id, so each row's remembered note stays with its
            // question. The answer is looked up by question id, takes the first match, and is null
            // for an unanswered question.
            items(group.questions, key = { it.id }) { question ->
                val answer = audit.answers.firstOrNull { it.question.id == question.id }
                Column(verticalArrangement = Arrangement.spacedBy(Margin.X_SMALL)) {
                    Text(question.text, style = GenuineDiningTheme.typography.headline)
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(Margin.X_SMALL),
                    ) {
                        // The range is inclusive: a maxScore of 3 gives chips 0, 1, 2 and 3. No
                        // chip is selected while the answer or its score is null.
                        for (score in 0..question.maxScore) {
                            // A click only reports the score; the chip's selection changes when
                            // the stored answer comes back with that score.
                            FilterChip(
                                selected = answer?.score == score,
                                onClick = { onScoreChange(question.id, score) },
                                label = { Text("$score") },
                                colors = FilterChipDefaults.filterChipColors(labelColor = GenuineDiningTheme.colors.dark),
                            )
                        }
                    }
                    // Local text, seeded from the stored answer
                    var text by remember { mutableStateOf(answer?.text.orEmpty()) }
                    // The note field leaves composition when its row scrolls off. When the row
                    // returns, the field is seeded again from the stored answer.
                    TextInput(
                        value = text,
                        onValueChanged = {
                            text = it
                            onTextChange(question.id, it)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Note") },
                    )
                }
            }
        }
    }
}
