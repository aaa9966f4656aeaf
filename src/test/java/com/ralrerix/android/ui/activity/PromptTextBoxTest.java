/*
 * Drives the prompt screen's text boxes through a document rendered by
 * DocumentViewerActivityTest's shared helpers. awaitStores, renderedDocument and promptScreen must
 * be called in that order, the last with a prompts JSON. The number test types values and presses
 * Done, then reads the row's error line after each one. The barcode test taps the camera button,
 * delivers a scan result and checks both the box and the answer XML that the document builds.
 */
package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerix.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The prompt screen's text boxes: a number prompt (DynamicTextBoxView) hints its range and names
 * a value typed outside it, or not a number, on the row's error line; a barcode prompt
 * (BarcodeTextBoxView) takes the code its camera button scans.
 */
@RunWith(RobolectricTestRunner.class)
public class PromptTextBoxTest {

    /**
     * A single required prompt with min "1" and max "10", kept as strings, and answer location
     * "P2". Its display style is a JSON array inside a string, so its quotes are escaped twice.
     */
    static final String PROMPTS = "{\"lcl\":1033,\"prompts\":[{\"ptp\":1,\"dptp\":3,\"ttl\":\"Discount\",\"reqd\":true,"
            + "\"datatp\":6,\"min\":\"1\",\"max\":\"10\",\"prs\":\"[{\\\"n\\\":\\\"DisplayStyle\\\",\\\"v\\\":\\\"Text box\\\"}]\","
            + "\"loc\":{\"did\":\"P2\",\"t\":10,\"pin\":0}}]}";

    /**
     * Same shape, with no range and the "Barcode" display style, answered at location "P3".
     */
    static final String BARCODE = "{\"lcl\":1033,\"prompts\":[{\"ptp\":1,\"dptp\":3,\"ttl\":\"Item code\",\"reqd\":true,"
            + "\"datatp\":8,\"prs\":\"[{\\\"n\\\":\\\"DisplayStyle\\\",\\\"v\\\":\\\"Barcode\\\"}]\","
            + "\"loc\":{\"did\":\"P3\",\"t\":10,\"pin\":0}}]}";

    /**
     * The Done action after setText is what the tests rely on to run the value check, as if the
     * user pressed Done on the keyboard.
     */
    static void type(EditText box, String text) {
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void valuesOutsideTheRangeOrNotNumbersAreNamedOnTheRow() throws Exception {
        DocumentViewerActivityTest.awaitStores();
        DocumentViewerActivity activity = DocumentViewerActivityTest.renderedDocument();
        View screen = DocumentViewerActivityTest.promptScreen(activity, PROMPTS);
        EditText box = screen.findViewById(R.id.textBox);
        TextView error = screen.findViewById(R.id.error);
        // The hint is built from the min and max strings, so a range of 1 to 10 shows as the
        // valueRangeHint text with "1" and "10".
        assertEquals(activity.getString(R.string.valueRangeHint, "1", "10"), String.valueOf(box.getHint()));

        // "50" is above max 10, "0.5" is below min 1, "1x" is not a number, and "5" is in range.
        // The message changes each time on the same error line.
        type(box, "50");
        assertTrue(error.isShown());
        assertEquals(activity.getString(R.string.aboveMaxValue, "10"), error.getText().toString());
        type(box, "0.5");
        assertEquals(activity.getString(R.string.belowMinValue, "1"), error.getText().toString());
        type(box, "1x");
        assertEquals(activity.getString(R.string.invalidNumber), error.getText().toString());
        type(box, "5");
        // A valid value hides the error as INVISIBLE rather than GONE, so the row keeps its
        // height.
        assertEquals(View.INVISIBLE, error.getVisibility());
    }

    @Test
    public void theScannedCodeAnswersTheBarcodePrompt() throws Exception {
        DocumentViewerActivityTest.awaitStores();
        DocumentViewerActivity activity = DocumentViewerActivityTest.renderedDocument();
        // The camera permission is granted first so that the button starts the scanner.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        View screen = DocumentViewerActivityTest.promptScreen(activity, BARCODE);
        screen.findViewById(R.id.barcodeButton).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        // The scanner's answer comes in the "res" extra. idle lets the main looper deliver it
        // before the box is read.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("res", "4006381333931"));
        DocumentViewerActivityTest.idle();
        assertEquals("4006381333931", ((EditText) screen.findViewById(R.id.textBox)).getText().toString());
        // The scanned value must also reach the answer XML, in a pa element tagged with the
        // prompt's location "P3".
        String xml = activity.getCurrentDocument().getDocument().getCellStyle().getAnswerXML();
        assertTrue(xml, xml.contains("did=\"P3\"") && xml.contains(">4006381333931</pa>"));
    }
}
