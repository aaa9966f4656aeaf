package com.ralrerix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.config2.ProjectConfig;
import app.data.JsonUtils;
import com.ralrerix.android.network.CredentialStore;
import com.ralrerix.android.network.HttpClientManager;
import com.ralrerix.android.network.ServerRequest;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stand-in report server (stubs/server), on a free loopback port, answers the requests that
 * the app's transport makes: the engine stand-in's query for a task, posted as the app posts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportServerTest {

    static final String PROJECT = "B7CA92F04B9FAE8D941C3E9B7E0CD754";
    private static Process server;
    static String base;

    /** The stand-in server for a test class that opens documents from it: its @ClassRule. */
    public static final ExternalResource SERVER = new ExternalResource() {
        @Override protected void before() throws Throwable { startServer(); }
        @Override protected void after() { stopServer(); }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder("python3", "stubs/server/report_server.py", "--port", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        base = "http://" + line.substring(line.lastIndexOf(' ') + 1);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Posts the task as the app's transport does: the query goes into a form body. */
    static Response post(String url, JSONObject params) throws Exception {
        ServerRequest request = new ServerRequest("NativeMain", url + "?" + CControllerProxy.query(params), "1", "", "");
        return new OkHttpClient().newCall(HttpClientManager.buildPostRequest(request, new HashMap<String, String>())).execute();
    }

    static String serviceUrl() throws Exception {
        Response reply = post(base + "/ReportPortal/servlet/taskProc",
                new JSONObject().put("taskId", "getMobileConfiguration").put("taskContentType", "JSON"));
        return new ProjectConfig(reply.body().string()).getServerConfig().getServers()[0].buildServiceUrl(false);
    }

    static JSONObject login(String url, String user, String password) throws Exception {
        return new JSONObject().put("taskId", "mobileLogin").put("hostUrl", url).put("server", "REPORTSRV01")
                .put("projectID", PROJECT).put("userid", user).put("password", password);
    }

    @Test
    public void configurationPointsTheAppAtThisServer() throws Exception {
        assertEquals(base + "/ReportPortal/servlet/taskProc", serviceUrl());
    }

    @Test
    public void loginGivesASessionOnlyForGoodCredentials() throws Exception {
        String url = serviceUrl();
        Response good = post(url, login(url, "alice", "alice-pass"));
        JSONObject session = JsonUtils.parseJsonObject(good.body().string());
        assertTrue(good.isSuccessful());
        assertFalse(session.optString("sessionState").isEmpty());
        assertEquals("A11CE000000000000000000000000001", session.optString("userGUID"));

        Response bad = post(url, login(url, "alice", "wrong"));
        assertEquals(500, bad.code());
        assertTrue(CredentialStore.isAuthErrorCode(Long.parseLong(bad.header("X-MSTR-TaskErrorCode"))));
    }

    @Test
    public void folderListNeedsAValidSession() throws Exception {
        String url = serviceUrl();
        String state = new JSONObject(post(url, login(url, "alice", "alice-pass")).body().string()).getString("sessionState");
        JSONObject browse = new JSONObject().put("taskId", "folderBrowse").put("projectID", PROJECT)
                .put("systemFolder", 7).put("objectType", "8,3,55");

        JSONArray items = new JSONObject(post(url, new JSONObject(browse.toString()).put("sessionState", state))
                .body().string()).getJSONArray("items");
        assertEquals("Sales", items.getJSONObject(0).getString("n"));

        Response expired = post(url, new JSONObject(browse.toString()).put("sessionState", "0000"));
        assertEquals("-2147468986", expired.header("X-MSTR-TaskErrorCode"));
        Response unknown = post(url, new JSONObject().put("taskId", "noSuchTask").put("sessionState", state));
        assertEquals(400, unknown.code());
    }
}
