/*
 * Shares in-flight resource loads through one process-wide instance. load either adds the listener
 * to a live loader for an equal ResourceInfo or has the handler for the resource's type create a
 * loader, registers it and starts it. attachListener detaches a listener and cancels the loader
 * once none remain, and reset cancels and forgets every entry. Code takes the registry lock before
 * a loader's own lock, and calls start and cancel only after both are released.
 */
package com.ralrerix.android.infrastructure;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentCache {
    private RequestRegistry activeRequests = new RequestRegistry();
    /**
     * Prototype loaders keyed by type string; findHandler asks the matching one to create a
     * separate loader for each request.
     */
    private Map<String, CachedResourceLoader> handlers = new HashMap();

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and class
     * initialization makes that happen once.
     */
    private static class SingletonHolder {
        private static final ContentCache instance = new ContentCache();

        public static ContentCache getInstance() {
            return instance;
        }
    }

    public static ContentCache getInstance() {
        return SingletonHolder.getInstance();
    }

    private void registerHandlers() {
        this.handlers.put("Image", new ScaledBitmapCache(null));
        this.handlers.put("Html", new HtmlCachedLoader(null));
    }

    private boolean isInvalidRequest(ResourceInfo res) {
        return res == null || isBlank(res.getType());
    }

    private boolean isBlank(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Returns null for a null resource, a null or empty type, or a type with no handler such as
     * "Video"; load then returns without registering anything.
     */
    private CachedResourceLoader findHandler(ResourceInfo resource) {
        if (isInvalidRequest(resource)) {
            return null;
        }
        if (this.handlers.containsKey(resource.getType())) {
            CachedResourceLoader loader = this.handlers.get(resource.getType());
            return loader == null ? null : loader.createLoader(resource);
        }
        return null;
    }

    /**
     * Cancels before clearing so running loaders are stopped, not just forgotten; the executors
     * are reset after the lock is released.
     */
    public void reset() {
        synchronized (this.activeRequests) {
            this.activeRequests.cancelAll();
            this.activeRequests.clear();
        }
        CachedResourceLoader.resetExecutor();
        ScaledBitmapCache.resetExecutor();
    }

    /**
     * Detaches the listener from the loader registered for this resource; nothing happens if none
     * is registered or it has failed. When the last listener goes, the entry is removed and the
     * loader is cancelled unless it already was.
     */
    public void attachListener(ResourceInfo resource, CachedResourceLoader.ResourceListener listener) {
        CachedResourceLoader loader = null;
        if (resource == null || listener == null) {
            return;
        }
        synchronized (this.activeRequests) {
            if (this.activeRequests.contains(resource)) {
                CachedResourceLoader existing = this.activeRequests.get(resource);
                if (existing == null) {
                    return;
                }
                synchronized (existing.getLock()) {
                    if (existing.isFailed()) {
                        return;
                    }
                    existing.removeListener(listener);
                    if (!existing.hasListeners()) {
                        this.activeRequests.remove(existing);
                        if (!existing.isCancelled()) {
                            loader = existing;
                        }
                    }
                }
            }
        }
        if (loader != null) {
            loader.cancel();
        }
    }

    /**
     * The registry drops the entry only when it is this exact loader, so a finished loader cannot
     * remove a newer one registered for the same resource.
     */
    void removeRequest(CachedResourceLoader request) {
        synchronized (this.activeRequests) {
            this.activeRequests.remove(request);
        }
    }

    public void load(ResourceInfo resource, CachedResourceLoader.ResourceListener listener) {
        CachedResourceLoader loader;
        if (resource == null || listener == null) {
            return;
        }
        synchronized (this.activeRequests) {
            CachedResourceLoader existing = this.activeRequests.get(resource);
            // A cancelled or failed loader is not reused; the new loader made below replaces its
            // registry entry.
            if (existing != null && !existing.isCancelled()) {
                synchronized (existing.getLock()) {
                    if (!existing.isFailed()) {
                        existing.addListener(listener);
                        return;
                    }
                }
            }
            loader = findHandler(resource);
            if (loader == null) {
                return;
            }
            // Registered before start, so another load for the same resource in the meantime joins
            // this loader.
            this.activeRequests.add(loader);
            loader.addListener(listener);
        }
        loader.start();
    }

    private ContentCache() {
        registerHandlers();
    }

    private class RequestRegistry {
        private ConcurrentHashMap<ResourceInfo, CachedResourceLoader> requests;

        private RequestRegistry() {
            this.requests = new ConcurrentHashMap<>();
        }

        void add(CachedResourceLoader request) {
            if (request != null && request.getResource() != null) {
                this.requests.put(request.getResource(), request);
            }
        }

        /**
         * Each key is looked up again; an entry removed in between yields null and is skipped.
         */
        void cancelAll() {
            Iterator<ResourceInfo> iterator = this.requests.keySet().iterator();
            while (iterator.hasNext()) {
                ResourceInfo resource = iterator.next();
                CachedResourceLoader request = this.requests.get(resource);
                if (request != null) {
                    request.cancel();
                }
            }
        }

        void clear() {
            this.requests.clear();
        }

        boolean contains(ResourceInfo resource) {
            return this.requests.containsKey(resource);
        }

        CachedResourceLoader get(ResourceInfo resource) {
            return this.requests.get(resource);
        }

        void remove(CachedResourceLoader request) {
            if (request != null && request.getResource() != null && this.requests.containsKey(request.getResource()) && this.requests.get(request.getResource()) == request) {
                this.requests.remove(request.getResource());
            }
        }
    }
}
