/*
 * Two-step password reset screen driven by ForgotPasswordViewModel. First the email is entered and
 * a reset code is requested. Once codeSent is set, the code and new password are entered and
 * submitted. Reaching passwordSet calls onPasswordSet, and any stored error shows a dialog that
 * clears it through onDismissError.
 */
package uk.co.torvibex.genuinedining.presentation.forgotPassword

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.serialization.Serializable
import uk.co.torvibex.bootstrap.ui.theme.Margin
import uk.co.torvibex.genuinedining.presentation.ui.components.BackButton
import uk.co.torvibex.genuinedining.presentation.ui.components.ErrorDialog
import uk.co.torvibex.genuinedining.presentation.ui.components.PrimaryButton
import uk.co.torvibex.genuinedining.presentation.ui.components.TextInput

/**
 * Serializable navigation route holding one email string.
 */
@Serializable
data class ForgotPassword(val email: String)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForgotPassword(
    model: ForgotPasswordViewModel,
    onNavUp: () -> Unit,
    onPasswordSet: () -> Unit,
) {
    val state by model.uiState.collectAsState()
    /**
     * Keyed on passwordSet, so the callback fires once when it turns true and never while it is
     * false.
     */
    LaunchedEffect(state.passwordSet) { if (state.passwordSet) onPasswordSet() }
    state.error?.let { ErrorDialog(it, model::onDismissError) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Forgot password") },
                navigationIcon = { BackButton(onNavUp) },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).padding(Margin.MEDIUM),
            verticalArrangement = Arrangement.spacedBy(Margin.SMALL),
        ) {
            val fill = Modifier.fillMaxWidth()
            // Once a code has been sent, the email step is replaced rather than kept, and nothing
            // on this screen brings it back.
            if (!state.codeSent) {
                TextInput(state.email, model::onEmailChange, fill, label = { Text("Email") }, singleLine = true)
                // Disabled while a request is in flight, so a second tap cannot start another one.
                PrimaryButton(model::onSendCode, fill, !state.loading) { Text("Send reset code") }
            } else {
                TextInput(state.code, model::onCodeChange, fill, label = { Text("Reset code") }, singleLine = true)
                TextInput(
                    state.password, model::onPasswordChange, fill, label = { Text("New password") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                )
                // Sends the email, code and password as they are when tapped.
                PrimaryButton(model::onSetPassword, fill, !state.loading) { Text("Set password") }
            }
        }
    }
}
