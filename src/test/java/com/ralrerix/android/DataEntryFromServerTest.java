/*
 * Tests the data-input controls of one document, each opened through the full startup and library
 * path shared from DocumentFromServerTest. A control is found by its controller's key in the view
 * tree, and a value is typed in through enter, which ends the edit with the Done action. The form
 * is sent by tapping the parent of the "Submit" text. A successful submit shows as the
 * "Submitted." toast, and whether a value was kept is checked by opening the document again from
 * the same library. The other tests cover the barcode scanner's result path, the validation
 * messages, a date picker's upper bound, a note editor dialog and the edit marker.
 */
package com.ralrerix.android;

import static com.ralrerix.android.DocumentFromServerTest.nextStarted;
import static com.ralrerix.android.DocumentFromServerTest.openFrom;
import static com.ralrerix.android.DocumentFromServerTest.openFromTheLibrary;
import static com.ralrerix.android.DocumentFromServerTest.openTheLibrary;
import static com.ralrerix.android.DocumentFromServerTest.waitUntil;
import static com.ralrerix.android.ui.activity.DocumentViewerActivityTest.findText;
import static com.ralrerix.android.ui.view.PinchZoomTest.find;
import static com.ralrerix.android.ui.view.grid.GridFromServerTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Writer;

import com.ralrerix.android.ui.activity.BarcodeCaptureActivity;
import com.ralrerix.android.ui.activity.FolderBrowseActivity;
import com.ralrerix.android.ui.view.transaction.BarcodeChoiceView;
import com.ralrerix.android.ui.view.transaction.CircleIndicator;
import com.ralrerix.android.ui.view.transaction.StarRatingBar;
import com.ralrerix.android.ui.view.transaction.TextInputView;
import com.ralrerix.android.ui.view.transaction.TransactionLayout;

