/*
 * Joins a stored answer to its question row on the question id, then converts the pair into the
 * app Answer model or into a score entry for an audit upload.
 */
package uk.co.torvibex.genuinedining.data.database.model

import androidx.room.Embedded
import androidx.room.Relation
import uk.co.torvibex.genuinedining.data.app.model.Answer
import uk.co.torvibex.genuinedining.data.network.model.request.StoreAuditRequest

data class AnswerWithRelations(
    @Embedded val answer: AnswerEntity,
    @Relation(
        parentColumn = "ans_question_id",
        entityColumn = "qus_id"
    )
    val question: QuestionEntity
) {
    fun asAnswer(): Answer = Answer(
        question = question.asQuestion(),
        score = answer.score,
        text = answer.text
    )

    /**
     * A missing score is uploaded as 0, while missing text stays null.
     */
    fun asScore(): StoreAuditRequest.Score = StoreAuditRequest.Score(
        questionId = question.id,
        score = answer.score ?: 0,
        text = answer.text
    )
}
