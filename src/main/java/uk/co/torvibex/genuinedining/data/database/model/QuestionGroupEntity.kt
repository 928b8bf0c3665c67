/*
 * Stores question groups, and the pairs that link questions to groups.
 */
package uk.co.torvibex.genuinedining.data.database.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class QuestionGroupEntity(@PrimaryKey val id: Long, val name: String)

/**
 * The composite key lets each group and question pair exist only once.
 */
@Entity(primaryKeys = ["groupId", "questionId"])
data class QuestionGroupQuestionJoin(val groupId: Long, val questionId: Long)
