/*
 * Checks two guards around selector submission under Robolectric, with MstrApplication as the
 * application. The first test builds a Project from JSON and shows that PrivilegeManager reports
 * actions as blocked for that project and for a null project. The block clears only once
 * updatePrivilege stores a privilege string for the project. The second test renders a document
 * through DocumentViewerActivityTest helpers, reuses DateRangeSelectorTest.showSelector with a
 * rewritten style, and checks that onPositive calls the delegate's onItemReady once.
 */
package com.ralrerix.android.ui.view.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.PrivilegeManager;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.DocumentViewerActivityTest;
import com.ralrerix.android.ui.controller.Commander;

import app.config2.Project;
import app.core.GridNode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A button selector's transaction submit (type 8) stays blocked until the document's project has
 * a stored transaction privilege set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class SelectorSubmitGuardTest {

    @Test
    public void submitIsBlockedUntilThePrivilegeIsStored() throws Exception {
        Project project = new Project(
                new JSONObject("{\"pid\":\"GuardP\",\"sn\":\"guard\",\"pc\":{\"am\":1}}"), null, 0);
        PrivilegeManager manager = PrivilegeManager.getInstance();

        // Actions are blocked both for a project with no stored privilege and for a null project.
        assertTrue(manager.isActionBlocked(RuntimeEnvironment.getApplication(), project));
        assertTrue(manager.isActionBlocked(RuntimeEnvironment.getApplication(), null));

        // Storing the privilege string for this project clears the block; the null-project case is
        // not checked again.
        manager.updatePrivilege(project, "<pri>1</pri>");
        assertFalse(manager.isActionBlocked(RuntimeEnvironment.getApplication(), project));
    }

    @Test
    public void buttonWithNoInputKeysSubmitsOnConfirm() throws Exception {
        // awaitStores runs before renderedDocument; the rendered document's controller then serves
        // as the commander for the selector.
        DocumentViewerActivityTest.awaitStores();
        DocumentViewerActivity activity = DocumentViewerActivityTest.renderedDocument();
        // Button-style (ct 4) color-theme selector R1 whose input key list ("tks") holds no key.
        SelectorOptionsView button = (SelectorOptionsView) DateRangeSelectorTest.showSelector(DateRangeSelectorTest.DOCUMENT
                .replace("\"style\":11", "\"style\":5,\"ct\":4,\"tks\":\"\\u001e\""),
                activity.getCurrentDocument().getController()).getLayoutView();

        final List<GridNode> ready = new ArrayList<>();
        button.setManipulateDelegate(new Commander.ItemReadyListener() {
            @Override
            public void onItemReady(GridNode mo) { ready.add(mo); }

            @Override
            public void onItemReadyWithData(GridNode mo, String value, HashMap<String, Object> extra) { }
        });
        // Although the input key list holds only the separator, onPositive must reach onItemReady
        // exactly once.
        button.onPositive();
        assertEquals(1, ready.size());
    }
}
