/*
 * Score header drawn on the primary-coloured bar. It shows the total score out of the maximum and
 * a progress bar of required questions answered. It also prints a count line under the bar.
 */
package uk.co.torvibex.genuinedining.presentation.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import uk.co.torvibex.bootstrap.ui.theme.Margin
import uk.co.torvibex.genuinedining.presentation.ui.theme.GenuineDiningTheme

// Drawn on the primary colour, so it uses light colours.
@Composable
fun AuditScoreBar(
    modifier: Modifier = Modifier,
    requiredAnswerCount: Int,
    requiredQuestionCount: Int,
    totalScore: Int?,
    maxScore: Int?,
) = Column(modifier.padding(vertical = Margin.SMALL), Arrangement.spacedBy(Margin.X_SMALL)) {
    val white = GenuineDiningTheme.colors.white
    // A null total shows only "-"; otherwise both numbers are printed as given.
    Text(if (totalScore == null) "-" else "Score $totalScore / $maxScore", color = white, style = GenuineDiningTheme.typography.headline)
    // The fraction is computed lazily and guarded against zero questions. For example, 3 of 4
    // answered gives 0.75, and 0 questions gives an empty bar instead of dividing by zero.
    LinearProgressIndicator(
        progress = { if (requiredQuestionCount > 0) requiredAnswerCount.toFloat() / requiredQuestionCount else 0f },
        modifier = Modifier.fillMaxWidth(),
        color = GenuineDiningTheme.colors.peach,
        trackColor = GenuineDiningTheme.colors.lightShade,
    )
    Text("$requiredAnswerCount of $requiredQuestionCount answered", color = white, style = GenuineDiningTheme.typography.footnoteBold)
}
