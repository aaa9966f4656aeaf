/*
 * Stores log entries in an encrypted SQLite table named log through the DatabaseAdapter base,
 * which supplies helper and its password. insertAll writes a batch in one transaction and then
 * calls trimIfNeeded, which keeps an approximate row count in pendingCount and deletes the oldest
 * rows once that count passes a threshold. open and each trim reload the exact count from the
 * table, and queryRecent reads the newest rows back into LogEntry objects.
 */
package app.logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.common.primitives.Ints;
import com.ralrerix.android.MstrApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import app.config.DatabaseAdapter;
import app.config.DatabaseKeyHandler;
import app.config.DatabaseManager;

public class LogDatabase extends DatabaseAdapter {
    /**
     * Approximate row count: set by refreshCount, reset by clear, and raised by one per
     * trimIfNeeded call rather than once per inserted row.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);

    private static class LogHelperFactory extends DatabaseAdapter.EncryptedHelper {
        protected LogHelperFactory(Context context, String name, String tableName, int version, String creationSql, String secretKey) {
            // Gives the encrypted helper base a DatabaseKeyHandler built from the same context,
            // name and key.
            super(context, name, tableName, version, creationSql, secretKey, new DatabaseKeyHandler(context, name, secretKey));
        }
    }

    public LogDatabase(Context context) {
        // In this version 4 schema, the tag column holds the logger name and detailTag holds the
        // entry's tag, as insertAll and queryRecent map them.
        super(context, "log.db", "log", 4, "create table if not exists log (_id integer primary key autoincrement,"
                + "level integer,"
                + "time long,"
                + "tag text,"
                + "detailTag text,"
                + "class text,"
                + "method text,"
                + "stack text,"
                + "msg text )");
    }

    @Override
    protected EncryptedHelper createHelper(Context context, String dbName, String tableName, int version, String creationSql, String secretKey) {
        return new LogDatabase.LogHelperFactory(context, dbName, tableName, version, creationSql, secretKey);
    }

    @Override
    public void open(DatabaseManager dbManager, String secretKey) {
        super.open(dbManager, secretKey);
        // The count is loaded after the base open so trimming starts from the real number of
        // stored rows.
        refreshCount();
    }

    public void clear() {
        helper.getWritableDatabase(helper.getPassword()).delete("log", null, null);
        pendingCount.set(0);
    }

    private String buildTrimSql(int trimCount) {
        // The oldest rows are those with the lowest autoincrement _id; trimCount is an int, so it
        // is concatenated directly into the SQL.
        return "delete from log where _id in (select _id from log order by _id LIMIT " + trimCount + " )";
    }
    public void trimIfNeeded() {
        pendingCount.incrementAndGet();
        // trimBase is the mls setting when the application and its config exist, else 50; it is
        // the number of rows meant to remain after a trim.
        int trimBase = MstrApplication.getInstance() == null || MstrApplication.getInstance().getConfigObject() == null ? 50 : (int)MstrApplication.getInstance().getConfigObject()
                .getGeneral().getIntSetting("mls").getValue();
        // baseMin clamps trimBase to the range 50..9999 and adds headroom: with trimBase 200,
        // trimming starts when the count reaches 401 and deletes 201 rows, leaving 200.
        int baseMin = Ints.min(Ints.max(50, trimBase), 9999);
        if (pendingCount.get() > baseMin + trimBase) {
            int trimCount = pendingCount.get() - trimBase;

            // Delete the oldest rows so that trimBase rows remain
            String sql = buildTrimSql(trimCount);

            // Runs after the insert transaction has ended, then resyncs pendingCount with the
            // actual table size.
            helper.getWritableDatabase(helper.getPassword()).execSQL(sql);
            refreshCount();
        }
    }
    /**
     * A null class, method or stack becomes an empty string; a null msg, tag or detailTag is
     * stored as SQL NULL.
     */
    private void insertRow(SQLiteDatabase db, int level, long time, String msg, String tag, String detailTag, String sourceClass, String sourceMethod, String stackTrace) {
        ContentValues values = new ContentValues();
        values.put("level", level);
        values.put("time", time);
        values.put("msg", msg);
        values.put("tag", tag);
        values.put("detailTag", detailTag);
        values.put("class", sourceClass == null ? "" : sourceClass);
        values.put("method", sourceMethod == null ? "" : sourceMethod);
        if (stackTrace == null) {
            values.put("stack", "");
        } else {
            values.put("stack", stackTrace);
        }
        db.insert("log", null, values);
    }

    public void insertAll(List<LogEntry> logEntries) {
        if (logEntries == null || logEntries.size() == 0) {
            return;
        }

        SQLiteDatabase db = helper.getWritableDatabase(helper.getPassword());
        // Null entries are skipped; if an insert throws, the batch is rolled back because
        // setTransactionSuccessful is never reached, and trimming is skipped.
        db.beginTransaction();

        try {
            for (int i = 0; i < logEntries.size(); i++) {
                LogEntry entry = logEntries.get(i);
                if (entry == null) {
                    continue;
                }
                insertRow(db, entry.getLevel().getCode(), entry.getTimestamp(), entry.getMessage(), entry.getLoggerName(), entry.getTag(), entry.getSourceClass(), entry.getSourceMethod(), entry.getStackTrace());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        trimIfNeeded();
    }

    private void refreshCount() {
        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase(helper.getPassword()).query("log", new String[]{
                    "_id"
            }, null, null, null, null, null);
            // The count is the cursor size of an _id-only query over all rows.
            pendingCount.set(cursor.getCount());
            cursor.close();

        } catch (SQLiteException ex) {
            Log.e("Test", "get logging count failed", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public List<LogEntry> queryRecent(int limit) {
        Cursor cursor = null;
        List<LogEntry> result = new ArrayList<>();
        String[] RW_COL = {"level", "msg", "time", "tag", "detailTag", "class", "method", "stack"};
        try {
            // Newest rows first by time, capped at limit; a SQLite error returns whatever entries
            // were read before it, possibly an empty list.
            cursor = helper.getReadableDatabase(helper.getPassword()).query("log", RW_COL, null, null, null, null, "time".concat(" DESC"), String.valueOf(limit));
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    LogEntry entry = new LogEntry();
                    entry.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
                    entry.setMessage(cursor.getString(cursor.getColumnIndex("msg")));
                    entry.setTimestamp(cursor.getLong(cursor.getColumnIndex("time")));
                    entry.setLoggerName(cursor.getString(cursor.getColumnIndex("tag")));
                    entry.setTag(cursor.getString(cursor.getColumnIndex("detailTag")));
                    entry.setSourceClass(cursor.getString(cursor.getColumnIndex("class")));
                    entry.setSourceMethod(cursor.getString(cursor.getColumnIndex("method")));
                    entry.setStackTrace(cursor.getString(cursor.getColumnIndex("stack")));
                    result.add(entry);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ex) {
            // do nothing
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

}
