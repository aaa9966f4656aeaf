/*
 * Provides the shared base for HTML renderers and the factory that picks one. create checks the
 * host's commander and the HTML's image styles to choose among FallbackHtmlView, CacheCleaner and
 * TextHtmlView. Subclasses keep the host and a content size that starts at -1; computeContentSize
 * later fills that size from the cell's inner bounds. parseStyle turns a CSS style string into an
 * ordered map for the image-style check and for image sizing.
 */
package app.html;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import app.grid.ElementCell;
import app.grid.GridCellView;
import app.source.CustomSource;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.UrlLinkHandler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * A base class for classes which provide the means to render html content.
 *
 */
public abstract class HtmlView {

    /**
     * Any img style key outside these three makes hasImageWithStyle return true. For example,
     * "width:50%;border:1px" yields the keys {width, border}, and border is not in this set.
     */
    private static Set<String> SUPPORTED_IMAGE_STYLES = ImmutableSet.of("object-fit", "width", "height");

    // Checks the first img tag with a style attribute for style keys other than the supported ones.
    public static boolean hasImageWithStyle(String html) {
        html = CustomSource.normalize(html);
        if (html == null) {
            return false;
        }

        Element body = Jsoup.parse(html).body();
        if (body == null) {
            return false;
        }

        for (Element img : body.getElementsByTag("img")) {
            if (img.attributes().hasKey("style")) {
                Map<String, String> styles = parseStyle(img.attr("style"));
                return !SUPPORTED_IMAGE_STYLES.containsAll(styles.keySet());
            }
        }

        return false;
    }

    protected HtmlContainer host;

    protected int contentWidth = -1;
    protected int contentHeight = -1;

    protected HtmlView(HtmlContainer host) {
        this.host = host;
    }

    /**
     * A null host gives a null commander, so it goes to FallbackHtmlView; the host is only
     * dereferenced after it is known to be non-null.
     */
    public static HtmlView create(Context context, HtmlContainer host) {
        final Commander commander = host == null ? null : host.getCommander();

        if (commander == null || !commander.isCacheReady()) {
            return new FallbackHtmlView(context, host);
        } else if (hasImageWithStyle(host.getHtmlString())) {
            return new CacheCleaner(context, host);
        }
        return new TextHtmlView(context, host);
    }

    protected void openLink(String href, View currentView) {
        UrlLinkHandler.handleUrlAction(host.getCommander(), href, currentView, null);
    }

    public abstract void refresh();

    public abstract Point getSize();

    public abstract View getView();

    /**
     * Fills only sizes that are still negative, so a size set earlier is kept. The host must be a
     * GridCellView or the cast throws. Example: bounds width 200, paddings 4 and 4, and margins 2
     * and 2 at indices 0 and 2 give 188.
     */
    public void computeContentSize() {
        ElementCell cellMeasurer = ((GridCellView) host).getMeasurer();
        Rect cellBounds = cellMeasurer.getBounds();

        if (contentWidth < 0) {
            contentWidth = cellBounds.width() -
                    (cellMeasurer.getPadding(0) + cellMeasurer.getPadding(2) +
                     cellMeasurer.scaledMargin(0) + cellMeasurer.scaledMargin(2));
        }

        if (contentHeight < 0) {
            contentHeight = cellBounds.height() -
                    (cellMeasurer.getPadding(1) + cellMeasurer.getPadding(3) +
                     cellMeasurer.scaledMargin(1) + cellMeasurer.scaledMargin(3));
        }
    }

    public void setHost(HtmlContainer host) {
        this.host = host;
    }

    /**
     * Example: "width: 50%; object-fit:cover;" gives {width=50%, object-fit=cover}. An entry
     * without a colon maps to "", and limit(2) keeps any later colons in the value. A repeated key
     * keeps its first position but takes the last value. Keys are case-sensitive.
     */
    public static Map<String, String> parseStyle(String strStyle) {
        Map<String, String> styles = new LinkedHashMap<>();
        for (String entry : Splitter.on(";").omitEmptyStrings().trimResults().split(strStyle)) {
            List<String> parts = Splitter.on(":").limit(2).trimResults().splitToList(entry);
            styles.put(parts.get(0), parts.size() > 1 ? parts.get(1) : "");
        }
        return styles;
    }
}
