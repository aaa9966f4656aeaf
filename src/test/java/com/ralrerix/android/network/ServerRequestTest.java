/*
 * Builds ServerRequest objects directly and checks the URI that toUri produces. The first test
 * adds task parameters to a task-processor URL that already has a query. It checks the encoding,
 * the omission of a null parameter, that the JSON defaults appear exactly once, the POST method,
 * and the callback name built from the constructor arguments. The second test shows that a plain
 * URL with empty arguments comes back unchanged.
 */
package com.ralrerix.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The transport's request building: task parameters are encoded into the query, the JSON task
 * defaults are added once, and port 80 is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {

    @Test
    public void buildsTaskQueryWithDefaults() throws Exception {
        ServerRequest request = new ServerRequest("NativeMain", "http://bi.example:80/app/servlet/taskProc?a=1", "7", "ok", "fail");
        request.addParam("taskId", "getPrivileges");
        request.addParam("name", "a b&c");
        request.addParam("skipped", null);

        URI uri = request.toUri();
        String query = uri.getRawQuery();
        assertEquals("bi.example", uri.getHost());
        assertEquals(-1, uri.getPort());
        // The existing query comes first, then the parameters in the order added; the space
        // becomes + and the & becomes %26, so "a b&c" stays one value.
        assertTrue(query.startsWith("a=1&taskId=getPrivileges&name=a+b%26c"));
        assertFalse(query.contains("skipped"));
        assertTrue(query.contains("taskEnv=xhr") && query.contains("taskContentType=json") && query.contains("xts="));
        // The first and last positions are equal only if taskEnv was added exactly once.
        assertEquals(query.indexOf("taskEnv="), query.lastIndexOf("taskEnv="));
        assertEquals(ServerRequest.HttpMethod.POST, request.getMethod());
        // The callback joins mstrmojo.all, the first argument and the success name with dots.
        assertEquals("mstrmojo.all.NativeMain.ok", request.successCallback);
    }

    @Test
    public void plainUrlGetsNoDefaults() throws Exception {
        ServerRequest request = new ServerRequest("", "http://bi.example/app/page.html", "", "", "");
        assertEquals("http://bi.example/app/page.html", request.toUri().toString());
    }
}
