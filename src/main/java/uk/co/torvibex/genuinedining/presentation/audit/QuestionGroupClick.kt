/*
 * Binds one question group to a click callback, so that invoking the object passes that group's
 * id.
 */
package uk.co.torvibex.genuinedining.presentation.audit

import uk.co.torvibex.genuinedining.data.app.model.QuestionGroup

internal class QuestionGroupClick(
  private val onQuestionGroupClick: (Long) -> Unit,
  private val questionGroup: QuestionGroup,
) : Function0<Unit> {
  override fun invoke() {
    onQuestionGroupClick(questionGroup.id)
  }
}
