/*
 * Calls the bridge the way the widget page would, through defaultAction("onLink", json) and
 * openLink(url, target), and reads the results from Robolectric's records of started activities
 * and toasts. A link with an objectID and target t 55 should open the document viewer. With target
 * t 3 the test expects a refusal toast, and a link carrying its own url should start nothing here.
 * An external link should open in a view intent until the app's restrictions turn on data loss
 * prevention. From then on it should start nothing and toast a message instead.
 */
package com.ralrerix.android.ui.view.webwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The widget page calls window.mstrMobileApp (a WebAppBridge, built as WidgetWebView builds it)
 * to follow links; the app opens the linked document or the external page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppBridgeTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * A new activity and bridge are made for each test, so started intents and restriction state
     * do not carry over between tests.
     */
    private final WebAppBridge bridge = new WebAppBridge("WebWidget", activity, new WebView(activity));

    @Test
    public void documentLinkFromThePageOpensTheDocument() {
        bridge.defaultAction("onLink",
                "{\"objectID\":\"D1000000000000000000000000000001\",\"linkInfo\":{\"target\":{\"t\":55}}}");

        // getNextStartedActivity takes the intent off Robolectric's list. The later null check
        // therefore means only that no new activity was started after this one.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("D1000000000000000000000000000001", started.getStringExtra("documentID"));

        // A report link is refused with a message; a link with its own url is not opened here.
        bridge.defaultAction("onLink", "{\"objectID\":\"R1\",\"linkInfo\":{\"target\":{\"t\":3}}}");
        assertEquals("Report is not supported now.", ShadowToast.getTextOfLatestToast());
        bridge.defaultAction("onLink", "{\"url\":\"https://example.com\",\"linkInfo\":{\"target\":{\"t\":55}}}");
        // A null here means neither the url nor any document was opened by the url link.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void externalLinkOpensUnlessDataLossPreventionForbidsIt() {
        bridge.openLink("https://example.com/page", "_blank");
        Intent view = shadowOf(activity).getNextStartedActivity();
        // An external link is expected to become an ACTION_VIEW intent whose data is exactly the
        // URL that was passed in.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());

        Bundle policy = new Bundle();
        policy.putBoolean("EnableDataLossPrevention", true);
        // The policy bundle is given to the shadow RestrictionsManager, and the app only sees it
        // once loadRestrictions reads it on the next line.
        shadowOf((RestrictionsManager) activity.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(policy);
        MstrApplication.getInstance().getRestrictions().loadRestrictions(activity);

        bridge.openLink("https://example.com/page", "_blank");
        // Under the policy, the same call that opened the page before is expected to start nothing
        // and show the restricted-action message.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.restricted_action_message), ShadowToast.getTextOfLatestToast());
    }
}
