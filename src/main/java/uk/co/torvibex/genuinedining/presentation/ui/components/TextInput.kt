/*
 * Filled Material text field, exposing the parameters the screens use. Its label colour defaults
 * to peach when focused. Every argument is passed through unchanged, so a caller can replace
 * colors entirely.
 */
package uk.co.torvibex.genuinedining.presentation.ui.components

import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.VisualTransformation
import uk.co.torvibex.genuinedining.presentation.ui.theme.GenuineDiningTheme

/**
 * Passing colors replaces the whole default, so callers who keep the peach label must set it again
 * themselves.
 */
@Composable
fun TextInput(
    value: String,
    onValueChanged: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    singleLine: Boolean = false,
    isError: Boolean = false,
    supportingText: (@Composable () -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    // Focused, the label takes peach: primary doesn't read on the dark container.
    colors: TextFieldColors = TextFieldDefaults.colors(focusedLabelColor = GenuineDiningTheme.colors.peach),
) = TextField(
    value = value,
    onValueChange = onValueChanged,
    modifier = modifier,
    label = label,
    placeholder = placeholder,
    singleLine = singleLine,
    isError = isError,
    supportingText = supportingText,
    visualTransformation = visualTransformation,
    colors = colors,
)
