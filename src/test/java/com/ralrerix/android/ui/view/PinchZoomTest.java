/*
 * Renders a zoom-enabled document and checks that a two-finger pinch on the root container scales
 * the layout container within fixed bounds. Synthetic multi-pointer events are built with
 * MotionEvent.obtain: both fingers lie on the line y = 150, centred on x = 160, and the span
 * between them is set directly. One gesture is started and then spread twice, so both clamps are
 * checked in a single pinch. The find helper here is also used by other tests to locate views by
 * type.
 */
package com.ralrerix.android.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.ui.activity.DocumentViewerActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A document with zoom enabled, rendered as DocumentViewerActivity renders it: a pinch on the
 * root container scales the layout container, held between 100% and the fit scale.
 */
@RunWith(RobolectricTestRunner.class)
public class PinchZoomTest {
    /**
     * Adds enableZoom after the current layout key and "zf":1 after "or":3. Each replace assumes
     * its anchor text occurs in the base document.
     */
    static final String DOCUMENT = DocumentViewerActivityTest.DOCUMENT
            .replace("\"currlaykey\":\"K1\",", "\"currlaykey\":\"K1\",\"enableZoom\":true,").replace("\"or\":3,", "\"or\":3,\"zf\":1,");

    /**
     * Depth-first search returning the first view of the given type, including the starting view
     * itself. It returns null when there is none.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Two fingers on a line through (160, 150), put down 100px apart. */
    static void touchDown(View target, long t) {
        // The second finger's event carries pointer index 1 in the action bits, as POINTER_DOWN
        // requires. With a span of 100 the fingers sit at x = 110 and x = 210.
        target.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, 100));
        target.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100));
    }

    /** Moves the fingers in ten steps from one span to another. */
    static void spread(View target, long t, float from, float to) {
        // The span grows linearly and ends exactly on the target. For example, going from 100 to
        // 400 gives 130, 160, and so on up to 400.
        for (int i = 1; i <= 10; i++) {
            target.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, 2, from + (to - from) * i / 10f));
        }
    }

    static MotionEvent event(long down, int action, int count, float span) {
        // Pointer 0 sits half a span left of x = 160 and every other pointer half a span right, so
        // with two pointers their distance equals the span. The count must match the pointers that
        // are down, or the event conflicts with the gesture so far.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 160 + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 150;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // After the pointer arrays, the arguments are metaState, buttonState, xPrecision,
        // yPrecision, deviceId, edgeFlags, source and flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchScalesTheLayoutWithinItsBounds() throws Exception {
        DocumentViewerActivityTest.awaitStores();
        View decor = DocumentViewerActivityTest.renderedDocument(DOCUMENT).getWindow().getDecorView();
        RootViewerContainer root = find(decor, RootViewerContainer.class);
        LayoutContainerViewer layout = find(root, LayoutContainerViewer.class);
        assertNotNull(layout);
        // The fit scale is read from the controller before any touch. It must be above 1, or the
        // clamp to it could not be seen.
        float fit = layout.getLayoutContainerViewerController().computeScale();
        assertEquals(1f, layout.getLayoutContainerViewerController().getZoomScale(), 0.001f);
        assertTrue(fit > 1);

        // spreading far past the fit scale holds the layout at the fit scale ...
        long t = SystemClock.uptimeMillis();
        touchDown(root, t);
        // The span ends at 4 × fit times its start, so the raw gesture asks for four times the fit
        // scale.
        spread(root, t, 100, 100 * 4 * fit);
        assertEquals(fit, layout.getScaleX(), 0.001f);
        assertEquals(fit, layout.getScaleY(), 0.001f);
        // ... and closing the fingers below 100% holds it at 100%
        spread(root, t, 100 * 4 * fit, 40);
        assertEquals(1f, layout.getScaleX(), 0.001f);
    }
}
