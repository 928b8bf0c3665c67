/*
 * Renders the audit question-groups footer in a one-column lazy grid under Robolectric and checks
 * when its Complete button is enabled. The content reads its inputs from a Compose mutable state.
 * Each test calls render() once, and each check then replaces that state, so the footer recomposes
 * before the assertion instead of being set up again.
 */
package uk.co.torvibex.genuinedining.presentation.audit

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.core.net.toUri
import java.time.Instant
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.torvibex.genuinedining.data.app.model.Answer
import uk.co.torvibex.genuinedining.data.app.model.Audit
import uk.co.torvibex.genuinedining.data.app.model.Photo
import uk.co.torvibex.genuinedining.data.app.model.Question
import uk.co.torvibex.genuinedining.data.app.model.QuestionGroup

@RunWith(RobolectricTestRunner::class)
class CompleteButtonTest {
    private val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @get:Rule // Robolectric reads only the app's manifest, so the test host activity is registered here
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    /**
     * Scores maps a question id to its score. A null value is an answer without a score, and a
     * missing key is no answer at all. Photo adds one photo, and good and bad are passed to the
     * footer as its two comment flags.
     */
    private data class Inputs(val scores: Map<Int, Int?>, val photo: Boolean = true, val good: Boolean = true, val bad: Boolean = true)

    /**
     * Makes questions 1 to 3, all in group 1; only question 3 is optional.
     */
    private val questions = listOf(1, 2, 3).map { Question(it.toLong(), 1, "Q$it", 5, optional = it == 3) }
    /**
     * The starting inputs have both required questions scored and every other flag true.
     */
    private val inputs = mutableStateOf(Inputs(mapOf(1 to 5, 2 to 4)))

    private fun render() = compose.setContent {
        val i = inputs.value
        // Each answer finds its question by id minus one, so keys must be 1 to 3; for example, the
        // pair 2 to 4 becomes an answer to Q2 with score 4.
        val audit = Audit(1, "Crown", Instant.EPOCH, emptyList(),
            if (i.photo) listOf(Photo(1, "file:///p.jpg".toUri(), null)) else emptyList(),
            i.scores.map { (q, s) -> Answer(questions[q - 1], s, null) })
        val state = AuditViewModel.AuditUiState(
            AuditViewModel.QuestionGroupsState.Success(listOf(QuestionGroup(1, "Kitchen", questions))),
            AuditViewModel.AuditState.Success(audit),
        )
        // The footer is hosted as the grid's single item, and its trailing lambda is a no-op.
        LazyVerticalGrid(GridCells.Fixed(1)) { item { questionGroupsFooter(state, i.good, i.bad) {} } }
    }

    private fun check(enabled: Boolean, set: Inputs) {
        inputs.value = set
        // onNodeWithText fails unless exactly one node shows "Complete", and the compose rule
        // waits for idle first, so the new state has already been recomposed.
        compose.onNodeWithText("Complete").apply { if (enabled) assertIsEnabled() else assertIsNotEnabled() }
    }

    @Test // every required question scored (optional may be skipped, null score doesn't count) and both comment flags
    fun completeNeedsRequiredScoresAndComments() {
        render()
        check(true, Inputs(mapOf(1 to 5, 2 to 4)))
        // A null score counts as unanswered even though the answer exists.
        check(false, Inputs(mapOf(1 to 5, 2 to null)))
        // Scoring optional question 3 does not make up for the missing required question 2.
        check(false, Inputs(mapOf(1 to 5, 3 to 2)))
        // A score of 0 counts as scored, and the optional question may have a null score.
        check(true, Inputs(mapOf(1 to 0, 2 to 1, 3 to null)))
        check(false, Inputs(mapOf(1 to 5, 2 to 4), good = false))
        check(false, Inputs(mapOf(1 to 5, 2 to 4), bad = false))
    }

    @Test // a photo is needed: adding the first one enables Complete, removing it disables it
    fun completeNeedsAPhoto() {
        // This is set before render, so the first composition has no photo.
        inputs.value = Inputs(mapOf(1 to 5, 2 to 4), photo = false)
        render()
        check(false, inputs.value)
        // This copies the state set by the previous check, so only the photo changes: first it is
        // added, then it is removed again.
        check(true, inputs.value.copy(photo = true))
        check(false, inputs.value.copy(photo = false))
    }
}
