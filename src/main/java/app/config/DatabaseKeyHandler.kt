/*
 * Decides, for each SQLCipher database, whether an older encrypted file still needs upgrading, and
 * runs that upgrade from the open hooks. A flag kept in SharedPreferences under the database name
 * survives restarts and is copied into the atomic migrated field at construction. preKey and
 * postKey run during each open. migrateLegacyDatabase must run before the file is first created,
 * and forceMigrate sets the flag once the caller treats the upgrade as done.
 */
package app.config

import android.content.Context
import app.logging.AppLog
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook

class DatabaseKeyHandler(
    private val context: Context,
    private val dbName: String?,
    private var key: String?
) : SQLiteDatabaseHook {

    /**
     * Starts true when there is no name or no key, so postKey and the marking methods do nothing.
     * It can only start false with a non-empty dbName, which the later dbName!! calls rely on.
     */
    private val migrated: AtomicBoolean = AtomicBoolean(
        if (dbName.isNullOrEmpty() || key.isNullOrEmpty()) true else MigrationFlags.isMigrated(
            context,
            dbName
        )
    )

    companion object MigrationFlags {
        private const val MIGRATION_PREFS_NAME: String = "sql_cipher_migration"

        private fun getMigrationKey(dbName: String): String {
            return "sqlcipher_migrated_to_v4_$dbName"
        }

        fun isMigrated(context: Context, dbName: String): Boolean {
            // 校验流程是否走过sqlcipher加密升级到v4
            val key = getMigrationKey(dbName)
            return readMigratedFlag(context, key)
        }

        fun markMigrated(context: Context, dbName: String) {
            val key = getMigrationKey(dbName)
            writeMigratedFlag(context, key)
        }

        private fun readMigratedFlag(context: Context, migrationKey: String): Boolean {
            val sharedPreferences = context.getSharedPreferences(
                MIGRATION_PREFS_NAME,
                Context.MODE_PRIVATE
            )
            return sharedPreferences.getBoolean(migrationKey, false)
        }

        private fun writeMigratedFlag(context: Context, migrationKey: String) {
            val sharedPreferences = context.getSharedPreferences(
                MIGRATION_PREFS_NAME,
                Context.MODE_PRIVATE
            )
            val value = true
            sharedPreferences.edit().putBoolean(migrationKey, value).apply()
        }
    }

    override fun preKey(database: SQLiteDatabase?) {
        database?.execSQL("PRAGMA cipher_default_kdf_iter = 4000;")
    }

    override fun postKey(database: SQLiteDatabase?) {
        if (migrated.get()) return

        // Single quotes are doubled so the key stays one SQL string literal, for example it's
        // becomes it''s. A key set later through setKey is used here, but migrated is never
        // recomputed.
        database?.rawExecSQL("PRAGMA key = '${key?.replace("'", "''")}';")
        // 执行数据库升级
        database?.rawExecSQL("PRAGMA cipher_migrate;")

        AppLog.info("try migrating to sqlcipher v4 for $dbName")
    }

    fun migrateLegacyDatabase() {
        // 数据库文件不存在时，视为新建的db，直接标记为已升级到sqlcipher v4
        if (migrated.get()) return
        // Returns early when the file already exists, so calling this after an open has created
        // the file leaves the flag unset.
        val databasesDir = File(context.filesDir.parentFile, "databases")
        if (databasesDir.exists() && File(databasesDir, dbName!!).exists()) {
            return
        }

        if (migrated.compareAndSet(false, true)) {
            MigrationFlags.markMigrated(context, dbName!!)
            AppLog.info("mark new db migrated for $dbName")
        }
    }

    /**
     * 标记db为已升级到sqlcipher v4
     */
    fun forceMigrate() {
        if (migrated.compareAndSet(false, true)) {
            MigrationFlags.markMigrated(context, dbName!!)
            AppLog.info("migrated to sqlcipher v4 for $dbName")
        }
    }

    /**
     * 给db重置key
     */
    fun setKey(key: String?) {
        this.key = key
    }
}
