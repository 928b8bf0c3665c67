/*
 * JSON body that sends one completed audit. Scores, photo paths and the good and improve remarks
 * are each sent as a list.
 */
package uk.co.torvibex.genuinedining.data.network.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoreAuditRequest(
    @SerialName("idempotent_key") val idempotentKey: String,
    val signature: String,
    @SerialName("schedule_id") val scheduleId: Long?,
    val scores: List<Score>,
    val photos: List<Photo>,
    val good: List<String>,
    val improve: List<String>,
    val latitude: String,
    val longitude: String,
) {
    /**
     * score cannot be null here, although a stored answer's score can be.
     */
    @Serializable
    data class Score(@SerialName("question_id") val questionId: Long, val score: Int, val text: String?)

    @Serializable
    data class Photo(val path: String)
}
