/*
 * Question groups as the question-groups endpoint returns them, each with its questions.
 */
package uk.co.torvibex.genuinedining.data.network.model.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import uk.co.torvibex.genuinedining.data.database.model.QuestionEntity
import uk.co.torvibex.genuinedining.data.database.model.QuestionGroupEntity

@Serializable
data class NetworkQuestionGroup(val id: Long, val name: String, val questions: List<NetworkQuestion>) {
    /**
     * Keeps only id and name. The questions are stored separately.
     */
    fun asEntity() = QuestionGroupEntity(id, name)
}

@Serializable
data class NetworkQuestion(
    val id: Long,
    @SerialName("question_group_id") val questionGroupId: Long,
    val text: String,
    @SerialName("max_score") val maxScore: Int,
    val optional: Boolean,
) {
    /**
     * Copies all five fields to a Room row.
     */
    fun asEntity() = QuestionEntity(id, questionGroupId, text, maxScore, optional)
}
