/*
 * Robolectric tests of ProjectConfig built from the raw DEFAULT_CONFIG resource: the general
 * settings and data policy defaults, an empty server list, and that addCurrentServer both adds a
 * server and writes it into the config JSON.
 */
package app.config2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralrerix.android.R;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProjectConfigTest {

    private static String defaultConfig() {
        Context context = RuntimeEnvironment.getApplication();
        try (InputStream in = context.getResources().openRawResource(R.raw.DEFAULT_CONFIG);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.next();
        } catch (java.io.IOException e) {
            // An IOException, e.g. on close, fails the test.
            throw new AssertionError(e);
        }
    }

    @Test
    public void defaultConfigGivesSettingsPolicyAndAnEmptyServerList() {
        ProjectConfig config = new ProjectConfig(defaultConfig());

        assertEquals(60, config.getGeneral().getNetworkTimeout());
        DataPolicy policy = config.getGeneral().getDataPolicy();
        assertFalse(policy.isDataTracking());
        assertEquals(4, policy.getMaxConnections());
        assertEquals(0, config.getServers().length);
    }

    @Test
    public void addedServerIsWrittenIntoTheConfigJson() throws Exception {
        ProjectConfig config = new ProjectConfig(defaultConfig());

        // The server list goes from none to one.
        config.getServerConfig().addCurrentServer();

        ServerConfig[] servers = config.getServers();
        assertEquals(1, servers.length);
        assertEquals("80", servers[0].getPort());
        // toString gives the config JSON, so the new server must also be in the stored form, under
        // cty and wsl.
        JSONObject stored = new JSONObject(config.toString());
        assertEquals(1, stored.getJSONObject("cty").getJSONArray("wsl").length());
        assertTrue(servers[0].getWebServiceConfigJson().has("am"));
    }
}
