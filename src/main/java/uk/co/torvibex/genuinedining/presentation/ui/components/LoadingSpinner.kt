/*
 * Spinner centred in all of the space available.
 */
package uk.co.torvibex.genuinedining.presentation.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * fillMaxSize is added after the caller's modifier, so padding passed in still applies before
 * filling.
 */
@Composable
fun LoadingSpinner(modifier: Modifier = Modifier) =
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
