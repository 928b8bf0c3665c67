/*
 * Full-screen photo viewer that steps through a list of URIs by a saved index and decodes the
 * shown photo into a bitmap. Deletion is reported to the caller by index, and the list the caller
 * passes back decides what is shown next.
 */
package uk.co.torvibex.genuinedining.presentation.audit

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import uk.co.torvibex.bootstrap.ui.theme.Margin
import uk.co.torvibex.genuinedining.data.AppFileProvider
import uk.co.torvibex.genuinedining.presentation.ui.components.PrimaryButton
import uk.co.torvibex.genuinedining.presentation.ui.components.SecondaryButton

// Shows the photos one at a time; Delete removes the one shown.
@Composable
fun Gallery(photoUris: List<Uri>, onCloseClick: () -> Unit, onDeletePhoto: (index: Int) -> Unit) {
    val context = LocalContext.current
    // rememberSaveable keeps the position across configuration changes. It is only ever set from
    // current, so it never goes below zero.
    var index by rememberSaveable { mutableIntStateOf(0) }
    // Stays in range when the list shrinks after a delete.
    val current = index.coerceAtMost(photoUris.lastIndex)
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(Margin.MEDIUM),
        Arrangement.spacedBy(Margin.MEDIUM),
        Alignment.CenterHorizontally,
    ) {
        Column(Modifier.weight(1f), Arrangement.Center) {
            // current is -1 only when photoUris is empty. Then no image or counter is drawn,
            // Previous, Next and Delete are all disabled, and only Close can be used.
            if (current >= 0) {
                val uri = photoUris[current]
                // Decoding is keyed on the URI, so a new bitmap is made only when the shown photo
                // changes, not on every recomposition.
                val bitmap = remember(uri) { AppFileProvider.getBitmap(context, uri).asImageBitmap() }
                Image(bitmap, null, Modifier.fillMaxWidth())
                // One-based counter: index 0 of 3 photos reads 1 / 3.
                Text("${current + 1} / ${photoUris.size}", Modifier.align(Alignment.CenterHorizontally))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Margin.SMALL)) {
            // Both buttons step from current rather than index. After the last of 3 photos is
            // deleted at index 2, current is 1, and Previous moves to 0.
            SecondaryButton({ index = current - 1 }, enabled = current > 0) { Text("Previous") }
            SecondaryButton({ index = current + 1 }, enabled = current < photoUris.lastIndex) { Text("Next") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Margin.SMALL)) {
            SecondaryButton(onCloseClick) { Text("Close") }
            PrimaryButton({ onDeletePhoto(current) }, enabled = current >= 0) { Text("Delete") }
        }
    }
}
