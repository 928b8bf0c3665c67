package uk.co.torvibex.genuinedining.data.database.model

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation
import uk.co.torvibex.genuinedining.data.app.model.QuestionGroup

/**
 * Room loads the questions through QuestionGroupQuestionJoin, pairing groupId with this group's id
 * and questionId with each question's qus_id, the column name QuestionEntity gives its id.
 */
data class QuestionGroupWithRelations(
    @Embedded
    val questionGroup: QuestionGroupEntity,
    @Relation(
        parentColumn = "id",
        entityColumn = "qus_id",
        associateBy = Junction(
            value = QuestionGroupQuestionJoin::class,
            parentColumn = "groupId",
            entityColumn = "questionId"
        )
    )
    val questions: List<QuestionEntity>?
) {
    /**
     * A null question list maps to an empty list.
     */
    fun asQuestionGroup(): QuestionGroup =
        QuestionGroup(
            questionGroup.id,
            questionGroup.name,
            questions?.map { it.asQuestion() } ?: emptyList()
        )
}
