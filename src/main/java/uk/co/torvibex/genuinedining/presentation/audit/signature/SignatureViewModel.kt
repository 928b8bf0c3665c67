/*
 * Drives the signature screen of an audit: on creation it collects the audit from the repository
 * into auditState, and onSave completes the audit with the current location and a stored signature
 * image, then runs a full sync, reporting progress in completeState. Both sub-states share one
 * StateFlow, so the screen observes a single value and each update copies only its own field. Work
 * runs in viewModelScope on ioDispatcher and is cancelled when the view model is cleared.
 */
package uk.co.torvibex.genuinedining.presentation.audit.signature

import android.annotation.SuppressLint
import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import uk.co.torvibex.genuinedining.data.AppFileProvider
import uk.co.torvibex.genuinedining.data.app.model.Audit
import uk.co.torvibex.genuinedining.data.repository.audit.AuditRepository
import uk.co.torvibex.genuinedining.data.sync.SyncHelper

class SignatureViewModel(
    private val auditId: Long,
    private val auditRepository: AuditRepository,
    private val syncHelper: SyncHelper,
    private val fusedLocationClient: FusedLocationProviderClient,
    private val application: Application,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    /**
     * Loading the audit and completing it are tracked separately, so a failed save never hides the
     * loaded audit.
     */
    data class SignatureUiState(
        val auditState: AuditState = AuditState.Idle,
        val completeState: CompleteState = CompleteState.Idle,
    )

    sealed interface AuditState {
        data object Idle : AuditState

        data object Loading : AuditState

        data class Success(val audit: Audit) : AuditState

        data class Error(val error: Throwable) : AuditState
    }

    sealed interface CompleteState {
        data object Idle : CompleteState

        data object Loading : CompleteState

        data object Success : CompleteState

        data class Error(val error: Throwable) : CompleteState
    }

    private val _uiState = MutableStateFlow(SignatureUiState())
    val uiState: StateFlow<SignatureUiState> = _uiState.asStateFlow()

    init {
        // Set before launching so observers see Loading rather than Idle while the first value is
        // pending.
        _uiState.update { it.copy(auditState = AuditState.Loading) }
        viewModelScope.launch(ioDispatcher) {
            // Collection keeps running, so later emissions replace Success; after an error the
            // flow ends.
            auditRepository
                .show(auditId)
                .catch { e -> _uiState.update { it.copy(auditState = AuditState.Error(e)) } }
                .collect { audit -> _uiState.update { it.copy(auditState = AuditState.Success(audit)) } }
        }
    }

    /**
     * The location permission is not checked here and must be granted before onSave is called.
     */
    @SuppressLint("MissingPermission")
    fun onSave(signature: Bitmap) {
        _uiState.update { it.copy(completeState = CompleteState.Loading) }
        viewModelScope.launch(ioDispatcher) {
            try {
                // The await can yield null when no fix is available; the !! turns that into an
                // exception reported as Error, before any file is written.
                val completeLocation = fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).await()!!
                val signatureUri = AppFileProvider.storeBitmap(application, AppFileProvider.DIR_AUDIT_PHOTOS, signature)
                auditRepository.complete(auditId, completeLocation, signatureUri)
                // If the sync throws, the audit is already completed locally but the screen still
                // shows Error.
                syncHelper.fullSync()
                _uiState.update { it.copy(completeState = CompleteState.Success) }
            } catch (e: Throwable) {
                _uiState.update { it.copy(completeState = CompleteState.Error(e)) }
            }
        }
    }

    fun onDismissError() {
        _uiState.update { it.copy(completeState = CompleteState.Idle) }
    }
}
