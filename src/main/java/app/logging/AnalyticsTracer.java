/*
 * Keeps one Trace per feature name in a static map guarded by the class lock. start creates a run,
 * beginStep records a step's start time, endStep turns it into a duration that is logged and kept
 * in order, and finish logs the total with all kept steps and then drops the run. Steps or a
 * detail on an unknown feature create a run without notice. A second start for the same feature
 * replaces the first run together with its steps.
 */
package app.logging;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Times a feature's run (a document execution, a transaction submit, an offline sync) and its
 * steps, keyed by the feature's name, and logs each duration under that name. The start/finish,
 * begin/end, startTrace/endTrace and startEvent/endEvent pairs are the same timing under the
 * names that their callers use.
 */
public final class AnalyticsTracer
{
    private static final class Trace
    {
        /**
         * Run start, taken when the Trace is created, so a run made by beginStep or setDetail
         * counts from that moment.
         */
        final long startTime = System.currentTimeMillis();
        String detail;
        /**
         * Start times of steps begun but not yet ended, by step name; calling beginStep again
         * restarts the step.
         */
        final Map<String, Long> openSteps = new HashMap<>();
        /**
         * Insertion ordered so finish lists steps in the order they first ended; a step ended
         * twice keeps its first place with the newer duration.
         */
        final Map<String, Long> durations = new LinkedHashMap<>();
    }

    private static final Map<String, Trace> traces = new HashMap<>();

    private AnalyticsTracer()
    {
    }

    public static synchronized void start(String feature, String detail)
    {
        Trace trace = new Trace();
        trace.detail = detail;
        traces.put(feature, trace);
    }

    public static synchronized void beginStep(String feature, String step)
    {
        Trace trace = traces.get(feature);
        if (trace == null)
        {
            trace = new Trace();
            traces.put(feature, trace);
        }
        trace.openSteps.put(step, System.currentTimeMillis());
    }

    public static synchronized void endStep(String feature, String step)
    {
        Trace trace = traces.get(feature);
        // An end with no matching begin, or on a finished feature, is ignored.
        Long begun = trace == null ? null : trace.openSteps.remove(step);
        if (begun == null)
        {
            return;
        }
        long took = System.currentTimeMillis() - begun;
        trace.durations.put(step, took);
        AppLog.infoTagged(feature, step + ": " + took + " ms");
    }

    /** Logs the whole run with its steps and forgets it. */
    public static synchronized void finish(String feature)
    {
        Trace trace = traces.remove(feature);
        if (trace == null)
        {
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (trace.detail != null)
        {
            sb.append(trace.detail).append(' ');
        }
        // For example detail "doc1", started 500 ms ago with step load of 120 ms, gives "doc1
        // total: 500 ms, load: 120 ms".
        sb.append("total: ").append(System.currentTimeMillis() - trace.startTime).append(" ms");
        for (Map.Entry<String, Long> step : trace.durations.entrySet())
        {
            sb.append(", ").append(step.getKey()).append(": ").append(step.getValue()).append(" ms");
        }
        AppLog.infoTagged(feature, sb.toString());
    }

    public static void begin(String feature, String detail)
    {
        start(feature, detail);
    }

    public static void beginStage(String feature, String stage)
    {
        beginStep(feature, stage);
    }

    public static void endStage(String feature, String stage)
    {
        endStep(feature, stage);
    }

    public static void end(String feature)
    {
        finish(feature);
    }

    public static synchronized void startTrace(String feature, String step)
    {
        // Starts a run only if none exists, so steps started this way build up in one run, unlike
        // start, which resets it; holding the lock across both calls keeps another thread from
        // finishing the run in between.
        if (!traces.containsKey(feature))
        {
            start(feature, null);
        }
        beginStep(feature, step);
    }

    public static void endTrace(String feature, String step)
    {
        endStep(feature, step);
    }

    public static void reportTrace(String feature)
    {
        finish(feature);
    }

    public static void startEvent(String feature, String step)
    {
        startTrace(feature, step);
    }

    public static void endEvent(String feature, String step)
    {
        endStep(feature, step);
    }

    public static void clearEvent(String feature)
    {
        // Logs the run before removing it, like finish.
        finish(feature);
    }

    public static synchronized void setDetail(String feature, String detail)
    {
        Trace trace = traces.get(feature);
        if (trace == null)
        {
            trace = new Trace();
            traces.put(feature, trace);
        }
        trace.detail = detail;
    }

    /** A single point in a feature's run, logged at once. */
    public static void trackEvent(String feature, String event)
    {
        AppLog.infoTagged(feature, event);
    }
}
