/*
 * Signature capture screen. Strokes drawn by dragging on a white pad are kept as lists of points
 * and drawn live on the Canvas. On Save they are redrawn into a bitmap of the pad's pixel size,
 * which goes to the view model. Save first needs the fine location permission, and saving goes
 * ahead once it is granted. The view model's completeState drives the rest: Loading disables Save
 * and shows a spinner, Error shows a dialog, and Success calls onAuditCommitted.
 */
package uk.co.torvibex.genuinedining.presentation.audit.signature

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import kotlinx.serialization.Serializable
import uk.co.torvibex.bootstrap.ui.theme.Margin
import uk.co.torvibex.genuinedining.presentation.audit.signature.SignatureViewModel.CompleteState
import uk.co.torvibex.genuinedining.presentation.ui.components.BackButton
import uk.co.torvibex.genuinedining.presentation.ui.components.ErrorDialog
import uk.co.torvibex.genuinedining.presentation.ui.components.LoadingSpinner
import uk.co.torvibex.genuinedining.presentation.ui.components.PrimaryButton
import uk.co.torvibex.genuinedining.presentation.ui.components.SecondaryButton

@Serializable
data class Signature(val auditId: Long)

/**
 * Line width in pixels, shared by the on-screen lines and the saved bitmap so both look the same.
 */
private const val STROKE = 4f

@OptIn(ExperimentalPermissionsApi::class, ExperimentalMaterial3Api::class)
@Composable
fun Signature(model: SignatureViewModel, onNavUp: () -> Unit, onAuditCommitted: () -> Unit) {
    val state by model.uiState.collectAsState()
    // One inner list per stroke, in pad pixel coordinates. It is a snapshot list, so adding or
    // replacing a stroke redraws the Canvas.
    val paths = remember { mutableStateListOf<List<Offset>>() }
    // Zero until the pad is first laid out.
    var padSize by remember { mutableStateOf(IntSize.Zero) }
    // The bitmap is made at click time from the strokes as they stand then.
    val save = { model.onSave(renderBitmap(paths, padSize)) }
    // The location is read on save, so the permission is asked first
    val permission = rememberPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) {
        // If the user denies the request, nothing is saved.
        if (it) save()
    }
    val completeState = state.completeState
    // Keyed on completeState, so onAuditCommitted runs once each time the state becomes Success,
    // not on every recomposition.
    LaunchedEffect(completeState) { if (completeState == CompleteState.Success) onAuditCommitted() }
    if (completeState is CompleteState.Error) ErrorDialog(completeState.error, model::onDismissError)

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Signature") }, navigationIcon = { BackButton(onNavUp) })
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).padding(Margin.MEDIUM),
            verticalArrangement = Arrangement.spacedBy(Margin.SMALL),
        ) {
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(Color.White)
                    .onSizeChanged { padSize = it }
                    .pointerInput(Unit) {
                        // A new stroke starts at the first drag point, and each later move appends
                        // to the last stroke. That stroke is replaced whole because the inner
                        // lists are read-only and the snapshot list only sees element changes.
                        detectDragGestures(onDragStart = { paths.add(listOf(it)) }) { change, _ ->
                            paths[paths.lastIndex] = paths.last() + change.position
                        }
                    },
            ) {
                // zipWithNext joins each point to the next, so a stroke with a single point draws
                // nothing.
                paths.forEach { path ->
                    path.zipWithNext { a, b -> drawLine(Color.Black, a, b, STROKE) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Margin.SMALL)) {
                // Clear empties only the local strokes; nothing is sent to the model.
                SecondaryButton(onClick = { paths.clear() }) { Text("Clear") }
                PrimaryButton(
                    onClick = { if (permission.status.isGranted) save() else permission.launchPermissionRequest() },
                    enabled = completeState != CompleteState.Loading,
                ) { Text("Save") }
            }
        }
        if (completeState == CompleteState.Loading) LoadingSpinner(Modifier.padding(padding))
    }
}

// Draws the strokes in black on white at the pad's size
private fun renderBitmap(paths: List<List<Offset>>, size: IntSize): Bitmap {
    // Android rejects a zero width or height, so each side is at least 1 pixel. Before layout, the
    // result is a blank 1 by 1 bitmap.
    val bitmap = Bitmap.createBitmap(maxOf(size.width, 1), maxOf(size.height, 1), Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    canvas.drawColor(android.graphics.Color.WHITE)
    val paint = Paint().apply {
        color = android.graphics.Color.BLACK
        strokeWidth = STROKE
    }
    paths.forEach { path ->
        path.zipWithNext { a, b -> canvas.drawLine(a.x, a.y, b.x, b.y, paint) }
    }
    return bitmap
}
