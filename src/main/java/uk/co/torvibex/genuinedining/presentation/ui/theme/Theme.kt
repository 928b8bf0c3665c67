/*
 * Defines the app's Material colour scheme and a namespace of fixed colours and text styles that
 * components read directly. The composable wraps content in MaterialTheme with that scheme. The
 * scheme is built from the object of the same name, so Material components and the direct colour
 * lookups share one palette.
 */
package uk.co.torvibex.genuinedining.presentation.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun GenuineDiningTheme(content: @Composable () -> Unit) = MaterialTheme(
    // Bars take surface (primary, white content); text fields and dialogs take the containers.
    colorScheme = with(GenuineDiningTheme.colors) {
        // Roles not named here keep the library's light-scheme defaults. Filled text fields take
        // their container from surfaceContainerHighest, which is why it is dark.
        lightColorScheme(
            primary = primary,
            onPrimary = white,
            secondary = peach,
            onSecondary = dark,
            background = white,
            onBackground = dark,
            surface = primary,
            onSurface = white,
            onSurfaceVariant = white,
            surfaceContainerHigh = white,
            surfaceContainerHighest = dark,
        )
    },
    content = content,
)

/**
 * Read straight from composables, for example GenuineDiningTheme.colors.white, rather than through
 * MaterialTheme.
 */
object GenuineDiningTheme {
    object colors {
        val white = Color.White
        val primary = Color(0xFF0B5C56)
        val lightShade = Color(0xFFE3F1EF)
        val peach = Color(0xFFFFD8C2)
        val dark = Color(0xFF1A1A1A)
    }

    // Fixed sizes in sp, so they scale with the user's font setting. No font family is set, so the
    // platform default applies.
    object typography {
        val headline = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        val sectionScore = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold)
        val callout = TextStyle(fontSize = 16.sp)
        val footnoteBold = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold)
        val heading1 = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold)
        val body = TextStyle(fontSize = 17.sp)
    }
}
