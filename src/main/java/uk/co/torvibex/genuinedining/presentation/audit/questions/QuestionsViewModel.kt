/*
 * Loads one audit and one of its question groups for a questions screen and saves score and text
 * edits back through AuditRepository. At creation it starts two independent collections, and each
 * writes its own field of the single QuestionsUiState flow. Edits run on the IO dispatcher, and
 * their failures are only logged to Sentry, never shown in the state.
 */
package uk.co.torvibex.genuinedining.presentation.audit.questions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uk.co.torvibex.genuinedining.data.app.model.Audit
import uk.co.torvibex.genuinedining.data.app.model.QuestionGroup
import uk.co.torvibex.genuinedining.data.repository.audit.AuditRepository

class QuestionsViewModel(
    private val auditId: Long,
    private val questionGroupId: Long,
    private val auditRepository: AuditRepository,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    /**
     * Only the audit is set to Loading in init, so the question group stays Idle until its first
     * value or error arrives.
     */
    sealed interface AuditState {
        data object Idle : AuditState
        data object Loading : AuditState
        data class Error(val error: Throwable) : AuditState
        data class Success(val audit: Audit) : AuditState
    }

    sealed interface QuestionGroupState {
        data object Idle : QuestionGroupState
        data object Loading : QuestionGroupState
        data class Error(val error: Throwable) : QuestionGroupState
        data class Success(val questionGroup: QuestionGroup) : QuestionGroupState
    }

    data class QuestionsUiState(
        val auditState: AuditState = AuditState.Idle,
        val questionGroupState: QuestionGroupState = QuestionGroupState.Idle,
    )

    /**
     * Both loaders write through update with copy, so each changes only its own field and keeps
     * the other's result.
     */
    private val _uiState: MutableStateFlow<QuestionsUiState> = MutableStateFlow(QuestionsUiState())
    val uiState = _uiState.asStateFlow()

    init {
        _uiState.update {
            it.copy(
                auditState = AuditState.Loading,
                questionGroupState = QuestionGroupState.Idle,
            )
        }

        /**
         * Each later emission replaces Success with the newer audit; after catch sets Error, the
         * flow ends and no further updates arrive.
         */
        viewModelScope.launch(ioDispatcher) {
            auditRepository.show(auditId)
                .catch { error -> _uiState.update { it.copy(auditState = AuditState.Error(error)) } }
                .collect { audit -> _uiState.update { it.copy(auditState = AuditState.Success(audit)) } }
        }

        viewModelScope.launch(ioDispatcher) {
            auditRepository.showQuestionGroup(questionGroupId)
                .catch { error ->
                    _uiState.update {
                        it.copy(questionGroupState = QuestionGroupState.Error(error))
                    }
                }
                .collect { group ->
                    _uiState.update {
                        it.copy(questionGroupState = QuestionGroupState.Success(group))
                    }
                }
        }
    }

    /**
     * Each call launches its own coroutine, so quick successive edits are not ordered against each
     * other; the UI sees a change only if the repository's flows emit again.
     */
    fun onScoreChange(questionId: Long, score: Int) {
        viewModelScope.launch(ioDispatcher) {
            try {
                auditRepository.updateScore(auditId, questionId, score)
            } catch ( e: Exception ){
                // Handle error
                SentryLogcatAdapter.e("QuestionsViewModel", "Error updating score", e)
            }
        }
    }

    /**
     * As with scores, a failure is only logged, so the caller and uiState never see it.
     */
    fun onTextChange(questionId: Long, text: String) {
        viewModelScope.launch(ioDispatcher) {
            try{
                auditRepository.updateText(auditId, questionId, text)
            } catch ( e: Exception ){
                // Handle error
                SentryLogcatAdapter.e("QuestionsViewModel", "Error updating text", e)
            }
        }
    }
}
