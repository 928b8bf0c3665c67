/*
 * Loads the comments of one type for one audit and exposes them, with the venue name, as a
 * read-only StateFlow of UI state. At construction the state moves from Idle to Loading, then to
 * Success on each emission of the repository's show flow, or to Error if that flow fails. When an
 * emission has no comments of this type, three blank ones are stored. Edits go straight to the
 * repository through onCommentChange on the IO dispatcher, and failures are only logged.
 */
package uk.co.torvibex.genuinedining.presentation.audit.comments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import io.sentry.android.core.SentryLogcatAdapter

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update

import uk.co.torvibex.genuinedining.data.app.model.Comment
import uk.co.torvibex.genuinedining.data.app.model.CommentType
import uk.co.torvibex.genuinedining.data.database.model.CommentEntity
import uk.co.torvibex.genuinedining.data.repository.audit.AuditRepository

class CommentsViewModel(
    private val auditId: Long,
    private val commentType: CommentType,
    private val auditRepository: AuditRepository,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    /**
     * Idle is only the default value; init replaces it with Loading before any caller can read
     * uiState.
     */
    data class CommentsUiState(
        val commentsState: CommentsState = CommentsState.Idle,
        val venueName: String? = null,
    )

    private val _uiState = MutableStateFlow(CommentsUiState())
    val uiState = _uiState.asStateFlow()

    init {
        _uiState.update { it.copy(commentsState = CommentsState.Loading) }

        viewModelScope.launch(ioDispatcher) {
            // catch only handles exceptions thrown upstream by show. An exception thrown inside
            // collect, such as one from storeComment, is not turned into an Error state.
            auditRepository.show(auditId)
                .catch { error ->
                    _uiState.update { it.copy(commentsState = CommentsState.Error(error)) }
                }
                .collect { audit ->
                    val comments = audit.comments.filter { it.type == commentType }
                    // Each emission replaces both the comment list and the venue name, so the
                    // state always reflects the latest audit.
                    _uiState.update {
                        it.copy(
                            commentsState = CommentsState.Success(comments),
                            venueName = audit.venueName
                        )
                    }

                    // Seed three blank comments when the audit has none of this type yet
                    if (comments.isEmpty()) {
                        // The blank rows are written from inside this collector, so they reach the
                        // UI state only through a later emission of show.
                        repeat(3) {
                            auditRepository.storeComment(
                                CommentEntity(0L, auditId, commentType.value, "")
                            )
                        }
                    }
                }
        }
    }

    sealed interface CommentsState {
        data object Idle : CommentsState
        data object Loading : CommentsState
        data class Error(val error: Throwable) : CommentsState
        data class Success(val comments: List<Comment>) : CommentsState
    }

    /**
     * Runs fire-and-forget and does not touch uiState. An exception from updateComment is caught
     * and sent to the Sentry logcat adapter instead of failing the coroutine.
     */
    fun onCommentChange(commentId: Long, comment: String) {
        viewModelScope.launch(ioDispatcher) {
            runCatching { auditRepository.updateComment(commentId, comment) }
                .onFailure { SentryLogcatAdapter.e("CommentsViewModel", "Error updating comment", it) }
        }
    }
}
