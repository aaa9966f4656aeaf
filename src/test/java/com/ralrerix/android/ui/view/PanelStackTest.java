/*
 * Tests panel stacks. One test opens a two-panel document from the report server, switches panels
 * through the stack's selector, and polls the idle loop until the expected text appears. The other
 * tests build the report model straight from JSON with stackOf and ask the default node resolver,
 * or a sub-section panel controller, about it. DOCUMENT and BOX describe the stack used there. The
 * ProcessMemory shadow supplies the memory figures that the panel cache asks for.
 */
package com.ralrerix.android.ui.view;

import static com.ralrerix.android.ui.activity.DocumentViewerActivityTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.RectF;
import android.os.Debug;
import android.view.View;

import com.ralrerix.android.DocumentFromServerTest;
import com.ralrerix.android.ReportServer;
import com.ralrerix.android.ui.activity.DocumentViewerActivityTest;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DocumentViewerController;
import com.ralrerix.android.ui.controller.PanelController;
import com.ralrerix.android.ui.controller.PanelStackViewerController;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.controller.ViewerControllerFactory;
import com.ralrerix.android.ui.controller.ViewerControllerType;

import app.core.NodeContainer;
import app.core.NodeProperties;
import app.core.ReportNode;
import app.report.PromptFactory;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * A document with a panel stack of two panels, opened from the stand-in server's library, shows
 * its selected panel; choosing the other panel in the stack's selector switches the stack to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PanelStackTest.ProcessMemory.class)
public class PanelStackTest {
    /**
     * One 200 by 150 pixel box at the origin, used as the format of every unit below.
     */
    static final String BOX = "{\"top\":\"0px\",\"left\":\"0px\",\"width\":\"200px\",\"height\":\"150px\"}";
    /**
     * Layout K1 has section S1 holding panel stack PS1; its panels P1 and P2 each hold one field
     * with a text, and the data part selects P1 through selKey.
     */
    public static final String DOCUMENT = "{\"oid\":\"D1000000000000000000000000000001\",\"n\":\"Sales\",\"currlaykey\":\"K1\",\"wm\":{},"
            + "\"defn\":{\"layouts\":[{\"k\":\"K1\",\"nt\":1,\"st\":14,\"or\":3,\"zf\":1,\"pagewidth\":\"200px\",\"fmts\":" + BOX + ",\"units\":{"
            + "\"S1\":{\"t\":2,\"nt\":1,\"st\":9,\"fmts\":" + BOX + "},"
            + "\"PS1\":{\"t\":8,\"nt\":1,\"st\":16,\"n\":\"Stack\",\"fmts\":" + BOX + "},"
            + "\"P1\":{\"t\":9,\"nt\":1,\"st\":17,\"pnk\":\"PS1\",\"ttl\":\"First\",\"l\":true,\"fmts\":" + BOX + "},"
            + "\"P2\":{\"t\":9,\"nt\":1,\"st\":17,\"pnk\":\"PS1\",\"ttl\":\"Second\",\"l\":true,\"fmts\":" + BOX + "},"
            + "\"F1\":{\"nt\":4,\"fmts\":" + BOX + "},\"T1\":{\"t\":106,\"nt\":2,\"fmts\":" + BOX + "},"
            + "\"F2\":{\"nt\":4,\"fmts\":" + BOX + "},\"T2\":{\"t\":106,\"nt\":2,\"fmts\":" + BOX + "}}}]},"
            + "\"data\":{\"layouts\":[{\"k\":\"K1\",\"loaded\":true,\"sections\":[{\"k\":\"S1\",\"subsections\":"
            + "[{\"k\":\"PS1\",\"selKey\":\"P1\",\"panels\":["
            + "{\"k\":\"P1\",\"objects\":[{\"k\":\"F1\",\"fields\":[{\"k\":\"T1\",\"v\":\"Revenue by region\"}]}]},"
            + "{\"k\":\"P2\",\"objects\":[{\"k\":\"F2\",\"fields\":[{\"k\":\"T2\",\"v\":\"Profit\"}]}]}]}]}]}]}}";

    /**
     * Started once for the class and shared by all of its tests.
     */
    @ClassRule
    public static final ExternalResource SERVER = ReportServer.SERVER;

