/*
 * Shows text scrolling horizontally in an endless loop, fading out over an edgeWidth band at each
 * side. The composable builds one modifier chain: an offscreen layer, then a draw step that paints
 * the text and masks both edges, then the marquee and padding. drawFadedEdge supplies each mask.
 */
package uk.co.torvibex.genuinedining.presentation.ui.components

import androidx.compose.foundation.MarqueeSpacing
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import uk.co.torvibex.bootstrap.ui.theme.Margin

@Composable
fun TextMarqueeWithFadeEdge(
    text: String,
    style: TextStyle,
    color: Color = Color.Unspecified,
    edgeWidth: Dp = Margin.SMALL,
) {
    val containerModifier = Modifier
        // Offscreen compositing so the DstIn edge masks only affect this text
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            // The masks must come after drawContent, because DstIn scales the alpha of pixels
            // already drawn, so masking first would affect nothing.
            drawFadedEdge(true, edgeWidth)
            drawFadedEdge(false, edgeWidth)
        }
        .basicMarquee(iterations = Int.MAX_VALUE, spacing = MarqueeSpacing(Margin.MEDIUM))
        .padding(horizontal = edgeWidth)
    Text(
        text = text,
        modifier = containerModifier,
        color = color,
        style = style,
    )
}

// Masks one horizontal edge with a transparent-to-black gradient so the content fades out there.
private fun ContentDrawScope.drawFadedEdge(leftEdge: Boolean, edgeWidth: Dp) {
    // For width 200px and w 16px, the left mask ramps alpha 0→1 over x 0–16 and the right mask
    // ramps 1→0 over x 184–200.
    val w = edgeWidth.toPx()
    drawRect(
        brush = Brush.horizontalGradient(
            colors = listOf(Color.Transparent, Color.Black),
            startX = if (leftEdge) 0f else size.width,
            endX = if (leftEdge) w else size.width - w,
        ),
        topLeft = Offset(if (leftEdge) 0f else size.width - w, 0f),
        size = Size(w, size.height),
        blendMode = BlendMode.DstIn,
    )
}
