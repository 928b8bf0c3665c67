/*
 * Wraps the Material AlertDialog with fixed theme colours. It uses a white container with dark
 * title and text, so every dialog built through it looks the same whatever the colour scheme says.
 */
package uk.co.torvibex.genuinedining.presentation.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import uk.co.torvibex.genuinedining.presentation.ui.theme.GenuineDiningTheme

@Composable
fun Dialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
) = AlertDialog(
    onDismissRequest = onDismissRequest,
    confirmButton = confirmButton,
    dismissButton = dismissButton,
    title = title,
    text = text,
    containerColor = GenuineDiningTheme.colors.white,
    titleContentColor = GenuineDiningTheme.colors.dark,
    textContentColor = GenuineDiningTheme.colors.dark,
)
