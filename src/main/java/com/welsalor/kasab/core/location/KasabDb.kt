/*
 * Holds region data and a set of per-user read-only caches in one encrypted Room database. The
 * SQLCipher open helper is supplied through LazyPassphraseFactory. get() builds a single
 * process-wide instance on first use. It first deletes the older unencrypted file, then registers
 * seven migrations that step the schema from version 1 to 8, one version at a time. Each abstract
 * accessor returns the DAO for one group of tables. After migrating, Room checks the resulting
 * schema against the entity list below, so every migration's SQL must match the entity definitions
 * for the current version.
 */
package com.welsalor.kasab.core.location

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.welsalor.kasab.core.cache.ArticleCacheDao
import com.welsalor.kasab.core.cache.AssignmentCacheDao
import com.welsalor.kasab.core.cache.CacheMetaDao
import com.welsalor.kasab.core.cache.ClientCacheDao
import com.welsalor.kasab.core.cache.DashboardCacheDao
import com.welsalor.kasab.core.cache.JobCacheDao
import com.welsalor.kasab.core.cache.MasterCacheDao
import com.welsalor.kasab.core.cache.NotificationCacheDao
import com.welsalor.kasab.core.cache.NotificationStateDao
import com.welsalor.kasab.core.cache.PointsCacheDao
import com.welsalor.kasab.core.cache.ProfileCacheDao
import com.welsalor.kasab.core.cache.ResourceVersionsDao
import com.welsalor.kasab.core.cache.ScheduleCacheDao
import com.welsalor.kasab.core.cache.StatisticsCacheDao

/**
 * Cache lokasi & data read-only (Room). Migrasi eksplisit saat skema
 * berubah (JANGAN fallbackToDestructiveMigration).
 *
 * DIENKRIPSI at-rest (SQLCipher): seluruh cache disimpan dalam SQLCipher.
 */
@Database(
    entities = [RegionEntity::class,
        com.welsalor.kasab.core.cache.CacheMetaEntity::class,
        com.welsalor.kasab.core.cache.PlatformCacheEntity::class,
        com.welsalor.kasab.core.cache.OccupationCategoryEntity::class,
        com.welsalor.kasab.core.cache.OccupationSubEntity::class,
        com.welsalor.kasab.core.cache.JobCategoryCacheEntity::class,
        com.welsalor.kasab.core.cache.DashboardCacheEntity::class,
        com.welsalor.kasab.core.cache.JobCacheEntity::class,
        com.welsalor.kasab.core.cache.AssignmentCacheEntity::class,
        com.welsalor.kasab.core.cache.NotificationCacheEntity::class,
        com.welsalor.kasab.core.cache.NotificationStateEntity::class,
        com.welsalor.kasab.core.cache.ProfileSnapshotEntity::class,
        com.welsalor.kasab.core.cache.PointLedgerCacheEntity::class,
        com.welsalor.kasab.core.cache.PointTotalsEntity::class,
        com.welsalor.kasab.core.cache.ClientCacheEntity::class,
        com.welsalor.kasab.core.cache.CalendarEventEntity::class,
        com.welsalor.kasab.core.cache.DueReminderEntity::class,
        com.welsalor.kasab.core.cache.ArticleCacheEntity::class,
        com.welsalor.kasab.core.cache.StatisticsCacheEntity::class,
        com.welsalor.kasab.core.cache.ResourceVersionEntity::class],
    version = 8,
)
/**
 * The entity list and the version number change together. Adding or altering an entity needs a
 * version bump and a matching Migration registered in get(). No destructive fallback is
 * configured, so opening a file from an older version with no migration path to the current one
 * fails instead of wiping the cache.
 */
