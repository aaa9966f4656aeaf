/*
 * Runs the report server as a python3 process and keeps its address in the static base. The
 * address comes from the last word of the first line the process prints. post sends a task through
 * the app's own ServerRequest and HttpClientManager, with a fresh OkHttpClient for each call.
 * serviceUrl asks the server for the mobile configuration and builds the first server's service
 * URL; login builds the mobileLogin task for post. startServer must run before the others, since
 * they all read base.
 */
package com.ralrerix.android;

import app.config2.ProjectConfig;
import com.ralrerix.android.network.HttpClientManager;
import com.ralrerix.android.network.ServerRequest;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

/**
 * The stand-in report server (stubs/server) for the tests, on a free loopback port, and the
 * requests that the app's transport makes to it: the engine stand-in's query for a task, posted
 * as the app posts it.
 */
public class ReportServer {

    static final String PROJECT = "B7CA92F04B9FAE8D941C3E9B7E0CD754";
    /**
     * The latest process only; each start replaces it, and stopServer destroys that one.
     */
    private static Process server;
    static String base;

    /** The stand-in server for a test class that opens documents from it: its @ClassRule. */
    public static final ExternalResource SERVER = new ExternalResource() {
        @Override protected void before() throws Throwable { startServer(); }
        @Override protected void after() { stopServer(); }
    };

    public static void startServer() throws Exception {
        startServer("stubs/server/data");
    }

    /** The server on the data files of the folder given; started again, on the port it had. */
    static void startServer(String data) throws Exception {
        String port = base == null ? "0" : base.substring(base.lastIndexOf(':') + 1);
        server = new ProcessBuilder("python3", "stubs/server/report_server.py", "--port", port, "--data", data)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        base = "http://" + line.substring(line.lastIndexOf(' ') + 1);
    }

    public static void stopServer() {
        // destroy does not wait for the process to exit, so the port may stay taken for a while
        // after this returns.
        server.destroy();
    }

    /** Posts the task as the app's transport does: the query goes into a form body. */
    static Response post(String url, JSONObject params) throws Exception {
        // The task's parameters become the URL's query; the headers map passed to buildPostRequest
        // is empty.
        ServerRequest request = new ServerRequest("NativeMain", url + "?" + CControllerProxy.query(params), "1", "", "");
        return new OkHttpClient().newCall(HttpClientManager.buildPostRequest(request, new HashMap<String, String>())).execute();
    }

    static String serviceUrl() throws Exception {
        Response reply = post(base + "/ReportPortal/servlet/taskProc",
                new JSONObject().put("taskId", "getMobileConfiguration").put("taskContentType", "JSON"));
        // The service URL of the first server in the configuration, built with false.
        return new ProjectConfig(reply.body().string()).getServerConfig().getServers()[0].buildServiceUrl(false);
    }

    static JSONObject login(String url, String user, String password) throws Exception {
        return new JSONObject().put("taskId", "mobileLogin").put("hostUrl", url).put("server", "REPORTSRV01")
                .put("projectID", PROJECT).put("userid", user).put("password", password);
    }
}
