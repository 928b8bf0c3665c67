/*
 * Drives the audit screen for one venue through a single AuditUiState flow. On creation it starts
 * two coroutines on ioDispatcher: one streams question groups, and the other makes sure an
 * in-progress audit exists before streaming it. Each coroutine writes only its own part of the
 * state. The photo actions read the audit id from that state, so onTakePhoto does nothing until
 * the audit stream has produced a Success. Failures while saving or deleting photos are logged and
 * never reach uiState.
 */
package uk.co.torvibex.genuinedining.presentation.audit

import android.app.Application
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import uk.co.torvibex.genuinedining.data.AppFileProvider
import uk.co.torvibex.genuinedining.data.app.model.Audit
import uk.co.torvibex.genuinedining.data.app.model.Photo
import uk.co.torvibex.genuinedining.data.app.model.QuestionGroup
import uk.co.torvibex.genuinedining.data.database.model.PhotoEntity
import uk.co.torvibex.genuinedining.data.repository.audit.AuditRepository
import uk.co.torvibex.genuinedining.data.repository.photo.PhotoRepository

class AuditViewModel(
    private val venueId: Long,
    private val scheduleId: Long,
    private val auditRepository: AuditRepository,
    private val photoRepository: PhotoRepository,
    private val application: Application,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    data class AuditUiState(
        val questionGroupsState: QuestionGroupsState = QuestionGroupsState.Idle,
        val auditState: AuditState = AuditState.Idle,
    )

    sealed interface QuestionGroupsState {
        data object Idle : QuestionGroupsState

        data object Loading : QuestionGroupsState

        data class Success(
            val questionGroups: List<QuestionGroup>,
        ) : QuestionGroupsState

        data class Error(
            val error: Throwable,
        ) : QuestionGroupsState
    }

    sealed interface AuditState {
        data object Idle : AuditState

        data object Loading : AuditState

        data class Success(
            val audit: Audit,
        ) : AuditState

        data class Error(
            val error: Throwable,
        ) : AuditState
    }

    /**
     * Both parts start as Loading rather than Idle because init begins loading straight away, and
     * this class never sets Idle.
     */
    private val _uiState = MutableStateFlow(
        AuditUiState(
            questionGroupsState = QuestionGroupsState.Loading,
            auditState = AuditState.Loading,
        ),
    )

    val uiState: StateFlow<AuditUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch(ioDispatcher) {
            auditRepository.questionGroupsIndex()
                .catch { error ->
                    _uiState.update {
                        it.copy(
                            questionGroupsState = QuestionGroupsState.Error(error),
                        )
                    }
                }
                .collect { questionGroups ->
                    _uiState.update {
                        it.copy(
                            questionGroupsState = QuestionGroupsState.Success(questionGroups),
                        )
                    }
                }
        }

        viewModelScope.launch(ioDispatcher) {
            // An audit is created only when none is in progress, and this happens before
            // showForVenue is collected. For example, scheduleId 7 is stored as 7, while 0 becomes
            // null.
            if (auditRepository.hasInProgress(venueId).not()) {
                // A schedule id of 0 means the audit is not tied to a schedule
                auditRepository.store(venueId, scheduleId.takeIf { it != 0L })
            }

            auditRepository.showForVenue(venueId)
                .catch { error ->
                    _uiState.update {
                        it.copy(
                            auditState = AuditState.Error(error),
                        )
                    }
                }
                .collect { audit ->
                    _uiState.update {
                        it.copy(
                            auditState = AuditState.Success(audit),
                        )
                    }
                }
        }
    }

    fun onTakePhoto(uri: Uri, delete: Boolean = true) {
        // While the audit is Loading or Error, the call returns silently and the photo is dropped.
        // The audit id is read before the coroutine is launched.
        val state = _uiState.value.auditState as? AuditState.Success ?: return
        val auditId = state.audit.id
        viewModelScope.launch(ioDispatcher) {
            try {
                // The uri returned by persistFile, not the incoming uri, is the one processed and
                // saved in the photo record.
                val fileUri = AppFileProvider.persistFile(application, uri, AppFileProvider.DIR_AUDIT_PHOTOS, delete)
                AppFileProvider.processImage(application, fileUri)
                // The record is stored only after persisting and processing both succeed, so a
                // failure in either step leaves no photo row.
                photoRepository.store(
                    PhotoEntity(
                        0L,
                        auditId,
                        fileUri.toString(),
                        null,
                    ),
                )
            } catch (error: Throwable) {
                // Every Throwable is caught here, including coroutine cancellation, and is only
                // logged.
                SentryLogcatAdapter.e("AuditViewModel", "Failed to save photo", error)
            }
        }
    }

    fun onDeletePhoto(photo: Photo) {
        viewModelScope.launch(ioDispatcher) {
            try {
                // The record is removed before the file. If deleteFile throws, the row is already
                // gone and the error is only logged.
                photoRepository.delete(photo.id)
                AppFileProvider.deleteFile(application, photo.localUri)
            } catch (error: Throwable) {
                SentryLogcatAdapter.e("AuditViewModel", "Failed to delete photo", error)
            }
        }
    }
}
