/*
 * Spacing sizes in dp, with each step double the one before it.
 */
package uk.co.torvibex.bootstrap.ui.theme

import androidx.compose.ui.unit.dp

object Margin {
    val X_SMALL = 4.dp
    val SMALL = 8.dp
    val MEDIUM = 16.dp
}
