/*
 * Static logging front end. The level methods drop messages below the current level, capture the
 * caller's frame and thread stack, encode the message with CustomSource and hand the rest to
 * BackgroundExecutor. On that thread submitLog picks a subsystem name from the explicit tag or
 * from caller features found by LogAnnotationCache, and drops records whose feature or detail
 * LogFeatureFilter ignores. logRecord then stamps subsystem, source and parameters and logs
 * through rootLogger. currentLevel is shared state that setLevel pushes to every cached logger and
 * to the native layer through CControllerProxy.
 */
package app.logging;

import android.text.TextUtils;

import app.codec.CustomSource;
import executor.BackgroundExecutor;

import com.ralrerix.android.CControllerProxy;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.utils.logging.MSTRLogDetailFeature;
import com.ralrerix.android.utils.logging.MSTRLogFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class AppLog
{
    /**
     * Cache of configured loggers by name, guarded by the synchronized getLogger; setLevel walks
     * it to apply level changes.
     */
    private static Map<String, Logger> loggers;
    /**
     * Every record is logged through this one logger; the subsystem name only sets the record's
     * logger name, which the handlers use as the tag.
     */
    public static final Logger rootLogger;
    /**
     * Maps integer codes 0 to 8 to JUL levels for logWithCode; codes outside that range have no
     * entry.
     */
    static HashMap<Integer, Level> levelMap;
    private static boolean enabled = true;
    /**
     * Starts at SEVERE, so debug, info and warn calls are dropped until setLevel lowers it.
     */
    private static Level currentLevel = Level.SEVERE;

    public static boolean isEnabled()
    {
        return enabled;
    }

    static void forwardRecord(LogRecord r, Level level, String subSys, String detail, String msg, Throwable thrown,
            StackTraceElement stack)
    {
        logRecord(r, level, subSys, detail, msg, thrown, stack);
    }

    public AppLog()
    {
        super();
    }

    /**
     * Collect the log, encode it with CustomSource.encode and then print to the level DEBUG
     */
    public static void debug(String msg)
    {
        log(Level.FINE, null, msg, null);
    }

    /**
     * Same as {@link #debug(String)} with an explicit tag
     */
    public static void debugTagged(String tag, String msg)
    {
        log(Level.FINE, tag, msg, null);
    }

    /**
     * nothing to do.
     */
    public static void trace(String msg)
    {
    }

    /**
     * Collect the log, encode it with CustomSource.encode and then print to the level ERROR
     */
    public static void error(String msg)
    {
        log(Level.SEVERE, null, msg, null);
    }

    /**
     * Same as {@link #error(String)} with an explicit tag
     */
    public static void errorTagged(String tag, String msg)
    {
        log(Level.SEVERE, tag, msg, null);
    }
    
    public static void errorWithThrowable(String tag, String msg, Throwable throwable)
    {
        log(Level.SEVERE, tag, msg, throwable);
    }

    /**
     * The fixed index 5 picks a frame by its depth from the top of the current stack. It therefore
     * relies on the exact call chain from a public method such as debug, through log, into this
     * method; adding or removing a wrapper shifts which frame is reported.
     */
    private static StackTraceElement callerStackElement()
    {
        return Thread.currentThread().getStackTrace()[5];
    }

    /**
     * Creates, configures and caches a logger on first request; being synchronized, two threads
     * cannot configure the same name twice.
     */
    private synchronized static Logger getLogger(String name)
    {
        Logger logger;

        logger = loggers.get(name);
        if(logger == null)
        {
            logger = Logger.getLogger(name);
            configureLogger(logger);
            loggers.put(name, logger);
        }
        return logger;
    }

    /**
     * Whether messages of the level Info pass the current level
     */
    public static boolean isInfoEnabled()
    {
        // JUL level values grow with severity. INFO (800) passes when the current level is INFO,
        // FINE or ALL, and fails at WARNING (900) or SEVERE (1000).
        return Level.INFO.intValue() >= currentLevel.intValue();
    }

    /**
     * Collect the log, encode it with CustomSource.encode and then print to the level Info
     */
    public static void info(String msg)
    {
        log(Level.INFO, null, msg, null);
    }

    /**
     * Same as {@link #info(String)} with an explicit tag
     */
    public static void infoTagged(String tag, String msg)
    {
        log(Level.INFO, tag, msg, null);
    }

    public static void configureLogger(Logger logger)
    {
        // Parent handlers are cut off so records reach only the two handlers added here and are
        // not printed a second time by the root JUL handlers.
        logger.setUseParentHandlers(false);
        android.util.Log.i("MSTR Android", "MLog init logger: " + logger.getName());
        // Each handler is added in its own try, so a failure creating one still leaves the other
        // attached.
        try
        {
            logger.addHandler(new AndroidLogHandler());
            android.util.Log.i("MSTR Android", "MLog " + logger.getName() + " " + AndroidLogHandler.class.getName() + " enabled");
        }
        catch (Exception e)
        {
            android.util.Log.e("MSTR Android", e.getMessage(), e);
        }

        try
        {
            logger.addHandler(new JulLogHandler());
            android.util.Log.i("MSTR Android", "MLog " + logger.getName() + " " + JulLogHandler.class.getName() + " enabled");
        }
        catch (Exception e)
        {
            android.util.Log.e("MSTR Android", e.getMessage(), e);
        }

        // Applies the current level at creation; later changes arrive through setLevel.
        logger.setLevel(currentLevel);
    }

    public static boolean isActive()
    {
        return enabled;
    }

    public static void ignore(Throwable throwable)
    {
    }

    /**
     * Runs after enabled and currentLevel are initialized, because those declarations come first.
     * loggers must be created before getLogger is called for rootLogger, since getLogger reads the
     * map.
     */
    static
    {
        levelMap = new HashMap<>();
        levelMap.put(0, Level.OFF);
        levelMap.put(1, Level.OFF);
        levelMap.put(2, Level.ALL);
        levelMap.put(3, Level.FINE);
        levelMap.put(4, Level.INFO);
        levelMap.put(5, Level.WARNING);
        levelMap.put(6, Level.SEVERE);
        levelMap.put(7, Level.SEVERE);
        levelMap.put(8, Level.OFF);

        loggers = new HashMap<>();
        rootLogger = getLogger("MSTR Android");
    }

    /**
     * Collect the log, encode it with CustomSource.encode and then print to the level based on the given code
     */
    public static void logWithCode(int code, String tag, String msg)
    {
        // Unmapped codes, and levels below the current one, are dropped; for example, code 3 maps
        // to FINE (500), which is skipped while currentLevel is INFO (800). No caller frame is
        // passed, so these records carry no source location.
        Level level = levelMap.get(code);
        if (level == null || level.intValue() < currentLevel.intValue())
        {
            return;
        }
        submitLog(level, tag, msg, null, null);
    }

    private static void logRecord(LogRecord r, Level level, String subSys, String detail, String msg, Throwable thrown,
            StackTraceElement stack)
    {
        // A record already built by submitLog is reused, keeping its encoded message and creation
        // time; only a null record gets a fresh encoded message here.
        if(r == null)
        {
            String message = CustomSource.encode(msg);
            r = new LogRecord(level, message);
        }
        r.setLoggerName(subSys);
        if(stack != null)
        {
            r.setSourceClassName(stack.getClassName());
            r.setSourceMethodName(stack.getMethodName());
        }
        r.setThrown(thrown);
        // The parameter order is a contract: AndroidLogHandler reads the frame from slot 0 and the
        // detail name from slot 1, and LogDispatcher.publish also takes slot 1 as the tag.
        Object[] ps = new Object[2];
        ps[0] = stack;
        ps[1] = detail;
        r.setParameters(ps);
        rootLogger.log(r);
    }

    private static void submitLog(Level level, String tag, String msg, Throwable t,
            StackTraceElement stack)
    {
        // The stack and the record are taken on the calling thread, because the caller's frames
        // needed for the feature lookup are gone once the work runs on the executor; the record's
        // time is therefore the call time.
        final StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        final LogRecord logRecord = new LogRecord(level, CustomSource.encode(msg));
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run()
            {
                String sub = tag;
                String detail = null;
                if(isEnabled())
                {
                    MSTRLogDetailFeature logDetailFeature;
                    MSTRLogFeature logFeature;
                    // With no tag, features come from the caller's frames. A non-null feature or
                    // detail in the second pair overrides the first pair's value field by field,
                    // and an ignored feature or detail drops the message.
                    if(TextUtils.isEmpty(tag))
                    {
                        LogFeaturePair[] params = LogAnnotationCache.getInstance().findCallerFeatures(traces);
                        logFeature = params[0] == null ? null : params[0].feature;
                        logDetailFeature = params[0] == null ? null : params[0].detailFeature;
                        LogFeaturePair secondFeature = params[1];
                        MSTRLogFeature paramLogFeature = secondFeature == null ? null : secondFeature.feature;
                        MSTRLogDetailFeature paramLogDetailFeature = secondFeature == null ? null : secondFeature.detailFeature;
                        logFeature = paramLogFeature == null ? logFeature : paramLogFeature;
                        logDetailFeature = paramLogDetailFeature == null ? logDetailFeature : paramLogDetailFeature;
                        if((logFeature == null || !LogFeatureFilter.isFeatureIgnored(logFeature))
                                && (logDetailFeature == null || !LogFeatureFilter.isDetailIgnored(logDetailFeature)))
                        {
                            // A missing feature falls back to the default subsystem name; a
                            // missing detail leaves slot 1 null, so no detail tag is printed.
                            sub = logFeature == null ? "MSTR Android" : logFeature.getName();
                            detail = logDetailFeature == null ? null : logDetailFeature.getName();
                        }
                        else
                            return;
                    }
                    else if(LogFeatureFilter.isFeatureNameIgnored(tag))
                    {
                        return;
                    }
                }
                else if(TextUtils.isEmpty(sub))
                {
                    sub = "MSTR Android";
                }
                forwardRecord(logRecord, level, sub, detail, truncate(msg), t, stack);
            }
        });
    }

    private static void log(Level level, String tag, String msg, Throwable t)
    {
        // A cheap level check before any stack capture or encoding, so filtered calls cost little.
        if(level.intValue() < currentLevel.intValue())
        {
            return;
        }
        submitLog(level, tag, msg, t, callerStackElement());
    }

    public static void setLevelCode(int levelCode)
    {
        setLevel(LogPriority.fromCode(levelCode));
    }

    public static void setLevel(LogPriority lp)
    {
        // Loggers and the native side are updated only when the mapped level actually changes.
        Level level = JulLogHandler.toLevel(lp);
        if (!currentLevel.equals(level))
        {
            currentLevel = level;
            for (Logger l : loggers.values())
            {
                l.setLevel(currentLevel);
            }
            syncNativeLogPriority();
        }
    }

    /**
     * Set the java log level to native log level
     */
    public static void syncNativeLogPriority()
    {
        // Skips the native update until the native library has finished loading.
        if (!HttpBinaryRequestTransport.isLibraryLoadFinished())
        {
            return;
        }
        // Mapping: ALL to 2, FINE to 3, INFO to 4, WARNING to 5, SEVERE to 7; any other level,
        // such as OFF, sends 0.
        int level = 0;
        if (currentLevel == Level.ALL)
        {
            level = 2;
        }
        else if (currentLevel == Level.FINE)
        {
            level = 3;
        }
        else if (currentLevel == Level.INFO)
        {
            level = 4;
        }
        else if (currentLevel == Level.WARNING)
        {
            level = 5;
        }
        else if (currentLevel == Level.SEVERE)
        {
            level = 7;
        }
        CControllerProxy.setCurrentLogPriority(level);
    }

    public static String truncate(Object obj)
    {
        if (obj == null)
        {
            return null;
        }
        String msg = obj.toString();
        // Text longer than 6000 characters keeps only its first 6000, so a 6500-character string
        // loses its last 500. Non-string objects are converted with toString first.
        final int MAX_LOG_ENTRY_SIZE = 6000;
        if (msg.length() > MAX_LOG_ENTRY_SIZE)
        {
            msg = msg.substring(0, MAX_LOG_ENTRY_SIZE);
        }
        return msg;
    }

    /**
     * Collect the log, encode it with CustomSource.encode and then print to the level WARNING
     */
    public static void warn(String msg)
    {
        log(Level.WARNING, null, msg, null);
    }

    /**
     * Same as {@link #warn(String)} with an explicit tag
     */
    public static void warnTagged(String tag, String msg)
    {
        log(Level.WARNING, tag, msg, null);
    }
}
