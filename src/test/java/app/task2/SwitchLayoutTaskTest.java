/*
 * Drives a rendered document viewer, obtained through DocumentViewerActivityTest helpers, to check
 * two controller tasks. Choosing the second layout must change the document's key from K1 to K2. A
 * SwitchPanelTask started without options must have its option map filled once
 * Commander.startManipulation starts it. Both tests wait for the stores first.
 */
package app.task2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.core.NodeProperties;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.DocumentViewerActivityTest;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.LayoutController;
import com.ralrerix.android.ui.controller.PanelStackViewerController;
import com.ralrerix.android.ui.view.PanelStackTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Picking another layout in the layout picker runs a SwitchLayoutTask on the document's
 * Commander, which puts that layout on the document before it asks the server for it.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchLayoutTaskTest {

    @Test
    public void choosingAnotherLayoutSwitchesTheDocumentToIt() throws Exception {
        DocumentViewerActivityTest.awaitStores();
        DocumentViewerActivity activity = DocumentViewerActivityTest.renderedDocument();
        NodeProperties document = activity.getCurrentDocument().getDocument();
        LayoutController layouts = activity.getCurrentDocument().getController().getRootController().getRootController();
        assertEquals("K1", document.getKeyName());

        // Picks the model at index 1 with the value "1", which should move the document's key from
        // K1 to K2.
        layouts.onValueChanged(layouts.getModelAt(1), "1", -1);
        // Idles until the key reads K2, at most 800 times; if it never changes, the assertion
        // below fails.
        for (int i = 0; i < 800 && !"K2".equals(document.getKeyName()); i++) {
            DocumentViewerActivityTest.idle();
        }
        assertEquals("K2", document.getKeyName());
    }

    @Test
    @Config(shadows = PanelStackTest.ProcessMemory.class)
    public void aPanelSwitchStartedWithoutOptionsKeepsItsLocalUpdateKeys() throws Exception {
        DocumentViewerActivityTest.awaitStores();
        DocumentViewerActivity activity = DocumentViewerActivityTest.renderedDocument(PanelStackTest.DOCUMENT);
        Commander commander = activity.getCurrentDocument().getController();
        PanelStackViewerController stack = (PanelStackViewerController) commander.findController("PS1");
        // The task gets no option map from its constructor, and setController gives it the
        // commander before it is started.
        SwitchPanelTask task = new SwitchPanelTask(stack.getCurrentPanel(), "P2", null, stack, null);
        task.setController(commander);

        Commander.startManipulation(task, activity);

        // Once started, the task has options that hold DISABLE_INFO_WINDOW_POPING set to true and
        // some value for LOCAL_PU_KEYS.
        assertEquals(true, task.getOptions().get("DISABLE_INFO_WINDOW_POPING"));
        assertNotNull(task.getOptions().get("LOCAL_PU_KEYS"));
    }
}
