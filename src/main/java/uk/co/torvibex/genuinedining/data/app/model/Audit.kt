/*
 * Domain models the screens use. It covers an audit with its answers, comments and photos, the
 * questions that answers point to and their groups, and the two comment types, whose values are
 * stored as text.
 */
package uk.co.torvibex.genuinedining.data.app.model

import android.net.Uri
import java.time.Instant

data class Audit(
    val id: Long,
    val venueName: String,
    val dateTime: Instant,
    val comments: List<Comment>,
    val photos: List<Photo>,
    val answers: List<Answer>,
) {
    /** Unscored answers count as 0. */
    val score: Int get() = answers.sumOf { it.score ?: 0 }

    /**
     * Adds up every answer's question maximum, optional or not. For example, answers scored 3 and
     * null against maxima of 5 and 5 give a score of 3 out of 10.
     */
    val maxScore: Int get() = answers.sumOf { it.question.maxScore }
}

data class Answer(val question: Question, val score: Int?, val text: String?)

data class Question(
    val id: Long,
    val questionGroupId: Long,
    val text: String,
    val maxScore: Int,
    val optional: Boolean,
)

data class QuestionGroup(val id: Long, val name: String, val questions: List<Question>)

data class Comment(val id: Long, val type: CommentType, val comment: String)

/**
 * value is what CommentEntity.type stores.
 */
enum class CommentType(val value: String) {
    GOOD("good"),
    BAD("bad");

    companion object {
        /**
         * Throws NoSuchElementException for a value other than "good" or "bad".
         */
        fun fromValue(value: String): CommentType = entries.first { it.value == value }
    }
}

/**
 * remotePath stays null until the photo has been uploaded.
 */
data class Photo(val id: Long, val localUri: Uri, val remotePath: String?)
