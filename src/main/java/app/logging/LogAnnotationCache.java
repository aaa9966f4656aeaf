/*
 * Resolves MSTRLogInclude feature tags for classes, methods and call stacks by reflection,
 * memoizing the results in a process-wide singleton. findCallerFeatures walks a stack trace and
 * turns each class name into a ClassMethodIndex that groups declared methods by name. It then asks
 * findClassFeature and findMethodFeature, which read the annotation once and record a loggable
 * flag and, when a tag is found, the tag pair in an AnnotationCacheEntry. A flag is written only
 * after the entry is stored, so a true flag means a stored pair exists.
 */
package app.logging;

import android.text.TextUtils;

import com.ralrerix.android.utils.logging.MSTRLogDetailFeature;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public class LogAnnotationCache {
    /**
     * Created eagerly when the class loads and shared by all callers through getInstance.
     */
    static LogAnnotationCache instance = new LogAnnotationCache();
    // [Class -> [Feature Info]]
    private final ConcurrentHashMap<Class, AnnotationCacheEntry> entriesByClass = new ConcurrentHashMap<>();
    // [Class -> Boolean] Optimization
    private final ConcurrentHashMap<Class, Boolean> loggableByClass = new ConcurrentHashMap<>();
    /**
     * True means a pair sits in the owning class's entry; false means the method was checked and
     * has no usable tag.
     */
    private final ConcurrentHashMap<Method, Boolean> loggableByMethod = new ConcurrentHashMap<>();

    /**
     * Keyed by the class-name string from stack frames, so Class.forName runs only on the first
     * sighting of each name; names that fail to load are not cached and are retried every time.
     */
    private final ConcurrentHashMap<String, ClassMethodIndex> indexByClassName = new ConcurrentHashMap<>();

    private LogAnnotationCache() {
        // Singleton
    }


    /**
     * putIfAbsent followed by get keeps a single entry per class even when two threads race; the
     * losing new entry is dropped.
     */
    private AnnotationCacheEntry entryFor(Class itor) {
        this.entriesByClass.putIfAbsent(itor, new AnnotationCacheEntry());
        return this.entriesByClass.get(itor);
    }

    public static LogAnnotationCache getInstance() {
        return instance;
    }

    /**
     * InitValue marks an unset attribute and becomes null; if both attributes are unset there is
     * no feature, e.g. tag X with detailTag InitValue gives the pair (X, null).
     */
    private LogFeaturePair toLogFeature(MSTRLogInclude loggable) {
        if (loggable == null) {
            return null;
        }
        MSTRLogFeature feature = loggable.tag();
        if (feature == MSTRLogFeature.InitValue) {
            feature = null;
        }

        MSTRLogDetailFeature detailFeature = loggable.detailTag();
        if (detailFeature == MSTRLogDetailFeature.InitValue) {
            detailFeature = null;
        }

        if (feature == null && detailFeature == null) {
            return null;
        }
        return new LogFeaturePair(feature, detailFeature);
    }

    public LogFeaturePair findClassFeature(Class itor) {
        if (itor == null) {
            return null;
        }
        // A cached false returns null without reflection; a cached true returns the pair stored by
        // an earlier call.
        if (!loggableByClass.containsKey(itor)) {
            // Has not parsed it
        } else {

            if (!loggableByClass.get(itor)) {
                // Class Not Recorded
                return null;
            } else {
                // Entry Recorded
                return this.entriesByClass.get(itor).getClassFeature();
            }
        }

        // NoSuchFieldError while reading the annotation is swallowed, and the class is then
        // recorded as not loggable.
        try {
            // No Annotation Recorded
            Annotation annotation = itor.getAnnotation(MSTRLogInclude.class);
            if (annotation instanceof MSTRLogInclude) {
                MSTRLogInclude loggable = (MSTRLogInclude) annotation;
                LogFeaturePair feature = toLogFeature(loggable);
                if (feature != null) {
                    AnnotationCacheEntry entry = entryFor(itor);
                    entry.setClassFeature(itor, feature);
                    loggableByClass.put(itor, true);
                    return feature;
                }
            }
        } catch (NoSuchFieldError e) {
            AppLog.ignore(e);
        }
        // Reached for a missing annotation, an annotation with no usable tag, or the error above.
        loggableByClass.put(itor, false);
        return null;
    }

    /**
     * Returns a two-slot array holding the class pair and the method pair for the nearest frame
     * that has either; both slots stay null when none is found.
     */
    public LogFeaturePair[] findCallerFeatures(StackTraceElement[] trace) {
        LogFeaturePair[] features = new LogFeaturePair[2];
        if (trace == null || trace.length == 0) {
            return features;
        }
        // Starts at index 1 to skip the top frame and checks frames 1 through 8 at most, so a
        // 20-frame trace examines only 8 frames.
        for (int i = 1; i < trace.length && i <= 8; i++) {

            StackTraceElement elem = trace[i];
            String className = elem.getClassName();
            String methodName = elem.getMethodName();
            ClassMethodIndex index = this.indexByClassName.get(className);
            Class type = null;
            if (index == null) {

                try {
                    type = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    AppLog.ignore(e);
                    type = null;
                }

                if (type == null) {
                    continue;
                }

                index = new ClassMethodIndex(type);
                this.indexByClassName.put(className, index);
            } else {
                type = ClassMethodIndex.getType(index);
            }



            LogFeaturePair classres = findClassFeature(type);
            LogFeaturePair methodres = null;
            // Methods are matched by name only, so every overload is a candidate and the first
            // with a feature wins, in HashSet iteration order.
            HashSet<Method> methods = index.getMethods(methodName);
            if (methods == null || methods.size() == 0) {
                // A frame whose method name has no declared match, such as a constructor or an
                // inherited method, is skipped even if its class has a feature.
                continue;
            }

            Method[] m = methods.toArray(new Method[methods.size()]);
            for (int j = 0; m != null && j < m.length; j++) {
                methodres = findMethodFeature(type, m[j]);
                if (methodres != null) {
                    break;
                }
            }
            // Either hit ends the search, so a class feature on a nearer frame hides a method
            // feature on a farther one.
            if (classres != null || methodres != null) {
                features[0] = classres;
                features[1] = methodres;
                break;
            }
        }

        return features;
    }

    /**
     * Uses the same two-step cache as findClassFeature, but the pair is stored in the entry of the
     * class passed in, so the cached path must be given the class that first recorded the method.
     */
    public LogFeaturePair findMethodFeature(Class itor, Method method) {
        if (itor == null || method == null) {
            return null;
        }

        if (!loggableByMethod.containsKey(method)) {
            // Check Annotation
        } else {
            if (!loggableByMethod.get(method)) {
                return null;
            } else {
                return entriesByClass.get(itor).getMethodFeature(method);
            }
        }

        try {
            Annotation annotation = method.getAnnotation(MSTRLogInclude.class);
            if (annotation instanceof MSTRLogInclude) {
                MSTRLogInclude loggable = (MSTRLogInclude) annotation;
                LogFeaturePair feature = toLogFeature(loggable);
                if (feature != null) {
                    AnnotationCacheEntry entry = entryFor(itor);
                    entry.putMethodFeature(method, feature);
                    loggableByMethod.put(method, true);
                    return feature;
                }
            }
        } catch (NoSuchFieldError e) {
            AppLog.ignore(e);
        }
        loggableByMethod.put(method, false);
        return null;
    }


    /**
     * Lazily groups a class's declared methods by simple name on the first lookup.
     */
    static class ClassMethodIndex {
        private Class type;
        private ConcurrentHashMap<String, HashSet<Method>> methodsByName = new ConcurrentHashMap<>();
        /**
         * The lock is static, so the first-time indexing of every class is serialized across all
         * instances.
         */
        private static final Object lock = new Object();
        /**
         * Read without the lock as a fast path after indexing; the second check inside the lock
         * stops a repeated scan.
         */
        private Boolean indexed = false;

        public ClassMethodIndex(Class type) {
            this.type = type;
        }

        static Class getType(ClassMethodIndex index) {
            return index.type;
        }

        /**
         * Returns null for a null type, an empty name, or a name with no declared method;
         * getDeclaredMethods leaves out inherited methods and constructors.
         */
        public HashSet<Method> getMethods(String name) {
            if (type == null ||
                    TextUtils.isEmpty(name)) {
                return null;
            }

            if (indexed) {
                return methodsByName.get(name);
            } else {
                synchronized (lock) {
                    if (!indexed) {
                        // CONCURRENT Find All
                        Method[] methods = type.getDeclaredMethods();
                        for (Method m : methods) {
                            methodsByName.putIfAbsent(m.getName(), new HashSet<>(1));
                            methodsByName.get(m.getName()).add(m);
                        }
                        indexed = true;
                    }
                    return methodsByName.get(name);
                }
            }
        }
    }

    /**
     * Per-class store of the class pair and the pairs of its annotated methods; written only for
     * classes or methods that carry a usable tag.
     */
    static class AnnotationCacheEntry {
        private LogFeaturePair classFeature;
        private ConcurrentHashMap<Method, LogFeaturePair> methodFeatures = new ConcurrentHashMap<Method, LogFeaturePair>();

        public AnnotationCacheEntry() {
        }
        /**
         * The class argument only guards against null and is not stored.
         */
        public void setClassFeature(Class itor, LogFeaturePair classFeature) {
            if (itor == null) {
                return;
            }
            this.classFeature = classFeature;
        }

        public void putMethodFeature(Method method, LogFeaturePair methodFeature) {
            if (method == null) {
                return;
            }

            this.methodFeatures.put(method, methodFeature);
        }

        public LogFeaturePair getClassFeature() {
            return classFeature;
        }

        public LogFeaturePair getMethodFeature(Method method) {
            return methodFeatures.get(method);
        }


    }


}
