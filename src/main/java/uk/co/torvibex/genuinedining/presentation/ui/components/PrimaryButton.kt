/*
 * Filled Material button with the app's disabled colours. Enabled colours come from the theme.
 */
package uk.co.torvibex.genuinedining.presentation.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import uk.co.torvibex.genuinedining.presentation.ui.theme.GenuineDiningTheme

@Composable
fun PrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = Button(
    onClick,
    modifier,
    enabled,
    // The theme's onSurface is white, so disabled takes the light shade with dimmed dark text.
    colors = ButtonDefaults.buttonColors(
        disabledContainerColor = GenuineDiningTheme.colors.lightShade,
        disabledContentColor = GenuineDiningTheme.colors.dark.copy(alpha = 0.5f),
    ),
    content = content,
)