abstract class KasabDb : RoomDatabase() {
    /**
     * Room generates the body of each accessor. The DAOs it returns all run against this one
     * database file and its passphrase.
     */
    abstract fun regions(): RegionDao
    abstract fun cacheMeta(): CacheMetaDao
    abstract fun masterCache(): MasterCacheDao
    abstract fun dashboardCache(): DashboardCacheDao
    abstract fun jobCache(): JobCacheDao
    abstract fun assignmentCache(): AssignmentCacheDao
    abstract fun notificationCache(): NotificationCacheDao
    abstract fun notificationState(): NotificationStateDao
    abstract fun profileCache(): ProfileCacheDao
    abstract fun pointsCache(): PointsCacheDao
    abstract fun clientCache(): ClientCacheDao
    abstract fun scheduleCache(): ScheduleCacheDao
    abstract fun articleCache(): ArticleCacheDao
    abstract fun statisticsCache(): StatisticsCacheDao
    abstract fun resourceVersions(): ResourceVersionsDao

    companion object {
        /**
         * Marked volatile so a thread that reads it outside the synchronized block in get() sees a
         * fully built instance. It stays null until the first get() call.
         */
        @Volatile private var instance: KasabDb? = null

        /**
         * Name of the encrypted file. The passphrase for it is read by LazyPassphraseFactory, not
         * stored here.
         */
        private const val DB_NAME = "kasab_enc.db"
        // Nama file lama (sebelum enkripsi); dihapus saat DB pertama dibuka.
        private const val LEGACY_DB_NAME = "kasab.db"

        /**
         * Adds only two composite indexes on regions. Their column order follows RegionDao:
         * children and syncedAt filter on parentId and level, and searchVillages filters on level
         * and sorts by name. IF NOT EXISTS lets the step run again without error.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_regions_parentId_level " +
                        "ON regions(parentId, level)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_regions_level_name " +
                        "ON regions(level, name)",
                )
            }
        }

        // Tabel cache baru; semua statement tabel/indeks memakai
        // IF NOT EXISTS.
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            // Each CREATE must agree with what Room expects for its entity in column names, types,
            // NOT NULL and primary key, or the post-migration schema check fails. The keys differ
            // between tables: jobs_cache and clients_cache are keyed by (userId, id), so the same
            // job cached for two users is two rows. my_assignments, notifications and point_ledger
            // are keyed by their own id alone, with userId kept as an ordinary column.
            override fun migrate(db: SupportSQLiteDatabase) {
                // Keyed by key alone, so each key has one row however many users sync it. userId
                // is stored beside it, not as part of the key.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `cache_meta` (`key` TEXT NOT NULL, `userId` TEXT NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `platforms` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `category` TEXT NOT NULL, `inputType` TEXT NOT NULL, `isRequired` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `occupation_categories` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `occupation_subcategories` (`id` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `categoryName` TEXT NOT NULL, `name` TEXT NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_occupation_subcategories_categoryId " +
                        "ON occupation_subcategories(categoryId)",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `job_categories` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `parentId` TEXT NOT NULL, `defaultPoints` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_job_categories_parentId " +
                        "ON job_categories(parentId)",
                )
                // One row per user, holding only counters and the sync time.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `dashboard_cache` (`userId` TEXT NOT NULL, `available` INTEGER NOT NULL, `working` INTEGER NOT NULL, `done` INTEGER NOT NULL, `myPoints` INTEGER NOT NULL, `unread` INTEGER NOT NULL, `reviewQueue` INTEGER NOT NULL, `pendingMembers` INTEGER NOT NULL, `staffClosed` INTEGER NOT NULL, `totalPoints` INTEGER NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`))",
                )
                // The composite key (userId, id) keeps each user's copy of a job separate. The
                // version and syncedAt columns sit beside the job fields.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `jobs_cache` (`userId` TEXT NOT NULL, `id` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `status` TEXT NOT NULL, `quota` INTEGER NOT NULL, `takenCount` INTEGER NOT NULL, `releasedCount` INTEGER NOT NULL, `pointsValue` INTEGER NOT NULL, `workDurationMinutes` INTEGER NOT NULL, `durationMinMinutes` INTEGER NOT NULL, `durationMaxMinutes` INTEGER NOT NULL, `submitGraceMinutes` INTEGER NOT NULL, `categoryName` TEXT NOT NULL, `clientName` TEXT NOT NULL, `claimMode` TEXT NOT NULL, `evidenceRequired` INTEGER NOT NULL, `locationText` TEXT NOT NULL, `hardDeadlineAt` TEXT NOT NULL, `publishedAt` TEXT NOT NULL, `recipientCount` INTEGER NOT NULL, `canTake` INTEGER NOT NULL, `takeReason` TEXT NOT NULL, `myAssignmentId` TEXT NOT NULL, `myAssignmentStatus` TEXT NOT NULL, `myStartedAt` TEXT NOT NULL, `myWorkDueAt` TEXT NOT NULL, `myWorkDurationMinutes` INTEGER NOT NULL, `version` INTEGER NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`, `id`))",
                )
                // These two indexes serve per-user lookups that filter by status or by sync time.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_jobs_cache_userId_status " +
                        "ON jobs_cache(userId, status)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_jobs_cache_userId_syncedAt " +
                        "ON jobs_cache(userId, syncedAt)",
                )
                // Keyed by assignment id only. Per-user queries go through the (userId, status)
                // index created next.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `my_assignments` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `jobId` TEXT NOT NULL, `status` TEXT NOT NULL, `jobTitle` TEXT NOT NULL, `jobStatus` TEXT NOT NULL, `dueAt` TEXT NOT NULL, `revisionDueAt` TEXT NOT NULL, `pointsSnapshot` INTEGER NOT NULL, `jobPointsValue` INTEGER NOT NULL, `startedAt` TEXT NOT NULL, `workDueAt` TEXT NOT NULL, `workDurationMinutes` INTEGER NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_my_assignments_userId_status " +
                        "ON my_assignments(userId, status)",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `notifications` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `type` TEXT NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `open` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `read` INTEGER NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
                )
                // Two per-user indexes, one for ordering by createdAt and one for filtering by the
                // read flag.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_notifications_userId_createdAt " +
                        "ON notifications(userId, createdAt)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_notifications_userId_read " +
                        "ON notifications(userId, read)",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `notification_state` (`userId` TEXT NOT NULL, `unreadCount` INTEGER NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`))",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `profile_snapshot` (`userId` TEXT NOT NULL, `status` TEXT NOT NULL, `fullName` TEXT NOT NULL, `email` TEXT NOT NULL, `roles` TEXT NOT NULL, `json` TEXT NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`))",
                )
                // Unlike the text ids elsewhere, the ledger is keyed by an INTEGER entryId.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `point_ledger` (`entryId` INTEGER NOT NULL, `userId` TEXT NOT NULL, `memberName` TEXT NOT NULL, `jobTitle` TEXT NOT NULL, `kind` TEXT NOT NULL, `points` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`entryId`))",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_point_ledger_userId_createdAt " +
                        "ON point_ledger(userId, createdAt)",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `point_totals` (`userId` TEXT NOT NULL, `myPoints` INTEGER NOT NULL, `totalPoints` INTEGER NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`))",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `clients_cache` (`userId` TEXT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `contactName` TEXT NOT NULL, `phone` TEXT NOT NULL, `email` TEXT NOT NULL, `notes` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `version` INTEGER NOT NULL, `jobCount` INTEGER NOT NULL, `provinceId` TEXT NOT NULL, `regencyId` TEXT NOT NULL, `districtId` TEXT NOT NULL, `villageId` TEXT NOT NULL, `rt` TEXT NOT NULL, `rw` TEXT NOT NULL, `street` TEXT NOT NULL, `postalCode` TEXT NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`, `id`))",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_clients_cache_userId_name " +
                        "ON clients_cache(userId, name)",
                )
                // calendar_events and due_reminders both hold one row per assignment. Here
                // startedAt and dueAt are INTEGER columns, whereas my_assignments stores them as
                // TEXT, so values must be converted when copied between them.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `calendar_events` (`assignmentId` TEXT NOT NULL, `userId` TEXT NOT NULL, `eventId` INTEGER NOT NULL, `startedAt` INTEGER NOT NULL, `dueAt` INTEGER NOT NULL, PRIMARY KEY(`assignmentId`))",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `due_reminders` (`assignmentId` TEXT NOT NULL, `userId` TEXT NOT NULL, `jobId` TEXT NOT NULL, `jobTitle` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `dueAt` INTEGER NOT NULL, PRIMARY KEY(`assignmentId`))",
                )
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Keyed by (userId, id) like the other per-user list caches. The index on (userId,
                // sortAt) backs per-user ordering.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `article_cache` (`userId` TEXT NOT NULL, `id` TEXT NOT NULL, `title` TEXT NOT NULL, `excerpt` TEXT NOT NULL, `status` TEXT NOT NULL, `categoryName` TEXT NOT NULL, `authorName` TEXT NOT NULL, `coverMediaId` TEXT NOT NULL, `publishedAt` TEXT NOT NULL, `sortAt` TEXT NOT NULL, `version` INTEGER NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`, `id`))",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_article_cache_userId_sortAt ON article_cache(userId, sortAt)",
                )
            }
        }

        // Kolom ringkasan SosMed + artikel terbaru di dashboard_cache.
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite refuses to ADD a NOT NULL column without a non-null default, so each new
                // column carries one. The table is emptied right after, so the defaults are never
                // shown.
                db.execSQL("ALTER TABLE dashboard_cache ADD COLUMN sosmedMissing TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE dashboard_cache ADD COLUMN latestArticle TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE dashboard_cache ADD COLUMN articleTotal INTEGER NOT NULL DEFAULT 0")
                // Kolom baru default ''/0 — hapus cache lama.
                db.execSQL("DELETE FROM dashboard_cache")
            }
        }

        // Tabel statistics_cache + kolom memberEmail di point_ledger.
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            // statistics_cache keeps one JSON text per user.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `statistics_cache` (`userId` TEXT NOT NULL, `json` TEXT NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`))",
                )
                // Existing ledger rows are not deleted here, so they read as an empty memberEmail
                // until they are rewritten.
                db.execSQL("ALTER TABLE point_ledger ADD COLUMN memberEmail TEXT NOT NULL DEFAULT ''")
            }
        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // One row per (userId, resource) pair. Here the version is TEXT, unlike the
                // INTEGER version columns in the job, client and article caches.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `resource_versions` (`userId` TEXT NOT NULL, `resource` TEXT NOT NULL, `version` TEXT NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`, `resource`))",
                )
            }
        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Kolom judul tampilan; baris lama berisi '' (default).
                db.execSQL("ALTER TABLE jobs_cache ADD COLUMN displayTitle TEXT NOT NULL DEFAULT ''")
                // Same pattern as the job column above. No rows are deleted in this step, so older
                // assignments keep '' until they are written again.
                db.execSQL("ALTER TABLE my_assignments ADD COLUMN jobDisplayTitle TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * Uses double-checked locking. The first read skips the lock. When it finds null, the code
         * locks the companion and checks again, so two racing threads cannot build two databases.
         * The application context is used so the singleton never holds an Activity.
         */
        fun get(context: Context): KasabDb = instance ?: synchronized(this) {
            instance ?: run {
                val app = context.applicationContext
                // Buang file DB polos lama (tanpa enkripsi). No-op bila
                // sudah tak ada.
                app.deleteDatabase(LEGACY_DB_NAME)
                // Room chains the registered steps. For example, a file at version 5 runs 5→6, 6→7
                // and then 7→8, in that order. Migrations run when the database is first opened by
                // a query, not inside build().
                Room.databaseBuilder(app, KasabDb::class.java, DB_NAME)
                    .openHelperFactory(LazyPassphraseFactory(app))
                    .addMigrations(
                        MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4,
                        MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8,
                    )
                    .build().also { instance = it }
            }
        }
    }
}
