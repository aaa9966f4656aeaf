/*
 * Opens a library document and waits for the web view inside its WebPageView to receive HTML
 * through loadDataWithBaseURL. Robolectric's shadow records that last call, and the test checks
 * that the loaded data contains an expected fragment of markup.
 */
package com.ralrerix.android.ui.view;

import static com.ralrerix.android.DocumentFromServerTest.waitUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.ralrerix.android.DocumentFromServerTest;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ReportServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The HTML container (t 107) of "Sales Chart", opened from the stand-in server's library on a
 * phone: a web view shows the HTML the server sends in the container's value.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class HtmlContainerTest {

    @ClassRule
    public static final ExternalResource SERVER = ReportServer.SERVER;

    @Test
    public void theContainerShowsTheServersHtml() throws Exception {
        View decor = DocumentFromServerTest.openFromTheLibrary("Sales Chart", "D4000000000000000000000000000004")
                .getWindow().getDecorView();
        // Polls until a WebView exists under the page and its shadow has recorded a
        // loadDataWithBaseURL call. Before that call the shadow's record is null.
        WebView web = waitUntil(() -> {
            WebPageView page = PinchZoomTest.find(decor, WebPageView.class);
            WebView view = page == null ? null : PinchZoomTest.find(page, WebView.class);
            return view != null && shadowOf(view).getLastLoadDataWithBaseURL() != null ? view : null;
        });
        // The check is a substring match, so any surrounding markup the server adds does not
        // matter.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p><b>Revenue</b> by region, 2023 and 2024</p>"));
    }
}
