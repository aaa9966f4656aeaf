/*
 * Builds a button drawable from style attributes served by dynamic proxies and checks the gradient
 * colors of its fill. The ElementInfo proxy answers isAttrSet from the map and getLongAttr with
 * the mapped value or 0. The ReportElement proxy returns 0 from every int method and null from the
 * rest.
 */
package app.data;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import app.core.ElementInfo;
import app.report.ReportElement;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StyleUtilsTest {

    @Test
    public void buttonWithGradientFillStyleGetsAGradient() {
        // fill style 2, start color red and end color green (stored with red and blue swapped)
        Map<String, Long> attrs = new HashMap<>();
        attrs.put("FillStyle", 2L);
        attrs.put("sc", 0x0000FFL);
        attrs.put("ec", 0x00FF00L);
        ElementInfo properties = (ElementInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ElementInfo.class},
                (proxy, method, args) -> method.getName().equals("isAttrSet") ? attrs.containsKey(args[0])
                        : method.getName().equals("getLongAttr") ? attrs.getOrDefault(args[0], 0L) : null);
        ReportElement element = (ReportElement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ReportElement.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);

        Drawable button = StyleUtils.createButtonDrawable(properties, RuntimeEnvironment.getApplication(), element, true);
        // The result may be a LayerDrawable with the state list at layer 0, so both shapes are
        // accepted.
        StateListDrawable states = (StateListDrawable) (button instanceof LayerDrawable ? ((LayerDrawable) button).getDrawable(0) : button);
        // The last state drawable is the one whose colors are checked.
        GradientDrawable fill = (GradientDrawable) states.getStateDrawable(states.getStateCount() - 1);
        // The colors come back opaque and swapped: 0x0000FF becomes 0xFFFF0000, and 0x00FF00
        // becomes 0xFF00FF00.
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF00FF00}, fill.getColors());
    }
}
