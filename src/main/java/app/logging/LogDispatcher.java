/*
 * Buffers log entries in a shared concurrent queue and writes them to a LogDatabase in batches.
 * Entries arrive through publish or log and wait in pending until enqueue decides to flush. That
 * happens on every call when the app instance is absent or pending resume, when AppLog is inactive
 * or the caller forces it, and otherwise once ten entries are queued. flushTask copies the queue,
 * inserts the copy, then removes those entries, so entries added in the meantime wait for the next
 * flush.
 */
package app.logging;

import android.content.Context;

import com.ralrerix.android.MstrApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.LogRecord;

public final class LogDispatcher
{
    private static final ConcurrentLinkedQueue<LogEntry> pending = new ConcurrentLinkedQueue<>();
    /**
     * Flushes run on a pool of five threads and serialize on the pending queue's lock inside
     * flushTask.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(5);
    private static boolean sendingEnabled = true;
    private static Runnable flushTask = new Runnable() {
        @Override
        public void run()
        {
            // Nothing is removed while no database is set, so entries queued before init are kept
            // for a later flush.
            if(LogDispatcher.getAppender() != null && !LogDispatcher.getPending().isEmpty())
            {
                synchronized(LogDispatcher.getPending())
                {
                    List<LogEntry> list = LogDispatcher.drainPending();
                    if (list == null || list.size() == 0) return;
                    LogDispatcher.getAppender().insertAll(list);
                    // Removal by equality happens after the insert, so entries queued during the
                    // insert are not lost.
                    LogDispatcher.getPending().removeAll(list);
                }
            }

        }
    };
    private static LogDatabase appender;

    static ConcurrentLinkedQueue getPending()
    {
        return pending;
    }

    static LogDatabase getAppender()
    {
        return appender;
    }

    public LogDispatcher()
    {
        super();
    }

    public static void clear()
    {
        pending.clear();
        if(appender != null)
        {
            appender.clear();
        }
    }

    /**
     * Returns a copy of the queue without removing anything, or null when the queue is empty.
     */
    public static List<LogEntry> drainPending()
    {
        List<LogEntry> result = null;
        if(!pending.isEmpty())
        {
            Object[] objs = pending.toArray();
            result = new ArrayList<>();
            for(int i = 0; i < objs.length; i++)
            {
                Object o = objs[i];
                if (o instanceof LogEntry)
                {
                    result.add((LogEntry) o);
                }
            }
        }

        return result;
    }

    /**
     * Only the first call opens a database; later calls return at once.
     */
    public static synchronized void init(Context context)
    {
        if(appender != null)
        {
            return;
        }
        appender = new LogDatabase(context.getApplicationContext());
        appender.open(null, "");
    }

    public static void publish(LogRecord record, String message)
    {
        Object[] args = record.getParameters();
        String tag = null;
        // Parameter 1 is the detail feature name AppLog puts there; a record built without
        // parameters makes args null and leaves the tag null.
        if(args != null && args.length >= 2 && args[1] instanceof String)
        {
            tag = (String) args[1];
        }
        LogEntry le = new LogEntry(JulLogHandler.toLogPriority(record.getLevel()), record.getLoggerName(), tag, message,
                record.getMillis(), record.getSourceClassName(), record.getSourceMethodName(), record.getThrown());
        enqueue(le, false);
    }

    private static void enqueue(LogEntry le, boolean forceSend)
    {
        boolean force = MstrApplication.getInstance() == null
                        || MstrApplication.getInstance().isPendingResume();

        if (forceSend || !AppLog.isActive())
        {
            force = true;
        }

        if(le != null)
        {
            pending.add(le);
        }

        // A forced flush ignores the batch size of ten; a null entry only triggers this flush
        // check.
        if (force || pending.size() >= 10)
        {
            if (sendingEnabled)
            {
                executor.execute(flushTask);
            }
            else
            {
                flushTask.run();
            }
        }
    }

    /**
     * Returns up to num entries, newest first: queued entries come first and the database fills
     * the rest. For example, num 20 with 7 queued asks queryRecent for 13. A num of zero or less
     * returns null. init must have run whenever fewer than num entries are queued.
     */
    public static List<LogEntry> getRecent(int num)
    {
        if(num <= 0)
        {
            return null;
        }

        List<LogEntry> result = new ArrayList<>();
        List<LogEntry> pendingLogs = null;
        pendingLogs = drainPending();
        if (pendingLogs != null && pendingLogs.size() > 0)
        {
            // Reversing before the stable sort puts later-queued entries first among entries with
            // equal timestamps.
            Collections.reverse(pendingLogs);
            Collections.sort(pendingLogs, new Comparator<LogEntry>()
            {
                @Override
                public int compare(final LogEntry logEntry, final LogEntry logEntry1)
                {
                    // Subtracting the first entry's time from the second's sorts by timestamp
                    // descending. The long difference is mapped to -1, 0 or 1 rather than cast to
                    // int.
                    long result = logEntry1.getTimestamp() - logEntry.getTimestamp();
                    return result == 0 ? 0 : result > 0 ? 1 : -1;
                }
            });

            result.addAll(pendingLogs.subList(0, Math.min(num, pendingLogs.size())));
        }

        if (result.size() < num)
        {
            List<LogEntry> dbLogs = appender.queryRecent(num - result.size());
            if (dbLogs != null)
            {
                result.addAll(dbLogs);
            }
        }

        // Send pending logs to storage
        LogDispatcher.flush();

        return result;
    }

    public static void log(String loggerName, Object messageObject)
    {
        // Entries from here are always ERROR with empty source fields and are flushed at once;
        // messageObject must not be null.
        LogEntry le = new LogEntry(LogPriority.ERROR, loggerName, null, messageObject.toString(),
                System.currentTimeMillis(), "", "", null);
        enqueue(le, true);
    }

    public static void flush()
    {
        // Forces a flush without adding an entry.
        enqueue(null, true);
    }
}
