/*
 * Keeps the login form's email, password and request state in one StateFlow for the sign-in
 * screen. The two field handlers copy text in, and onLogin sends a snapshot of both to the session
 * repository on viewModelScope. The outcome is then recorded as Success or Error. Editing a field
 * does not change loginState, so an error stays until the next sign-in attempt or a dismissal.
 */
package uk.co.torvibex.genuinedining.presentation.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uk.co.torvibex.genuinedining.data.repository.session.SessionRepository

class LoginViewModel(private val sessionRepository: SessionRepository) : ViewModel() {

    data class LoginUiState(
        val email: String = "",
        val password: String = "",
        val loginState: LoginState = LoginState.Idle,
    )

    sealed interface LoginState {
        data object Idle : LoginState
        data object Loading : LoginState
        data object Success : LoginState
        /**
         * Holds the throwable, so the screen can pick field messages out of a server error.
         */
        data class Error(val error: Throwable) : LoginState
    }

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState = _uiState.asStateFlow()

    fun onEmailChange(email: String) = _uiState.update { it.copy(email = email) }

    fun onPasswordChange(password: String) = _uiState.update { it.copy(password = password) }

    fun onLogin() {
        // Read before the update, so the credentials sent are the ones present when the button was
        // pressed.
        val s = _uiState.value
        _uiState.update { it.copy(loginState = LoginState.Loading) }
        viewModelScope.launch {
            // runCatching turns any thrown failure, including one from the server, into an Error
            // state rather than ending the coroutine.
            val result = runCatching { sessionRepository.login(s.email, s.password) }
                .fold({ LoginState.Success }, { LoginState.Error(it) })
            _uiState.update { it.copy(loginState = result) }
        }
    }

    /**
     * Resets to Idle so the dialog and the field messages disappear and the button stays enabled.
     */
    fun onDismissError() = _uiState.update { it.copy(loginState = LoginState.Idle) }
}
