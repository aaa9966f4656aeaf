/*
 * Renders a cell's HTML in a WebView and keeps a weakly held registry of every live instance, so
 * one static clear can empty all their caches. The constructor loads the HTML at once and
 * registers the view; refresh loads it again from the host, and clear empties the registry after
 * clearing each cache.
 */
package app.html;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Shows HTML whose images carry styles the text view can't render, in a WebView; clearCache drops
 * what the WebView has cached once the cell lets go of it.
 */
public class CacheCleaner extends HtmlView {
    // The views still alive, so that clear can empty their caches when the viewer closes.
    private static final Set<CacheCleaner> live = Collections.newSetFromMap(new WeakHashMap<CacheCleaner, Boolean>());

    private final WebView webView;

    protected CacheCleaner(Context context, HtmlContainer host) {
        super(host);
        this.webView = new WebView(context);
        // A transparent background lets the cell's own background show through.
        this.webView.setBackgroundColor(0);
        refresh();
        live.add(this);
    }

    @Override
    public void refresh() {
        if (host != null) {
            // With no base URL, relative links in the HTML have nothing to resolve against.
            webView.loadDataWithBaseURL(null, host.getHtmlString(), "text/html", "UTF-8", null);
        }
    }

    @Override
    public Point getSize() {
        // Measured size, which stays zero until the WebView has been through a layout pass.
        return new Point(webView.getMeasuredWidth(), webView.getMeasuredHeight());
    }

    @Override
    public View getView() {
        return webView;
    }

    public void clearCache() {
        webView.clearCache(true);
    }

    public static void clear() {
        // Walks a copy, since the weak set may drop entries while it is being read.
        for (CacheCleaner cleaner : new ArrayList<>(live)) {
            cleaner.clearCache();
        }
        live.clear();
    }
}
