/*
 * Centres a single line of title text in whatever space the caller's modifier gives it, with
 * wrapped lines also centred.
 */
package uk.co.torvibex.genuinedining.presentation.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
fun EmptyState(modifier: Modifier = Modifier, title: String) =
    Box(modifier, contentAlignment = Alignment.Center) { Text(title, textAlign = TextAlign.Center) }