    /** Robolectric gives no process memory info, which the panel cache asks for. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        /**
         * Returns one default MemoryInfo, whatever pids are asked for.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            return new Debug.MemoryInfo[] {new Debug.MemoryInfo()};
        }
    }

    @Test
    public void panelStackShowsItsSelectedPanelAndSwitches() throws Exception {
        Activity activity = DocumentFromServerTest.openFromTheLibrary("Sales Panels", "D3000000000000000000000000000003");
        View decor = activity.getWindow().getDecorView();
        // Runs up to 800 idle steps, stopping as soon as the first panel's text is found.
        for (int i = 0; i < 800 && findText(decor, "Revenue") == null; i++) {
            DocumentViewerActivityTest.idle();
        }
        PanelStackViewer stack = PinchZoomTest.find(decor, PanelStackViewer.class);
        assertNotNull(stack);
        assertTrue(findText(stack, "Revenue").isShown());
        // The second panel's text is not in the tree at all, rather than merely hidden.
        assertNull(findText(decor, "Profit"));

        // the stack's selector picks the second panel: SwitchPanelTask selects it in the model
        // and asks the server to record it; the panel is shown once the server has answered
        PanelStackViewerController controller = stack.getPanelStackViewerController();
        // Index 1 is the second panel, P2.
        stack.onCircleItemSelected(1);
        // Waits for both conditions: the new text is shown and the old text is removed.
        for (int i = 0; i < 800 && (findText(decor, "Profit") == null || findText(decor, "Revenue") != null); i++) {
            DocumentViewerActivityTest.idle();
        }
        assertEquals("P2", controller.getCurrentKey());
        assertTrue(findText(decor, "Profit").isShown());
        assertNull(findText(decor, "Revenue"));
    }

    static ReportNode stackOf(String document) throws Exception {
        // createPrompt builds the node model from the JSON. stackOf then takes the first child of
        // layout K1, which is section S1, and that section's first unit: PS1 for DOCUMENT and SS1
        // for the sub-section document.
        NodeProperties model = PromptFactory.getInstance().createPrompt(new JSONObject(document));
        NodeContainer body = (NodeContainer) ((NodeContainer) model.getData().getSectionByName("K1")).getChildAt(0);
        return body.getChildAt(0);
    }

    @Test
    public void onlyAnAutoPlacedContainerIsShownAsAnInfoWindow() throws Exception {
        DocumentViewerController.DefaultViewerNodeResolver resolver = new DocumentViewerController.DefaultViewerNodeResolver();
        assertEquals(ViewerControllerType.ViewerControllerPanelStackType, resolver.getSectionType(stackOf(DOCUMENT)));
        // The replace adds the info-window flag to PS1 only, since only that unit has the name
        // Stack.
        ReportNode window = stackOf(DOCUMENT.replace("\"n\":\"Stack\"", "\"n\":\"Stack\",\"ifw\":true"));
        assertEquals(ViewerControllerType.ViewerControllerInfoWindowType, resolver.getSectionType(window));
        // an info window puts none of its panels on the page
        assertTrue(resolver.getChildren((NodeContainer) window).isEmpty());
    }

    @Test
    public void panelThatMayNotGrowSidewaysKeepsItsWidth() throws Exception {
        // a sub-section with none of the grow or shrink flags set, and a child wider than it
        ReportNode node = stackOf("{\"oid\":\"D1\",\"n\":\"Sales\",\"currlaykey\":\"K1\",\"defn\":{\"layouts\":[{\"k\":\"K1\","
                + "\"nt\":1,\"st\":14,\"fmts\":" + BOX + ",\"units\":{\"S1\":{\"t\":2,\"nt\":1,\"st\":9,\"fmts\":" + BOX + "},"
                + "\"SS1\":{\"t\":4,\"nt\":1,\"st\":13,\"fmts\":" + BOX + "}}}]},\"data\":{\"layouts\":[{\"k\":\"K1\","
                + "\"loaded\":true,\"sections\":[{\"k\":\"S1\",\"subsections\":[{\"k\":\"SS1\"}]}]}]}}");
        Commander commander = new Commander();
        // The activity is only built, not set up, and is given to the commander before any
        // controller is created.
        commander.setActivity(Robolectric.buildActivity(DocumentViewerActivity.class).get());
        // Both controllers are created for the same node; only their types differ.
        PanelController panel = (PanelController) ViewerControllerFactory.create(ViewerControllerType.ViewerControllerSubSectionType, commander, node);
        ViewController child = ViewerControllerFactory.create(ViewerControllerType.ViewerControllerDefaultType, commander, node);
        // Makes the child 100 pixels wider than the panel's layout rectangle.
        child.setBoundsFrom(new RectF(0, 0, panel.getLayoutRect().width() + 100, 20));
        panel.addChild(child);

        panel.hide();
        // After hide, the frame keeps the layout width rather than widening to fit the child.
        assertEquals(panel.getLayoutRect().width(), panel.getFrame().width(), 0);
    }
}
