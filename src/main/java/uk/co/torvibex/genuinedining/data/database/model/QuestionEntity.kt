/*
 * Stores a question under the server's id. asQuestion copies every field to the domain model.
 */
package uk.co.torvibex.genuinedining.data.database.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import uk.co.torvibex.genuinedining.data.app.model.Question

@Entity
data class QuestionEntity(
    @PrimaryKey @ColumnInfo(name = "qus_id") val id: Long,
    val questionGroupId: Long,
    val text: String,
    val maxScore: Int,
    val optional: Boolean,
) {
    fun asQuestion() = Question(id, questionGroupId, text, maxScore, optional)
}
