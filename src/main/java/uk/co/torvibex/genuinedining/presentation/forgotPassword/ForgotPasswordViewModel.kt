/*
 * Holds the reset form as one immutable state in a StateFlow. The text handlers copy in new field
 * values. The two actions run a SessionRepository call through request, which toggles loading and
 * records either the success flag or the error.
 */
package uk.co.torvibex.genuinedining.presentation.forgotPassword

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uk.co.torvibex.genuinedining.data.repository.session.SessionRepository

class ForgotPasswordViewModel(
    email: String,
    private val sessionRepository: SessionRepository,
) : ViewModel() {

    data class ForgotPasswordUiState(
        val email: String,
        val code: String = "",
        val password: String = "",
        val codeSent: Boolean = false,
        val passwordSet: Boolean = false,
        val loading: Boolean = false,
        val error: Throwable? = null,
    )

    private val _uiState = MutableStateFlow(ForgotPasswordUiState(email))
    val uiState = _uiState.asStateFlow()

    fun onEmailChange(email: String) = _uiState.update { it.copy(email = email) }

    fun onCodeChange(code: String) = _uiState.update { it.copy(code = code) }

    fun onPasswordChange(password: String) = _uiState.update { it.copy(password = password) }

    fun onSendCode() = request({ forgotPassword(it.email) }) { it.copy(codeSent = true) }

    fun onSetPassword() =
        request({ resetPassword(it.email, it.code, it.password) }) { it.copy(passwordSet = true) }

    fun onDismissError() = _uiState.update { it.copy(error = null) }

    // Runs a call with the current state, then applies onSuccess or stores the error
    private fun request(
        call: suspend SessionRepository.(ForgotPasswordUiState) -> Unit,
        onSuccess: (ForgotPasswordUiState) -> ForgotPasswordUiState,
    ) {
        // The snapshot is taken before loading is set, so the call uses the fields as they were at
        // the tap, even if they are edited while it runs.
        val s = _uiState.value
        _uiState.update { it.copy(loading = true) }
        viewModelScope.launch {
            // The success step is applied to the latest state, not the snapshot, so edits made
            // meanwhile are kept. The error is stored for the screen's dialog until it is
            // dismissed.
            runCatching { sessionRepository.call(s) }
                .onSuccess { _uiState.update { onSuccess(it.copy(loading = false)) } }
                .onFailure { e -> _uiState.update { it.copy(loading = false, error = e) } }
        }
    }
}
