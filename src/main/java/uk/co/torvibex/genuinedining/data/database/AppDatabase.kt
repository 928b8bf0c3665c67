/*
 * Room database for the ten tables. Ten entities include venues, schedules, last audits, audits
 * with their answers, comments and photos, and the question catalogue with its group joins. It is
 * reached only through its two DAOs.
 */
package uk.co.torvibex.genuinedining.data.database

import androidx.room.Database
import androidx.room.RoomDatabase
import uk.co.torvibex.genuinedining.data.database.dao.AuditDao
import uk.co.torvibex.genuinedining.data.database.dao.VenueDao
import uk.co.torvibex.genuinedining.data.database.model.AnswerEntity
import uk.co.torvibex.genuinedining.data.database.model.AuditEntity
import uk.co.torvibex.genuinedining.data.database.model.CommentEntity
import uk.co.torvibex.genuinedining.data.database.model.LastAuditEntity
import uk.co.torvibex.genuinedining.data.database.model.PhotoEntity
import uk.co.torvibex.genuinedining.data.database.model.QuestionEntity
import uk.co.torvibex.genuinedining.data.database.model.QuestionGroupEntity
import uk.co.torvibex.genuinedining.data.database.model.QuestionGroupQuestionJoin
import uk.co.torvibex.genuinedining.data.database.model.ScheduleEntity
import uk.co.torvibex.genuinedining.data.database.model.VenueEntity

/**
 * Any change to these entities needs a higher version and a migration. Without them, Room throws
 * when it opens an existing file.
 */
@Database(
    entities = [
        VenueEntity::class, ScheduleEntity::class, LastAuditEntity::class, AuditEntity::class,
        AnswerEntity::class, CommentEntity::class, PhotoEntity::class, QuestionEntity::class,
        QuestionGroupEntity::class, QuestionGroupQuestionJoin::class,
    ],
    version = 1,
    exportSchema = false,
)
/**
 * Room generates both DAO implementations. Each call returns a DAO on this database.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun auditDao(): AuditDao

    abstract fun venueDao(): VenueDao
}
