/*
 * Room table row holding one answer to one audit question, with an optional numeric score and
 * optional free text.
 */
package uk.co.torvibex.genuinedining.data.database.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class AnswerEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "ans_id") val id: Long,
    @ColumnInfo(name = "ans_audit_id") val auditId: Long,
    @ColumnInfo(name = "ans_question_id") val questionId: Long,
    @ColumnInfo(name = "ans_score") val score: Int?,
    @ColumnInfo(name = "ans_text") val text: String?
)
