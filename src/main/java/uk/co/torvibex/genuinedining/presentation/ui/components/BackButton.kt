/*
 * Back navigation icon button built from the chevron drawable.
 */
package uk.co.torvibex.genuinedining.presentation.ui.components

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import uk.co.torvibex.genuinedining.R

@Composable
fun BackButton(onClick: () -> Unit) = IconButton(onClick) {
    // The rotation turns the chevron to face the other way. "Back" is also the accessibility
    // label.
    Icon(painterResource(R.drawable.ic_chevron), "Back", Modifier.rotate(180f))
}
