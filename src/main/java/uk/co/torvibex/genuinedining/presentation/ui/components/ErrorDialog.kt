/*
 * Error dialog built on the shared Dialog, with the message taken from getErrorString.
 */
package uk.co.torvibex.genuinedining.presentation.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import uk.co.torvibex.genuinedining.presentation.ui.getErrorString

/**
 * Both the OK button and a dismissal outside the dialog call onDismiss. The dismiss slot is left
 * empty, so only one button shows.
 */
@Composable
fun ErrorDialog(error: Throwable, onDismiss: () -> Unit) = Dialog(
    onDismiss,
    { PrimaryButton(onClick = onDismiss) { Text("OK") } },
    {},
    { Text("Error") },
    { Text(error.getErrorString()) },
)
