/*
 * Answers device and screen questions with static methods that keep no state beyond the
 * notification channel id. Feature checks compare Build.VERSION.SDK_INT with fixed API levels.
 * Sizes come from the caller's context's display metrics, or from Resources.getSystem() when no
 * context is passed. Heights are built in layers: the screen height, less the status bar when
 * asked, less the action bar when one is shown. Most public size methods are aliases of
 * getScreenWidth or getContentHeight, so a change to those two moves every caller.
 */
package app.routing;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.ui.activity.MstrBaseActivity;
import com.ralrerix.android.ui.controller.GroupController;
import com.ralrerix.android.ui.view.Highlightable;

import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import app.logging.AppLog;

/**
 * Screen and device helpers: sizes of the screen and of the area left for content, platform
 * features by API level, and small view, web view and notification helpers.
 */
public final class DeviceUtils {

    /**
     * The one channel id that prepareNotificationBuilder creates and assigns; a different id would
     * make a new channel on the next call.
     */
    private static final String NOTIFICATION_CHANNEL = "default";

    private DeviceUtils() {
    }

    // -------------------- platform features --------------------

    public static boolean isLollipopOrLater() {
        // LOLLIPOP is API 21, and SDK_INT is the level of the device the app runs on, not the
        // level it was built against.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Elevation, material styling and ripples all share the API 21 check, so they switch on
     * together.
     */
    public static boolean supportsElevation() {
        return isLollipopOrLater();
    }

    public static boolean isMaterialSupported() {
        return isLollipopOrLater();
    }

    public static boolean isRippleSupported() {
        return isLollipopOrLater();
    }

    public static boolean supportsEvaluateJavascript() {
        // WebView.evaluateJavascript exists from API 19 (KITKAT).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** Before API 17 every public method of a JavaScript interface is reachable from the page. */
    public static boolean supportsJavascriptInterface() {
        // From API 17 (JELLY_BEAN_MR1) the page can reach only methods annotated with
        // @JavascriptInterface.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /** Whether a software layer of this size fits the platform's drawing cache. */
    public static boolean supportsLayer(Context context, int width, int height) {
        // Assumes 4 bytes per pixel, and the long multiply keeps large sizes from overflowing int:
        // 1080 x 1920 x 4 = 8,294,400 bytes, but 40000 x 20000 x 4 is past Integer.MAX_VALUE. A
        // zero or negative side fails whatever the byte count.
        long bytes = (long) width * height * 4;
        return width > 0 && height > 0
                && bytes <= ViewConfiguration.get(context).getScaledMaximumDrawingCacheSize();
    }

    /** The app-version migration runs on every start. */
    public static boolean isMigrationEnabled() {
        return true;
    }

    /** Timing and debug logs are written when the app log passes debug messages. */
    public static boolean isDebugLoggingEnabled(Context context) {
        // The result depends only on the level of AppLog.rootLogger: a level of FINE or finer lets
        // these messages through.
        return AppLog.rootLogger.isLoggable(Level.FINE);
    }

    public static boolean isLogEnabled(Context context) {
        return isDebugLoggingEnabled(context);
    }

    // -------------------- screen --------------------

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static float getScale(Context context) {
        // Pixels per dp, e.g. 2.0 on a 320 dpi screen, since one dp is one pixel at 160 dpi.
        return metrics(context).density;
    }

    /** Pixels for dp on the device's screen. */
    public static float dpToPx(float dp) {
        // The density comes from Resources.getSystem(), so no context is needed; 16 dp at density
        // 2.75 gives 44.0 px, returned unrounded.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** The suffix of bundled image names for this screen density, e.g. "@2x". */
    public static String getDensitySuffix() {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Density 3.0 or 2.75 gives "@3x". Exactly 2.0 and 1.5 fall through to "@2x", and 1.0 or
        // lower gives no suffix.
        if (density > 2.0f) {
            return "@3x";
        }
        return density > 1.0f ? "@2x" : "";
    }

    public static boolean isTablet() {
        // A smallest width of 600 dp marks a tablet, and the smallest width is the same in both
        // orientations, so turning the device never changes the answer.
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private static int screenSize(Context context) {
        // screenLayout packs several fields into one int. The mask keeps only the size bits, whose
        // values rise from small through normal and large to xlarge, so the >= test below also
        // counts xlarge as large.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static boolean isLargeScreen(Context context) {
        return screenSize(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isMediumScreen(Context context) {
        // Only the normal bucket counts; small, large and xlarge screens all return false.
        return screenSize(context) == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    /** The device screen's height, for callers without a context. */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /** The screen height, less the status bar when excludeStatusBar is set. */
    public static int getScreenHeight(Context context, boolean excludeStatusBar) {
        // E.g. a 2340 px screen with a 63 px status bar gives 2277 when excludeStatusBar is true
        // and 2340 when it is false.
        return getScreenHeight(context) - (excludeStatusBar ? getStatusBarHeight(context) : 0);
    }

    public static int getDisplayWidth(Context context) {
        return getScreenWidth(context);
    }

    public static int getDisplayHeight(Context context) {
        return getScreenHeight(context);
    }

    public static int getShortSide(Context context) {
        // The result does not depend on orientation: a 1080 x 2340 screen gives 1080 here and 2340
        // from getLongSide, in portrait and in landscape.
        return Math.min(getScreenWidth(context), getScreenHeight(context));
    }

    public static int getLongSide(Context context) {
        return Math.max(getScreenWidth(context), getScreenHeight(context));
    }

    private static DisplayMetrics realMetrics(Activity activity) {
        DisplayMetrics m = new DisplayMetrics();
        // getRealMetrics fills m in place with the full display size, system bars included.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(m);
        return m;
    }

    /** The window's width; with includeSystemBars, the full display width. */
    public static int getWindowWidth(Activity activity, boolean includeSystemBars) {
        if (includeSystemBars) {
            return realMetrics(activity).widthPixels;
        }
        View decor = activity.getWindow().getDecorView();
        // The decor view reports 0 until its first layout, so before that the screen width stands
        // in; getWindowHeight falls back the same way.
        return decor.getWidth() > 0 ? decor.getWidth() : getScreenWidth(activity);
    }

    public static int getWindowHeight(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        return decor.getHeight() > 0 ? decor.getHeight() : getScreenHeight(activity);
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        // Looks up the platform's status_bar_height dimension by name. An id of 0 means there is
        // no such resource, and the height is then taken as 0.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    private static int getActionBarHeight(Context context) {
        // Only an AppCompatActivity can supply an action bar here, so any other context gives 0.
        ActionBar actionBar = context instanceof Activity ? getActionBar((Activity) context) : null;
        if (actionBar == null || !actionBar.isShowing()) {
            return 0;
        }
        // A measured height is used once the bar has been laid out; before that, the theme's
        // actionBarSize gives the height the bar will have.
        if (actionBar.getHeight() > 0) {
            return actionBar.getHeight();
        }
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true)) {
            // Converts the theme dimension with this context's metrics, e.g. 56 dp at density 3.0
            // gives 168 px.
            return TypedValue.complexToDimensionPixelSize(value.data, metrics(context));
        }
        return 0;
    }

    /** Where the action bar starts on screen: below the status bar. */
    public static int getActionBarTop(Activity activity) {
        View bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        // isShown needs the bar and all its ancestors to be visible. A hidden or absent bar falls
        // back to the status bar height, where the bar would start.
        if (bar != null && bar.isShown()) {
            int[] location = new int[2];
            bar.getLocationOnScreen(location);
            return location[1];
        }
        return getStatusBarHeight(activity);
    }

    /** The y offset that puts a top-aligned toast below the status bar and the action bar. */
    public static int getNavigationOffset(Activity activity) {
        // E.g. a 63 px status bar and a 168 px action bar give an offset of 231; with the bar
        // hidden the offset is 63.
        return getStatusBarHeight(activity) + getActionBarHeight(activity);
    }

    /** The height below the action bar, less the status bar when excludeStatusBar is set. */
    public static int getContentHeight(Context context, boolean excludeStatusBar) {
        // E.g. 2340 - 63 - 168 = 2109 with excludeStatusBar and 2340 - 168 = 2172 without it. A
        // context that is not an activity has no action bar subtracted.
        return getScreenHeight(context, excludeStatusBar) - getActionBarHeight(context);
    }

    /** The width the document gets; the server lays documents out for it. */
    public static int getAvailableWidth(Context context) {
        return getScreenWidth(context);
    }

    public static int getAvailableHeight(Context context) {
        // Always leaves out the status bar as well as a shown action bar.
        return getContentHeight(context, true);
    }

    /** The available width after the device is turned: the screen's other side. */
    public static int getRotatedAvailableWidth(Context context) {
        // E.g. a portrait 1080 x 2340 screen returns 2340, the width the content would get in
        // landscape.
        return getScreenHeight(context);
    }

    /**
     * This method and the aliases below return getAvailableWidth, getAvailableHeight or
     * getContentHeight unchanged, so every screen area is measured the same way.
     */
    public static int getAvailableScreenWidth(Context context) {
        return getAvailableWidth(context);
    }

    public static int getAvailableScreenHeight(Context context, boolean excludeStatusBar) {
        return getContentHeight(context, excludeStatusBar);
    }

    public static int getLayoutWidth(Context context) {
        return getAvailableWidth(context);
    }

    public static int getLayoutHeight(Context context, boolean excludeStatusBar) {
        return getContentHeight(context, excludeStatusBar);
    }

    public static int getGraphAvailableWidth(Context context) {
        return getAvailableWidth(context);
    }

    public static int getGraphAvailableHeight(Context context) {
        return getAvailableHeight(context);
    }

    // -------------------- activity --------------------

    public static ActionBar getActionBar(Activity activity) {
        // Null for any activity that is not an AppCompatActivity; getSupportActionBar can itself
        // return null when the theme has no action bar.
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    }

    /** The action bar that shows the session's title; null when the activity has none. */
    public static ActionBar getSessionHolder(Activity activity) {
        return getActionBar(activity);
    }

    /** A new transaction on the activity's fragments. */
    public static FragmentTransaction getFragmentManager(Activity activity) {
        // The cast throws ClassCastException for an activity that is not a FragmentActivity. Each
        // call begins a fresh transaction, which the caller must commit.
        return ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
    }

    public static ActivityLabel forActivity(Activity activity) {
        return new ActivityLabel(activity);
    }

    /** Sets the title that the activity's action bar shows. */
    public static final class ActivityLabel {
        private final Activity activity;

        ActivityLabel(Activity activity) {
            this.activity = activity;
        }

        public void setLabel(CharSequence label) {
            // label must not be null on this path, because it is turned into a String; other
            // activities receive the CharSequence as it is.
            if (activity instanceof MstrBaseActivity) {
                // its action bar shows a title view of its own
                ((MstrBaseActivity) activity).setActionBarTitle(label.toString());
            } else if (activity != null) {
                activity.setTitle(label);
            }
        }

        public void setLabelResource(int resId) {
            if (activity != null) {
                // The string is resolved through the activity before setLabel runs, and an unknown
                // id throws Resources.NotFoundException.
                setLabel(activity.getString(resId));
            }
        }
    }

    /** The subject of the e-mail that carries the logs. */
    public static String getLogTarget(Context context) {
        return context.getString(R.string.logEmailSubject, context.getString(R.string.app_name));
    }

    public static String formatTitle(String title) {
        // E.g. "  Sales  " gives "Sales", and null gives an empty title rather than null.
        return title == null ? "" : title.trim();
    }

    // -------------------- views --------------------

    public static boolean isDescendant(View ancestor, View view) {
        if (ancestor == null || view == null) {
            return false;
        }
        // The walk starts at the parent, so a view is never its own descendant. It ends at the top
        // of the hierarchy, where getParent returns null.
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == ancestor) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    public static boolean containsView(View container, View view) {
        return isDescendant(container, view);
    }

    /** Whether the raw (screen) point lies inside the view. */
    public static boolean isPointInside(float rawX, float rawY, View view) {
        // getLocationOnScreen gives the view's top-left corner in the same raw coordinates as
        // MotionEvent.getRawX and getRawY.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Left and top edges count as inside, right and bottom edges as outside: for a view at x
        // 100 that is 50 px wide, x 100 hits and x 150 misses.
        return rawX >= location[0] && rawX < location[0] + view.getWidth()
                && rawY >= location[1] && rawY < location[1] + view.getHeight();
    }

    public static boolean rectsEqual(RectF a, RectF b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The layout params the controller gives the highlight in its container. */
    public static ViewGroup.LayoutParams createLayoutParams(Highlightable highlightable, ViewGroup container,
            GroupController controller) {
        // The controller decides size and margins. Any container other than a FrameLayout, or
        // params without margins, get the controller's params unchanged.
        ViewGroup.LayoutParams params = controller.createLayoutParamsFor(highlightable);
        // A scroll container is a frame: it takes frame params of the same size and margins.
        if (container instanceof android.widget.FrameLayout && params instanceof ViewGroup.MarginLayoutParams) {
            return new android.widget.FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
        }
        return params;
    }

    /** Adds the highlight's view to the container, laid out by the controller. */
    public static void attachHighlight(Highlightable highlightable, ViewGroup container, GroupController controller) {
        // The view must not have a parent yet, or addView throws IllegalStateException. The
        // controller's params go in as made, without the frame conversion that createLayoutParams
        // applies.
        container.addView((View) highlightable, controller.createLayoutParamsFor(highlightable));
    }

    public static void addHighlightTo(Highlightable highlightable, ViewGroup container, GroupController controller) {
        attachHighlight(highlightable, container, controller);
    }

    public static void addToPanelViewer(Highlightable panel, ViewGroup container, GroupController controller) {
        attachHighlight(panel, container, controller);
    }

    /**
     * Puts the element's view into the group's container with the group's layout params; a view
     * that another parent holds (a popover showing it) stays there.
     */
    public static void attachView(Highlightable layoutView, ViewGroup container, GroupController group) {
        View view = (View) layoutView;
        ViewGroup.LayoutParams params = createLayoutParams(layoutView, container, group);
        // A view already in this container only gets new params, because adding it again would
        // throw. A view held by another parent is left untouched.
        if (view.getParent() == container) {
            view.setLayoutParams(params);
            return;
        }
        if (view.getParent() == null) {
            container.addView(view, params);
        }
    }

    /** Settings every web widget gets: DOM storage and a viewport that fits the page. */
    public static void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        // A wide viewport honours the page's viewport meta tag, and overview mode zooms out until
        // the page's width fits the view.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    /** A drawable bundled with the app, by file name ("icon.png" finds R.drawable.icon). */
    public static Drawable getDrawable(String name, Context context) {
        Context ctx = context != null ? context : MstrApplication.getInstance();
        if (name == null || ctx == null) {
            return null;
        }
        // dot > 0 strips an extension only when a name comes before it: "chart.png" gives "chart",
        // but ".png" is looked up whole. A null context falls back to the application instance.
        int dot = name.lastIndexOf('.');
        String resName = dot > 0 ? name.substring(0, dot) : name;
        // getIdentifier returns 0 when the package has no drawable of that name, and null is then
        // returned.
        int id = ctx.getResources().getIdentifier(resName, "drawable", ctx.getPackageName());
        return id != 0 ? ContextCompat.getDrawable(ctx, id) : null;
    }

    public static Drawable loadDrawableFor(String name, Context context) {
        return getDrawable(name, context);
    }

    public static SAXParser newSaxParser() throws ParserConfigurationException, SAXException {
        // Makes a new factory and parser on every call, with the factory's default settings, so
        // callers never share a parser.
        return SAXParserFactory.newInstance().newSAXParser();
    }

    /** Gives the builder the app's icon and, from Android 8 on, the app's notification channel. */
    public static Notification.Builder prepareNotificationBuilder(Context context, Notification.Builder builder) {
        builder.setSmallIcon(context.getApplicationInfo().icon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist from Android 8 (API 26). The channel is created only when absent, so
            // repeat calls leave an existing one as it is; IMPORTANCE_LOW posts without sound.
            if (manager != null && manager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
                manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
            builder.setChannelId(NOTIFICATION_CHANNEL);
        }
        return builder;
    }

    /**
     * Calls back when the view's layout changes. A LayoutCallback is called once, at the first
     * layout, and the listener then removes itself; a Callback is called on each change of size
     * or position.
     */
    public static class LayoutChangeListener implements View.OnLayoutChangeListener {

        public interface LayoutCallback {
            void onLayoutReady();
        }

        public interface Callback {
            void onLayoutChanged();
        }

        private final View view;
        private final LayoutCallback readyCallback;
        private final Callback changeCallback;

        public LayoutChangeListener(View view, LayoutCallback callback) {
            this.view = view;
            this.readyCallback = callback;
            this.changeCallback = null;
        }

        public LayoutChangeListener(View view, Callback callback) {
            this.view = view;
            this.readyCallback = null;
            this.changeCallback = callback;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The once-only listener removes itself before calling back, so a layout that the
            // callback triggers does not call it again. It is removed from the view given at
            // construction, not from v.
            if (readyCallback != null) {
                view.removeOnLayoutChangeListener(this);
                readyCallback.onLayoutReady();
            } else if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                changeCallback.onLayoutChanged();
            }
        }
    }
}
