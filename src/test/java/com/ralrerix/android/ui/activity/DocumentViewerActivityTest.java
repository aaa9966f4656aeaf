/*
 * Renders document JSON in DocumentViewerActivity under Robolectric and checks the views it
 * produces. It also holds helpers that other tests import: awaitStores runs the start so the
 * transport exists, idle advances the main looper, and findText searches a view tree.
 * renderedDocument starts the viewer and pumps the looper until the render is done, and
 * promptScreen feeds a getPrompts answer and waits for the prompt fragment. The @Before runs
 * awaitStores first, since documents open only after NativeMainActivity has set up the transport.
 * Variants of DOCUMENT are made by string replacement, so the replaced substrings must stay in the
 * base JSON.
 */
package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.auth.ControllerHostFragment;
import app.auth.ReportFragment;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * DocumentViewerActivity renders a document answer handed to it in its "documentResult" extra:
 * the model goes through Commander, DocumentViewerController and ViewerControllerFactory into
 * the activity's views. The document's prompts are answered on its prompt screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentViewerActivityTest {

    /**
     * Shared format box for the layout, section and field group: 300x40 pixels at the origin; the
     * text box T1 has its own smaller box.
     */
    static final String BOX = "{\"left\":\"0px\",\"top\":\"0px\",\"width\":\"300px\",\"height\":\"40px\"}";

    /** Layout K1 (loaded): a body section S1 holding a field group F1 with the text box T1; layout K2 not loaded. */
    public static final String DOCUMENT = "{\"oid\":\"D1000000000000000000000000000001\",\"n\":\"Sales Overview\",\"currlaykey\":\"K1\",\"wm\":{\"tp\":0},"
            + "\"defn\":{\"layouts\":[{\"k\":\"K1\",\"nt\":1,\"st\":14,\"or\":3,\"pagewidth\":\"300px\",\"fmts\":" + BOX + ",\"units\":{"
            + "\"S1\":{\"t\":2,\"nt\":1,\"st\":9,\"fmts\":" + BOX + "},\"F1\":{\"nt\":4,\"fmts\":" + BOX + "},"
            + "\"T1\":{\"t\":106,\"nt\":2,\"fmts\":{\"left\":\"30px\",\"top\":\"6px\",\"width\":\"260px\",\"height\":\"32px\"}}}},"
            + "{\"k\":\"K2\",\"nt\":1,\"st\":14,\"or\":3,\"pagewidth\":\"300px\",\"fmts\":" + BOX + "}]},"
            + "\"data\":{\"layouts\":[{\"k\":\"K1\",\"loaded\":true,\"sections\":[{\"k\":\"S1\",\"subsections\":"
            + "[{\"k\":\"F1\",\"fields\":[{\"k\":\"T1\",\"v\":\"Revenue by region\"}]}]}]},{\"k\":\"K2\"}]}}";

    @Before
    public void waitForStores() throws Exception { awaitStores(); }

    /** The start as the program makes it: a new passcode (entered, then confirmed) opens the
     *  stores, then NativeMainActivity sets up the transport; documents are opened after that. */
    public static void awaitStores() throws Exception {
        // Reuses the passcode flow of MstrStartupActivityTest; the intent it returns is the one
        // that starts NativeMainActivity, which is built from it here so that its setup runs.
        Intent main = MstrStartupActivityTest.setPasscode(
                Robolectric.buildActivity(MstrStartupActivity.class).setup().get(), "Secret#2024");
        Robolectric.buildActivity(NativeMainActivity.class, main).setup();
        assertNotNull(MstrApplication.getInstance().getHttpTransport());
    }

    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives other threads time between looper drains, because idle runs only work
        // queued on the main thread.
        Thread.sleep(25);
    }

    public static TextView findText(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text matches too. The search
        // is depth-first and returns the first match in child order, or null if there is none.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Started as the program does with a document answer; runs the main looper while the
     *  background build goes on, until the render has finished. */
    public static DocumentViewerActivity renderedDocument() throws Exception {
        return renderedDocument(DOCUMENT);
    }

    public static DocumentViewerActivity renderedDocument(String document) throws Exception {
        Intent start = new Intent().putExtra("documentResult", document).putExtra("documentName", "Sales Overview");
        DocumentViewerActivity activity = Robolectric.buildActivity(DocumentViewerActivity.class, start).setup().get();
        ReportFragment report = activity.getCurrentDocument();
        // Up to 800 rounds of about 25 ms each, roughly 20 seconds, ending once the fragment has a
        // document that is no longer in progress; a timeout does not fail here, the text check
        // below does.
        for (int i = 0; i < 800 && (report.getDocument() == null || report.isInProgress()); i++) idle();
        // The text comes from T1's value in DOCUMENT's data, so finding it shows the render placed
        // T1.
        assertNotNull("text box not shown", findText(activity.getWindow().getDecorView(), "Revenue by region"));
        return activity;
    }

    @Test
    public void documentResultIsRenderedIntoTheLayout() throws Exception {
        TextView text = findText(renderedDocument().getWindow().getDecorView(), "Revenue by region");
        assertTrue(text.isShown());
        // the 260x32 box at (30, 6) keeps its shape and place, whatever the page's scale
        assertEquals(260 / 32.0, text.getWidth() / (double) text.getHeight(), 0.2);
        // The width/height ratio must be within 0.2 of 260/32 = 8.125, and left/top within 0.2 of
        // 30/6 = 5; ratios cancel out whatever scale the page is drawn at.
        assertEquals(30 / 6.0, text.getLeft() / (double) text.getTop(), 0.2);
    }

    /** A subsection ("t":4) holds its field group in "objects"; the viewer shows it. */
    @Test
    public void aType4SectionShowsItsObjects() throws Exception {
        // Three replacements: declare a unit U1 of type 4 before F1, open a subsection U1 whose
        // objects array begins before F1's entry, and close that array and object after the text
        // field, so F1 now sits inside U1's objects.
        String document = DOCUMENT.replace("\"F1\":{", "\"U1\":{\"t\":4,\"nt\":1,\"st\":13,\"fmts\":" + BOX + "},\"F1\":{")
                .replace("\"subsections\":[", "\"subsections\":[{\"k\":\"U1\",\"objects\":[")
                .replace("Revenue by region\"}]}", "Revenue by region\"}]}]}");
        assertTrue(findText(renderedDocument(document).getWindow().getDecorView(), "Revenue by region").isShown());
    }

    /** A widget drawn by a style delegate (here a photo uploader) is not waited for: the render finishes. */
    @Test
    public void aDocumentWithAWidgetFinishesItsRender() throws Exception {
        // Declares a unit W1 of type 115 and puts it as the first subsection, with visName
        // AndroidPhotoUploaderStyle, ahead of the F1 field group.
        String document = DOCUMENT.replace("\"F1\":{", "\"W1\":{\"t\":115,\"fmts\":" + BOX + "},\"F1\":{")
                .replace("\"subsections\":[", "\"subsections\":[{\"k\":\"W1\",\"visName\":\"AndroidPhotoUploaderStyle\"},");
        // renderedDocument stops waiting after its rounds even when the render is still in
        // progress, so this check is what fails if the widget keeps the render open.
        assertFalse(renderedDocument(document).getCurrentDocument().isInProgress());
    }

    /** The prompts the server answers getPrompts with: one required text prompt. */
    static final String PROMPTS = "{\"lcl\":1033,\"prompts\":[{\"ptp\":1,\"dptp\":3,\"ttl\":\"Quantity\",\"reqd\":true,"
            + "\"datatp\":1,\"prs\":\"[{\\\"n\\\":\\\"DisplayStyle\\\",\\\"v\\\":\\\"Text box\\\"}]\",\"loc\":{\"did\":\"P1\",\"t\":10,\"pin\":0}}]}";

    /** The server's answer to getPrompts, handed on as the activity does; gives the prompt screen. */
    static View promptScreen(DocumentViewerActivity activity, String prompts) throws Exception {
        // The callback is built directly with the current document's id. The prompt fragment
        // appears later, so the loop below polls promptContainer for it.
        new PromptsResponseCallback(activity, false, activity.getCurrentDocument().getDocumentId(), false, false)
                .returnResponse(prompts, true);
        Fragment shown = null;
        // Polls up to 400 times, idling after each check, until a fragment is attached; the assert
        // then requires it to be a ControllerHostFragment.
        for (int i = 0; i < 400 && (shown == null || !shown.isAdded()); i++, idle()) {
            shown = activity.getSupportFragmentManager().findFragmentById(R.id.promptContainer);
        }
        assertTrue("prompt screen not shown", shown instanceof ControllerHostFragment && shown.isAdded());
        // One more idle, so the fragment's view holds its prompt rows before the caller searches
        // it.
        idle();
        return shown.getView();
    }

    @Test
    public void promptsAreShownAndTheirAnswersGoWithTheDocument() throws Exception {
        DocumentViewerActivity activity = renderedDocument();
        ReportFragment report = activity.getCurrentDocument();
        View screen = promptScreen(activity, PROMPTS);
        // the user types into the prompt's text box, presses Done, then the screen's submit
        assertNotNull("prompt row not shown", findText(screen, "Quantity"));
        EditText box = screen.findViewById(R.id.textBox);
        PromptTextBoxTest.type(box, "7");
        screen.findViewById(R.id.prompt_submit).performClick();
        idle();
        // the document the next execution request sends (its promptState) carries the answer
        String xml = report.getDocument().getCellStyle().getAnswerXML();
        assertTrue(xml, xml.contains("did=\"P1\"") && xml.contains(">7</pa>"));
    }
}
