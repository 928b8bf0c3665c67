/*
 * Outlined Material button with disabled colours chosen for the app theme.
 */
package uk.co.torvibex.genuinedining.presentation.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.torvibex.genuinedining.presentation.ui.theme.GenuineDiningTheme

@Composable
fun SecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = OutlinedButton(
    onClick,
    modifier,
    enabled,
    // The theme's onSurface is white, so disabled takes dimmed dark text and a light shade outline.
    colors = ButtonDefaults.outlinedButtonColors(disabledContentColor = GenuineDiningTheme.colors.dark.copy(alpha = 0.5f)),
    border = if (enabled) ButtonDefaults.outlinedButtonBorder() else BorderStroke(1.dp, GenuineDiningTheme.colors.lightShade),
    content = content,
)