import java.util.Calendar;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Data entry from the library: "Store Visit Entry" of the stand-in server (stubs/server) holds
 * data-input controls and a submit button; what is entered goes to the server (changeData), the
 * button submits it (DocTransaction), and the server shows it when the document is opened again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class DataEntryFromServerTest {

    @ClassRule
    public static final ExternalResource SERVER = ReportServer.SERVER;

    /**
     * openFrom checks that the started viewer's documentID extra equals ENTRY_ID, so a name
     * matching the wrong row fails at once.
     */
    static final String ENTRY = "Store Visit Entry";
    static final String ENTRY_ID = "D9000000000000000000000000000009";

    @Test
    public void aValueEnteredAndSubmittedIsThereWhenTheDocumentIsOpenedAgain() throws Exception {
        FolderBrowseActivity library = openTheLibrary();
        View screen = openFrom(library, ENTRY, ENTRY_ID).getWindow().getDecorView();
        // T1 takes free text and T2 digits; the refusal test shows that T2 refuses a value with a
        // letter in it.
        enter(screen, "T1", "Shelves tidy");
        enter(screen, "T2", "12345");
        submit(screen);
        // The toast marks the end of the submit round trip; opening again before it could read the
        // data as it was before.
        waitUntil(() -> "Submitted.".equals(ShadowToast.getTextOfLatestToast()) ? Boolean.TRUE : null);

        // Opening again from the same library builds a fresh viewer, so the values can only come
        // back from the server, not from the earlier screen.
        View again = openFrom(library, ENTRY, ENTRY_ID).getWindow().getDecorView();
        assertEquals("Shelves tidy", waitUntil(() -> field(again, "T1")).getText().toString());
        assertEquals("12345", field(again, "T2").getText().toString());
    }

    @Test
    public void aBarcodeScannedIntoItsFieldGoesToTheServer() throws Exception {
        FolderBrowseActivity library = openTheLibrary();
        // The permission is granted before the tap, so it is already held when the barcode choice
        // starts the scan.
        shadowOf(library.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity viewer = openFrom(library, ENTRY, ENTRY_ID);
        View screen = viewer.getWindow().getDecorView();
        // The first child of the barcode choice view is tapped, and the viewer must then start
        // BarcodeCaptureActivity.
        waitUntil(() -> find(screen, BarcodeChoiceView.class)).getChildAt(0).performClick();
        Intent scan = nextStarted(viewer, BarcodeCaptureActivity.class);
        // The scanner is built from the very intent the viewer started, so its result answers that
        // request.
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
        // the camera's frame: a Code 128 barcode, as zxing decodes it
        BitMatrix code = new Code128Writer().encode("4006381333931", BarcodeFormat.CODE_128, 300, 80);
        // Pixels are laid out row by row: index i is column i % width of row i / width, black
        // where the matrix bit is set and white elsewhere; with a width of 300, index 301 is
        // column 1 of row 1.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = code.get(i % code.getWidth(), i / code.getWidth()) ? 0xFF000000 : 0xFFFFFFFF;
        }
        // zxing decodes the drawn code into a real Result, which is handed to the scanner as a
        // camera decode would be, with null for the second argument.
        scanner.handleDecode(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))), null);
        // The scanner's result code and intent reach the viewer through receiveResult, as the
        // answer to the scan intent.
        shadowOf(viewer).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // T2 is filled in as well, since the refusal test shows that a submit with T2 empty is
        // stopped as required.
        enter(screen, "T2", "12345");
        submit(screen);
        waitUntil(() -> "Submitted.".equals(ShadowToast.getTextOfLatestToast()) ? Boolean.TRUE : null);

        View again = openFrom(library, ENTRY, ENTRY_ID).getWindow().getDecorView();
        // The search is held to the barcode choice view, so after reopening the scanned code must
        // show in that control itself.
        waitUntil(() -> findText(find(again, BarcodeChoiceView.class), "4006381333931"));
    }

    @Test
    public void aValueItsRuleRefusesOrAnEmptyRequiredFieldStopsTheSubmit() throws Exception {
        FolderBrowseActivity library = openTheLibrary();
        Activity viewer = openFrom(library, ENTRY, ENTRY_ID);
        View screen = viewer.getWindow().getDecorView();
        enter(screen, "T1", "Not sent");
        // The value breaks T2's rule, and the mismatch message must appear after the Done action,
        // before any submit.
        enter(screen, "T2", "1234a");
        waitUntil(() -> findText(screen, viewer.getString(R.string.pattern_mismatch)));
        // Clearing T2 leaves a required field empty, so the submit must stop with the required
        // message, and T1's text must not reach the server.
        field(screen, "T2").setText("");
        submit(screen);
        waitUntil(() -> findText(screen, viewer.getString(R.string.value_required)));

        View again = openFrom(library, ENTRY, ENTRY_ID).getWindow().getDecorView();
        // After reopening, T1 must not hold the text, which shows that neither the refused entry
        // nor the stopped submit sent it.
        assertNotEquals("Not sent", waitUntil(() -> field(again, "T1")).getText().toString());
    }

    @Test
    public void aDatePickedPastTheFieldsLastDayIsKeptToIt() throws Exception {
        FragmentActivity viewer = openFromTheLibrary(ENTRY, ENTRY_ID);
        View screen = viewer.getWindow().getDecorView();
        // Tapping the control opens its picker as a dialog fragment, which is then looked up by
        // the tag it is shown under.
        tap(waitUntil(() -> layout(screen, "T6")));
        DialogFragment picker = waitUntil(() -> (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag(""));
        DatePicker calendar = waitUntil(() -> find(picker.getView(), DatePicker.class));
        // The date set lies past the field's last day; once the picker's button is clicked, the
        // field must show its last day instead.
        calendar.updateDate(2030, Calendar.JUNE, 1);
        find(picker.getView(), Button.class).performClick();
        waitUntil(() -> findText(layout(screen, "T6"), "12/31/2026"));
    }

    @Test
    public void aNoteWrittenInItsEditorIsKeptInTheField() throws Exception {
        FragmentActivity viewer = openFromTheLibrary(ENTRY, ENTRY_ID);
        View screen = viewer.getWindow().getDecorView();
        tap(waitUntil(() -> layout(screen, "T7")));
        DialogFragment editor = waitUntil(() -> (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag(""));
        // The note editor is searched for in its dialog's window, which exists only once getDialog
        // returns non-null.
        View dialog = waitUntil(() -> editor.getDialog()).getWindow().getDecorView();
        EditText note = waitUntil(() -> find(dialog, EditText.class));
        note.setText("Back door sticks");
        // After OK the control itself must show the note's text.
        dialog.findViewById(R.id.okButton).performClick();
        waitUntil(() -> findText(layout(screen, "T7"), "Back door sticks"));
    }

    @Test
    public void anEditedValueIsMarkedOnlyInTheFieldsThatAskForIt() throws Exception {
        FragmentActivity viewer = openFromTheLibrary(ENTRY, ENTRY_ID);
        View screen = viewer.getWindow().getDecorView();
        // T5's compound button is clicked and T4's star rating is set to 5; T4 must then show an
        // edit marker, while T5, though also edited, must not.
        find(waitUntil(() -> layout(screen, "T5")), CompoundButton.class).performClick();
        find(layout(screen, "T4"), StarRatingBar.class).setRating(5, true);
        waitUntil(() -> find(layout(screen, "T4"), CircleIndicator.class));
        // T5 is checked only after T4's marker has appeared, so T5 has had the same time to draw
        // one.
        assertNull(find(layout(screen, "T5"), CircleIndicator.class));
    }

    /** The data-input control KEY, once the document shows it. */
    static TransactionLayout layout(View view, String key) {
        // The search is depth first and returns the first control whose key matches, or null while
        // the control is not shown yet, which lets waitUntil retry.
        if (view instanceof TransactionLayout && key.equals(((TransactionLayout) view).getController().getKey())) {
            return (TransactionLayout) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TransactionLayout found = layout(((ViewGroup) view).getChildAt(i), key);
            if (found != null) return found;
        }
        return null;
    }

    /** The text field of the data-input control KEY, once the document shows it. */
    public static EditText field(View view, String key) {
        TransactionLayout control = layout(view, key);
        // The control's first child is taken to be a TextInputView; a control of another kind
        // fails the cast.
        return control == null ? null : ((TextInputView) control.getChildAt(0)).getTextEditor();
    }

    /** Types the value into the field and ends the edit as the keyboard's Done key does. */
    public static void enter(View screen, String key, String value) throws Exception {
        EditText editor = waitUntil(() -> field(screen, key));
        editor.setText(value);
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Taps the document's submit button. */
    public static void submit(View screen) throws Exception {
        ((View) waitUntil(() -> findText(screen, "Submit")).getParent()).performClick();
    }
}
