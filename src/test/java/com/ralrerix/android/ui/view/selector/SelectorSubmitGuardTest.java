/*
 * Checks the PrivilegeManager singleton's transaction-submit guard against a project built from
 * minimal JSON. Both that project and a null project start out blocked. Once updatePrivilege has
 * stored a privilege string for the project, that project is no longer blocked.
 */
package com.ralrerix.android.ui.view.selector;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.PrivilegeManager;

import app.config2.Project;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A button selector's transaction submit (type 8) stays blocked until the document's project has
 * a stored transaction privilege set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class SelectorSubmitGuardTest {

    @Test
    public void submitIsBlockedUntilThePrivilegeIsStored() throws Exception {
        // The project is built from just an id, a short name and a "pc" object, with null and 0 as
        // the other constructor arguments.
        Project project = new Project(
                new JSONObject("{\"pid\":\"GuardP\",\"sn\":\"guard\",\"pc\":{\"am\":1}}"), null, 0);
        PrivilegeManager manager = PrivilegeManager.getInstance();

        assertTrue(manager.isActionBlocked(RuntimeEnvironment.getApplication(), project));
        // A null project is blocked as well, both before and after the privilege is stored, since
        // nothing is ever stored for it.
        assertTrue(manager.isActionBlocked(RuntimeEnvironment.getApplication(), null));

        // Storing the privilege text is the only step between the two checks, so it alone is what
        // lifts the block for this project.
        manager.updatePrivilege(project, "<pri>1</pri>");
        assertFalse(manager.isActionBlocked(RuntimeEnvironment.getApplication(), project));
    }
}
