/*
 * Sign-in screen: it collects the login view model's state and passes it, with the model's
 * handlers, to a stateless view. A Success state triggers onLoggedIn once. An error from the
 * server with field validation is spread onto the matching email and password fields. Any other
 * error opens a dialog that resets the state when dismissed. The forgot-password link passes the
 * currently typed email forward, so the next screen can start with it.
 */
package uk.co.torvibex.genuinedining.presentation.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.serialization.Serializable
import org.koin.androidx.compose.koinViewModel
import uk.co.torvibex.bootstrap.data.network.models.ServerErrorException
import uk.co.torvibex.bootstrap.data.network.models.get
import uk.co.torvibex.bootstrap.ui.theme.Margin
import uk.co.torvibex.genuinedining.presentation.login.LoginViewModel.LoginState
import uk.co.torvibex.genuinedining.presentation.login.LoginViewModel.LoginUiState
import uk.co.torvibex.genuinedining.presentation.ui.components.ErrorDialog
import uk.co.torvibex.genuinedining.presentation.ui.components.PrimaryButton
import uk.co.torvibex.genuinedining.presentation.ui.components.TextInput

@Serializable
data object Login

/**
 * The model defaults to the one from Koin, so callers only pass the navigation callbacks.
 */
@Composable
fun Login(
    model: LoginViewModel = koinViewModel(),
    onLoggedIn: () -> Unit,
    onForgotPassword: (email: String) -> Unit,
) {
    val state by model.uiState.collectAsState()
    // Keyed on the state, so one Success calls onLoggedIn once
    LaunchedEffect(state.loginState) {
        if (state.loginState == LoginState.Success) onLoggedIn()
    }
    LoginView(
        state, model::onEmailChange, model::onPasswordChange, model::onLogin,
        model::onDismissError, { onForgotPassword(state.email) },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LoginView(
    state: LoginUiState,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onLogin: () -> Unit,
    onDismissError: () -> Unit,
    onForgotPassword: () -> Unit,
) {
    // Field messages come only from a ServerErrorException's serverValidation. Any other error
    // leaves validation null and goes to the dialog below.
    val error = (state.loginState as? LoginState.Error)?.error
    val validation = (error as? ServerErrorException)?.serverValidation
    // Several messages for one field are joined on separate lines. A field with none gets null, so
    // it is not marked as an error.
    val emailError = validation?.get("email")?.joinToString("\n")
    val passwordError = validation?.get("password")?.joinToString("\n")
    // Errors other than server responses go to a dialog
    if (error != null && validation == null) ErrorDialog(error, onDismissError)

    // The body is not scrollable, so its content has to fit in the visible height.
    Scaffold(topBar = { TopAppBar(title = { Text("Sign in") }) }) { padding ->
        Column(
            Modifier.padding(padding).padding(Margin.MEDIUM),
            verticalArrangement = Arrangement.spacedBy(Margin.SMALL),
        ) {
            TextInput(
                value = state.email,
                onValueChanged = onEmailChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email") },
                singleLine = true,
                isError = emailError != null,
                supportingText = emailError?.let { { Text(it) } },
            )
            TextInput(
                value = state.password,
                onValueChanged = onPasswordChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Password") },
                singleLine = true,
                isError = passwordError != null,
                supportingText = passwordError?.let { { Text(it) } },
                visualTransformation = PasswordVisualTransformation(),
            )
            // A server error without field messages shows its message here
            if (validation != null && emailError == null && passwordError == null) {
                // message may be null here, in which case an empty line of error-coloured text is
                // shown.
                Text(error?.message.orEmpty(), color = MaterialTheme.colorScheme.error)
            }
            PrimaryButton(
                onClick = onLogin,
                modifier = Modifier.fillMaxWidth(),
                enabled = state.loginState != LoginState.Loading,
            ) { Text("Sign in") }
            // The click goes out through onForgotPassword, which the route binds to the typed
            // email.
            TextButton(onClick = onForgotPassword) { Text("Forgot password?") }
        }
    }
}
