/*
 * Runs a barcode capture screen on top of a camera capture activity. Barcodes can come from camera
 * decodes or from keyboard and keypad dialogs, and all of them go through handleBarcode. In single
 * mode the activity finishes with the first accepted barcode, and when "willmatch" is set the
 * barcode must appear in the allowed list. In continuous mode barcodes build up in scannedItems.
 * With search criteria, each barcode is first resolved through a server element browse, and
 * responses are cached per key. Done returns the collected items as a JSON array. The flags busy
 * and scanEnabled suspend decoding while a dialog is open or a search is pending, and paused with
 * resumePending defers toasts until onResume.
 */
package com.ralrerix.android.ui.activity;

import app.config2.Project;
import app.data.JsonUtils;
import app.report.CellData;
import app.report.PromptFactory;
import com.ralrerix.android.R;
import app.routing.PerformanceTracer;

import toast.ToastMaker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.network.ResponseCallback;
import com.ralrerix.android.ui.controller.BlockCache;
import com.ralrerix.android.ui.controller.BlockCache.CacheKey;
import com.ralrerix.android.ui.view.PromptSummaryHelper;
import com.ralrerix.android.ui.view.transaction.BarcodeNumberView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every header and tool button, and as the editor-action listener
 * for the text fields in both input dialogs.
 */
public class BarcodeCaptureActivity extends CaptureActivity implements OnClickListener, OnEditorActionListener {

    //     static fields
    private final static Object lock = new Object();

    /**
     * Records which input source is active. SCAN_MODE highlights the scan button, and the other
     * two modes switch to the selected icon of their own button.
     */
    public enum CaptureMode {
        SCAN_MODE,
        KEYBOARD_MODE,
        KEYPAD_MODE
    }

    private MstrApplication app;

    /**
     * Starts off. Each flash click flips it and passes the new value to the camera's torch.
     */
    private boolean flashOn = false;

    private ViewfinderView viewfinder;
    private ImageButton flashButton;
    private ImageButton beepButton;
    private ImageButton keyboardButton;
    private ImageButton scanButton;
    private ImageButton keypadButton;
    private ImageButton listButton;
    private TextView closeButton;
    private TextView doneButton;
    private TextView titleView;

    private BarcodeNumberView countBadge;

    /**
     * The three dialogs are built once in initDialogs from onCreate. Click handling, configuration
     * changes and count updates assume they exist.
     */
    private Dialog keyboardDialog;
    private Dialog keypadDialog;
    private Dialog scannedListDialog;
    private CaptureMode inputMode = CaptureMode.SCAN_MODE;

    /**
     * The toast currently shown or waiting for onResume. dismissMessage cancels it and sets it to
     * null.
     */
    private ToastMaker loadingDialog;

    /**
     * Read from the "searchcriteria" extra. When it is non-null in continuous mode, each barcode
     * is looked up on the server instead of being stored as typed.
     */
    private BlockCache.CacheKey searchCriteria;
    /**
     * From the "willmatch" extra. When true, a single-mode barcode must be listed in
     * transMatchElements and a looked-up element must equal one of matchElements.
     */
    private boolean willMatch = false;

    private JSONArray transMatchElements;
    private List<CellData> matchElements;
    private boolean continuousScan = false;
    /**
     * Passed unchanged to each browseElements request as the starting block and block size.
     */
    private int blockBegin = 0;
    private int blockCount = 0;

    /**
     * Working copy that the scanned-list dialog edits. It is refilled from scannedItems each time
     * the dialog opens, and copied back only when the dialog is confirmed.
     */
    private ArrayList<String> listedItems = new ArrayList<String>();
    /**
     * Holds raw barcodes, or, when search criteria are set, the JSON text of each matched element.
     * Duplicates are rejected by exact string equality.
     */
    private ArrayList<String> scannedItems = new ArrayList<String>();
    /**
     * Cached size of scannedItems, refreshed only by updateScannedCount and resetScannedList.
     * finishScanning decides between plain finish and success from this value.
     */
    private int scannedCount;

    //cache data for current criteria
    private Map<BlockCache.CacheKey, String> criteriaResults = new HashMap<BlockCache.CacheKey, String>();

    private boolean isContinuousScan() {
        return continuousScan;
    }

    /**
     * Cleared while a search is being resolved, so handleDecode drops new decodes until results or
     * an error come back.
     */
    protected boolean scanEnabled = true;
    /**
     * Set while a keyboard, keypad or list dialog is open. It is cleared by a dialog cancel or by
     * the list dialog's buttons.
     */
    private boolean busy = false;
    /**
     * True between onPause and onResume. Toasts requested in that window are not shown but marked
     * pending.
     */
    private Boolean paused = false;
    private boolean resumePending = false;
    protected SensorEventListener sensorListener;
    protected SensorManager sensorManager;
    /**
     * From "maxAnswerCount", unlimited by default. A value of 1 means each new item replaces the
     * old one, and any other value caps the list size.
     */
    private int maxAnswers = Integer.MAX_VALUE;
    // end fields declaration

    private boolean isWillMatch() {
        return willMatch;
    }

    private boolean hasSearchCriteria() {
        return searchCriteria != null;
    }

    /**
     * The null check covers a pause that comes before surfaceCreated has registered anything.
     */
    protected void unregisterSensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    /**
     * Each call creates a fresh listener and stores it in the field, so the unregister call in
     * onPause removes the latest one. Any orientation sensor event recomputes the camera display
     * orientation.
     */
    protected void registerSensor() {

        sensorListener = new SensorEventListener() {
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            public void onSensorChanged(SensorEvent sensorEvent) {
                CameraManager.setCameraDisplayOrientation(BarcodeCaptureActivity.this);
            }
        };

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Get the top margin of the surface
     */
    @Override
    public int getSurfaceMarginTop() {
        // The preview surface must start below the custom header, so the header's measured height
        // is added to the base margin. Before layout, getHeight returns 0 and only the base margin
        // applies.
        int top = super.getSurfaceMarginTop() + (int) findViewById(R.id.header_layout).getHeight();
        return top;
    }

    /**
     * Handles a barcode read by the camera or typed in.
     *
     * In continuous scan mode the barcode is added to the scanned list, after being looked up
     * first when search criteria are set. Otherwise the activity finishes with the barcode,
     * provided it matches the allowed elements when matching is required.
     *
     * @param result the barcode text
     * @param fromScannedList whether continuous scan handling is skipped
     * @return whether the activity finished with the barcode
     */
    @Override
    protected boolean handleBarcode(String result, boolean fromScannedList) {
        boolean retVal = false;
        // An empty barcode returns false without showing a message.
        if (result==null || result.equals(""))  return false;

        if (isContinuousScan() && !fromScannedList) {
            if (hasSearchCriteria()) {
                searchBarcode(result);
            } else if (maxAnswers != 1 && scannedItems.size() >= maxAnswers) {
                PromptSummaryHelper.showNumberMessage(BarcodeCaptureActivity.this, findViewById(R.id.capture_root), loadingDialog, maxAnswers);
            } else {
                // With no lookup, the raw barcode serves both as the text shown in the toast and
                // as the stored item.
                addScannedItem(result, result);
            }
        } else if (!isWillMatch() || matchesTransElements(result)) {
            finishWithSuccess(result);
            retVal = true;
        }

        return retVal;
    }

    /**
     * Touches only the dialog's working copy. scannedItems changes only if the list dialog is
     * later confirmed. Only the first equal entry is removed.
     */
    public void removeScannedItem(String text) {
        if (listedItems.contains(text))
            listedItems.remove(text);
    }

    /**
     * Returns false without decoding while a dialog is open (busy) or a search is pending
     * (scanEnabled false).
     */
    @Override
    public boolean handleDecode(Result rawResult, Bitmap barcode) {
        // Check decoder suspend flag
        if (busy || !scanEnabled)
            return false;
        return super.handleDecode(rawResult, barcode);
    }

    /**
     * The key is used only in the toast text, while duplicate checks and storage use item. For
     * looked-up elements, key is the element name and item is its JSON.
     */
    protected void addScannedItem(String key, String item) {
        String message;
        if (isAlreadyScanned(item)) {
            message = String.format(getString(R.string.duplicate_item_message), key);
        } else {
            if (maxAnswers == 1) {
                scannedItems.clear();
            }
            scannedItems.add(item);
            // Refreshes the badge and list button, and appends to the list dialog if it is open.
            updateScannedCount();
            message = String.format(getString(R.string.unique_item_message), key);
        }
        showMessage(message);
    }

    protected boolean isAlreadyScanned(String item) {
        return (scannedItems.contains(item));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 101 with RESULT_OK is acted on, finishing with the "res_barcode"
        // extra. Any other result is ignored here.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                finishWithSuccess(intent.getStringExtra("res_barcode"));
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == flashButton) {
            flashOn = !flashOn;
            CameraManager.get().toggleFlashLight(flashOn);

            if (flashOn) {
                flashButton.setImageDrawable(getResources().getDrawable(R.drawable.flash_on_icon));
            } else {
                flashButton.setImageDrawable(getResources().getDrawable(R.drawable.flash_off_icon));
            }
        } else if (view == beepButton) {
            // playBeep is not declared in this class, so it is inherited. Only the icon is updated
            // here.
            playBeep = !playBeep;
            if (playBeep) {
                beepButton.setImageDrawable(getResources().getDrawable(R.drawable.beep_on_icon));
            } else {
                beepButton.setImageDrawable(getResources().getDrawable(R.drawable.beep_off_icon));
            }
        } else if (view == keyboardButton) {
            // Decoding is suspended until the dialog is cancelled, because configureDialog's
            // cancel listener clears busy and returns to scan mode.
            busy = true;
            dismissMessage();
            setInputMode(CaptureMode.KEYBOARD_MODE);
            keyboardDialog.show();

        } else if (view == keypadButton) {
            busy = true;
            dismissMessage();
            setInputMode(CaptureMode.KEYPAD_MODE);
            keypadDialog.show();

        } else if (view == listButton) {
            busy = true;
            dismissMessage();
            setInputMode(CaptureMode.SCAN_MODE);
            // Rebuilt from scannedItems so the dialog starts from the committed list, not from
            // edits discarded by an earlier cancel.
            listedItems.clear();
            listedItems.addAll(scannedItems);
            scannedListDialog.show();

        } else if (view == closeButton) {
            // Finishes without calling finishWithSuccess here.
            finish();

        } else if (view == doneButton) {
            finishScanning();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On rotation the header height is recomputed for the new orientation, the list dialog is
        // resized to the new display size, and the camera orientation is refreshed.
        super.onConfigurationChanged(newConfig);
        updateHeaderHeight();
        if (scannedListDialog.isShowing()) {
            resizeScannedDialog();
        }
        resizeScannedDialog();
        updateCameraOrientation();
    }

    // Activity interface overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = MstrApplication.getInstance();

        // Runs before setContentView, on the inherited capture screen.
        hideMultiElementSelectionButtons();
        setContentView(R.layout.barcode_capture_layout);
        // Needs the header view from the layout set just above.
        updateHeaderHeight();

        CameraManager.get().setPreviewView(null);

        flashButton = (ImageButton) findViewById(R.id.flash_button);
        beepButton = (ImageButton) findViewById(R.id.beep_button);
        keyboardButton = (ImageButton) findViewById(R.id.keyboard_button);
        scanButton = (ImageButton) findViewById(R.id.scan_button);
        keypadButton = (ImageButton) findViewById(R.id.keypad_button);
        listButton = (ImageButton) findViewById(R.id.list_button);
        closeButton = (TextView) findViewById(R.id.close_button);
        doneButton = (TextView) findViewById(R.id.done_button);
        titleView = (TextView) findViewById(R.id.title_text);
        countBadge = (BarcodeNumberView) findViewById(R.id.count_badge);

        // Starts in SCAN_MODE, so the scan button begins highlighted.
        updateModeIndicator(inputMode);

        viewfinder = (ViewfinderView) findViewById(R.id.viewfinder_view);

        bindClickListeners();

        // Passes true to the camera manager when the device is in portrait.
        CameraManager.SetOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            willMatch = getIntent().getExtras().getBoolean("willmatch", false);
            continuousScan = getIntent().getExtras().getBoolean("continuousscan", false);
            // A missing extra leaves searchCriteria null, which turns off server lookups.
            searchCriteria = (BlockCache.CacheKey) bundle.getSerializable("searchcriteria");
            blockBegin = bundle.getInt("blockbegin", 0);
            blockCount = bundle.getInt("blockcount", 0);
            maxAnswers = bundle.getInt("maxAnswerCount", Integer.MAX_VALUE);
        }

        if (bundle != null) {
            // The title comes from the "tittle" extra. If it is absent, the view is set to null
            // text.
            String title = bundle.getString("tittle", null);
            titleView.setText(title);
        }

        // Allowed values are parsed only when matching is required. transMatchElements is a JSON
        // array of plain strings. matchelements is an array of JSON object texts, each turned into
        // a CellData.
        if (isWillMatch()) {
            try {
                if (getIntent().hasExtra("transMatchElements")) {
                    String matchElements = getIntent().getExtras().getString("transMatchElements", "[]");
                    transMatchElements = new JSONArray(matchElements);
                }
                if (getIntent().hasExtra("matchelements")) {
                    String strMatchElements = getIntent().getExtras().getString("matchelements", "[]");
                    JSONArray jsonMatchElements = new JSONArray(strMatchElements);
                    matchElements = new ArrayList<CellData>();
                    for (int i = 0; i < jsonMatchElements.length(); i++) {
                        String matchElement = jsonMatchElements.optString(i);
                        // A parse failure on any entry jumps to the catch, so matchElements keeps
                        // only the entries parsed before it.
                        if (matchElement != null) {
                            CellData matchElem = PromptFactory.getInstance().createItem(new JSONObject(matchElement));
                            matchElements.add(matchElem);
                        }
                    }
                }
            } catch (JSONException e) {
                reportError(e);
            }
        }

        // Must run before any click handler or continuous-mode setup touches the dialogs.
        initDialogs();
        if (isContinuousScan()) {
            // Only continuous mode shows the done button, divider and container. The count update
            // then hides the badge and disables the list button for the empty list.
            resetScannedList();
            updateScannedCount();
        }

        PerformanceTracer.getInstance().finish();
    }

    @Override
    protected void onDestroy() {
        // Any dialog still showing is dismissed before the activity's window is torn down.
        dismissIfShowing(scannedListDialog);
        dismissIfShowing(keyboardDialog);
        dismissIfShowing(keypadDialog);
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
        // Only the IME done action is handled, and an empty field is ignored.
        if (keyCode == EditorInfo.IME_ACTION_DONE) {
            CharSequence txt = v.getText();
            if (txt.length() == 0)
                return false;
            String barcode = v.getText().toString();
            // A barcode that was rejected, or was collected in continuous mode, clears the field
            // so the next one can be typed while the dialog stays open. Returning false leaves
            // default IME handling in place.
            if (!handleBarcode(barcode, false)) {
                v.setText("");
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        // Set first so that toasts requested while paused are deferred rather than shown.
        paused = true;
        dismissMessage();
        unregisterSensor();
        super.onPause();
    }

    @Override
    public void onResume() {
        paused = false;
        super.onResume();
        // The beep icon is brought back in line with playBeep after the return to the screen.
        if (playBeep) {
            beepButton.setImageDrawable(getResources().getDrawable(R.drawable.beep_on_icon));
        } else {
            beepButton.setImageDrawable(getResources().getDrawable(R.drawable.beep_off_icon));
        }
        viewfinder.invalidate();
        // A toast that showMessage deferred while paused is shown now, once.
        if (resumePending && loadingDialog != null) {
            resumePending = false;
            loadingDialog.show();
        }
    }

    /**
     * Entries are compared with exact string equality. A null or empty list accepts any barcode
     * but still shows the no-answers message. Example: with ["A1","B2"], "B2" returns true and
     * "C3" shows will_not_match and returns false.
     */
    protected boolean matchesTransElements(String cell) {
        boolean retVal = false;
        if (transMatchElements == null || transMatchElements.length() == 0) {
            retVal = true;
            showMessage(getString(R.string.no_answers_specified));
        } else {
            for (int i = 0; i < transMatchElements.length(); i++) {
                try {
                    if(transMatchElements.getString(i).equals(cell)) {
                        retVal = true;
                        break;
                    }
                } catch (JSONException e) {
                    reportError(e);
                    // A JSONException on any entry rejects the barcode outright.
                    return false;
                }
            }

            if (!retVal) {
                showMessage(getString(R.string.will_not_match));
            }
        }

        return retVal;
    }

    /**
     * Same rules as matchesTransElements, but the comparison uses CellData.equals, and the check
     * is skipped entirely when matching is not required. A null element is always rejected.
     */
    protected boolean matchesMatchElements(CellData elem) {
        boolean retVal = false;
        if (elem == null)
            return false;

        if (!isWillMatch()) {
            retVal = true; //no restriction to apply
        } else if (matchElements == null) {
            retVal = true; // no match elements given
            showMessage(getString(R.string.no_answers_specified));
        } else {
            for (CellData cellData : matchElements) {
                if (cellData.equals(elem)) {
                    retVal = true;
                    break;
                }
            }
            if (!retVal) {
                showMessage(getString(R.string.will_not_match));
            }
        }
        return retVal;
    }

    @Override
    protected void setResult(String result) {
        super.setResult(result);
    }

    @Override
    public void surfaceCreated(SurfaceHolder paramSurfaceHolder) {
        super.surfaceCreated(paramSurfaceHolder);
        CameraManager.setCameraDisplayOrientation(this);
        registerSensor();
    }

    private void updateHeaderHeight() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.header_layout);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        // Landscape and portrait each use their own dimension. Any other orientation leaves the
        // current height.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            params.height = this.getResources().getDimensionPixelSize(R.dimen.barcode_header_height);
        else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            params.height = this.getResources().getDimensionPixelSize(R.dimen.barcode_header_height_port);
    }

    /**
     * Widens the dialog to full width with wrapped height. Cancelling it, by back or an outside
     * touch, clears busy and returns to scan mode, so decoding resumes.
     */
    private void configureDialog(Dialog dialog) {

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        Window window = dialog.getWindow();
        params.copyFrom(window.getAttributes());

        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                busy = false;
                setInputMode(CaptureMode.SCAN_MODE);
            }
        });

    }

    /**
     * Shows the selected icon only on the button for the active mode, and updates the scan
     * highlight.
     */
    private void setInputMode(CaptureMode mode) {
        inputMode = mode;
        keyboardButton.setImageDrawable(getResources().getDrawable(inputMode == CaptureMode.KEYBOARD_MODE?R.drawable.keypad_select_icon_keyboard:R.drawable.keypad_icon_keyboard));
        keypadButton.setImageDrawable(getResources().getDrawable(inputMode == CaptureMode.KEYPAD_MODE
                ?R.drawable.keypad_select_icon_keypad:R.drawable.keypad_icon_keypad));
        updateModeIndicator(mode);
    }

    private void bindClickListeners() {
        flashButton.setOnClickListener(this);
        beepButton.setOnClickListener(this);
        keyboardButton.setOnClickListener(this);
        keypadButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        listButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
    }

    /**
     * Highlights the scan button while in scan mode.
     */
    private void updateModeIndicator(CaptureMode mode) {
        if (mode == CaptureMode.SCAN_MODE) {
            scanButton.setColorFilter(getResources().getColor(R.color.scan_mode_highlight));
        } else {
            scanButton.clearColorFilter();
        }
    }

    /**
     * A fresh list replaces any earlier one, and scannedCount is reset to 0 with it.
     */
    private void resetScannedList() {
        doneButton.setVisibility(View.VISIBLE);
        findViewById(R.id.done_button_divider).setVisibility(View.VISIBLE);
        findViewById(R.id.done_button_container).setVisibility(View.VISIBLE);
        scannedItems = new ArrayList<String>();
        scannedCount = 0;
    }

    /**
     * Example: three items set the badge to "3" and enable the list button at full opacity. Zero
     * items hide the badge and disable the button at 30% opacity.
     */
    private void updateScannedCount() {
        scannedCount = scannedItems.size();
        if (scannedCount > 0) {
            countBadge.setText(String.valueOf(scannedCount));
            countBadge.setVisibility(View.VISIBLE);
            listButton.setEnabled(true);
            listButton.setAlpha(1f);
            if (scannedListDialog.isShowing()) {
                syncScannedListView();
            }
        } else {
            countBadge.setVisibility(View.GONE);
            listButton.setEnabled(false);
            listButton.setAlpha(0.3f);

        }
    }

    private void showMessage(String message) {
        // Nothing is shown while the activity is finishing.
        if (this.isFinishing()) {
            return;
        }

        // Cancelling the previous toast first keeps at most one message up at a time.
        dismissMessage();
        loadingDialog = ToastMaker.makeText(this, message, Toast.LENGTH_SHORT);
        synchronized (lock) {
            if (!paused) {
                resumePending = false;
                loadingDialog.show();
            } else {
                resumePending = true;
            }
        }
    }

    private void dismissMessage() {
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }

    private void dismissIfShowing(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The keyboard and keypad dialogs share one layout and differ only in input type: capitalized
     * text versus numbers. Both send the done action to onEditorAction and force the soft keyboard
     * visible when their field gains focus.
     */
    public void initDialogs() {
        keyboardDialog = new Dialog(this);
        keyboardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        keyboardDialog.setContentView(R.layout.barcode_edittext);
        configureDialog(keyboardDialog);

        EditText keyboardInput = (EditText) keyboardDialog.findViewById(R.id.barcode_input);
        keyboardInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        keyboardInput.setOnEditorActionListener(this);
        keyboardInput.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    keyboardDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        keypadDialog = new Dialog(this);
        keypadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        keypadDialog.setContentView(R.layout.barcode_edittext);
        configureDialog(keypadDialog);

        EditText keypadInput = (EditText) keypadDialog.findViewById(R.id.barcode_input);
        keypadInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        keypadInput.setOnEditorActionListener(this);
        keypadInput.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    keypadDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        // The list dialog's adapter wraps listedItems. Names are shown only when search criteria
        // are set, since items are then element JSON.
        scannedListDialog = new Dialog(this);
        scannedListDialog.setContentView(R.layout.scanned_list_dialog);
        scannedListDialog.setTitle("Scanned List");
        TextView confirmButton = (TextView) scannedListDialog.findViewById(R.id.done_button);
        ListView list = (ListView) scannedListDialog.findViewById(R.id.scanned_list);
        TextView cancelButton = (TextView) scannedListDialog.findViewById(R.id.cancel_button);

        BarcodeItemAdapter adapter = new BarcodeItemAdapter(this, listedItems);
        adapter.setShowNames(hasSearchCriteria());

        list.setAdapter(adapter);

        // Confirm commits the edited working copy to scannedItems and resumes decoding.
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scannedListDialog.dismiss();
                scannedItems.clear();
                scannedItems.addAll(listedItems);
                updateScannedCount();
                busy = false;
            }

        });

        // Cancel discards edits, which are overwritten from scannedItems on the next open.
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scannedListDialog.dismiss();
                busy = false;
            }
        });

        // Sized on each show, because the display size may have changed since it was built.
        scannedListDialog.setOnShowListener(new android.content.DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                resizeScannedDialog();
            }
        });

    }

    /**
     * The dialog is sized to the display minus twice the margin on each axis. Example: a 1080x1920
     * display with margins of 40 and 60 gives a 1000x1800 dialog.
     */
    private void resizeScannedDialog() {
        Window window = scannedListDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        Display display = getWindowManager().getDefaultDisplay();

        Point outSize = new Point();
        display.getSize(outSize);
        int width = outSize.x;
        int height = outSize.y;
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        layoutParams.width = width - 2 * getResources().getDimensionPixelSize(R.dimen.dialog_margin_x);
        layoutParams.height = height - 2 * getResources().getDimensionPixelSize(R.dimen.dialog_margin_y);
        scannedListDialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Runs only while the list dialog is open. Any committed item not yet in listedItems is
     * appended to both listedItems and the adapter, including one the user removed in the dialog.
     */
    private void syncScannedListView() {
        //check scannedItems is sync with list view array
        ListView listview = (ListView) scannedListDialog.findViewById(R.id.scanned_list);
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) listview.getAdapter();
        for (String item : scannedItems) {
            if (!listedItems.contains(item)) {
                listedItems.add(item);
                adapter.add(item);
            }
        }
    }


    private void finishScanning() {
        // With nothing scanned, the activity finishes without a success result.
        if (scannedCount == 0) {
            finish();
        } else {
            // Example: items "123" and "456" return ["123","456"]. With search criteria each entry
            // is an element's JSON text stored as a string.
            JSONArray jArray = new JSONArray();
            for (int i = 0; i < scannedItems.size(); i++) {
                jArray.put(scannedItems.get(i));
            }
            finishWithSuccess(jArray.toString());
        }
    }

    private void updateCameraOrientation() {
        CameraManager.setCameraDisplayOrientation(this);
    }

    private void searchBarcode(String barcode) {
        if (barcode == null || barcode.isEmpty()) {
            return;
        }
        // Decoding stays off until parseSearchResults or showErrorAndResume re-enables it.
        setScanEnabled(false);
        final CacheKey key = buildCriteria(barcode);
        String strResult = getCachedResult(key);
        // A cached response is parsed at once, with no request.
        if (strResult != null) {
            parseSearchResults(key, strResult);
            return;
        }

        runSearch(key, barcode);
    }

    private void runSearch(final CacheKey key, final String barcode) {
        try {
            Project project;
            // The project comes from the key's filter when one exists and config is loaded.
            // Otherwise the current server state is used.
            if (key != null && key.filter != null && app.getConfigObject() != null) {
                project = app.getConfigObject().findItem(key.filter);
            } else {
                project = app.getServerState();
            }
            ServerRequests.browseElements(this.app, project, key, blockBegin, blockCount, new ResponseCallback() {

                @Override
                public void onProgress(int percentage) {
                }

                @Override
                public void returnResponse(final String response, final boolean successfully) {
                    // The transport answers on its worker thread; the toasts and views are
                    // updated on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (successfully) {
                                    //show an error message when the result set is empty
                                    putCriteriaResult(key, response);
                                    JSONObject jObj = new JSONObject(response);
                                    // The short "sz" takes priority over totalSize; a missing size
                                    // counts as 0 and is treated as an empty result.
                                    if (jObj.optInt("sz", jObj.optInt("totalSize", 0)) <= 0) {
                                        showErrorAndResume(getString(R.string.no_data_entire_search_massage));
                                    } else {
                                        parseSearchResults(key, response);
                                    }
                                } else {
                                    // A failed response is expected to be JSON carrying a
                                    // "message" field.
                                    JSONObject jObj = new JSONObject(response);
                                    showErrorAndResume(jObj.optString("message"));
                                }
                            } catch (Exception ex) {
                                // Parse errors land here too, so scanning is re-enabled on every
                                // path.
                                showErrorAndResume(ex.getMessage());
                            }
                        }
                    });
                }
            });
        } catch (ServiceException e) {
            // Covers failures thrown before the request is sent.
            showErrorAndResume(e.getMessage());
        }
    }

    private void putCriteriaResult(CacheKey key, String strResult) {
        // Null or empty responses are never cached.
        if (key != null && strResult != null && !strResult.isEmpty()) {
            synchronized (criteriaResults) {
                criteriaResults.put(key, strResult);
            }
        }
    }

    /**
     * Lookups depend on CacheKey's equality, and containsKey and get run under the same lock.
     */
    private String getCachedResult(CacheKey key) {
        synchronized (criteriaResults) {
            if (criteriaResults.containsKey(key)) {
                return criteriaResults.get(key);
            }
        }
        return null;
    }

    private CacheKey buildCriteria(final String barcode) {
        // Works on searchCriteria itself, not a copy: the search pattern set here stays on the
        // shared key until the next barcode replaces it. The copy returned below is what gets
        // cached and sent, so each barcode gets its own cache entry.
        BlockCache.CacheKey key = searchCriteria;
        key.folderPath = barcode;
        return new BlockCache.CacheKey(key);
    }

    /**
     * Re-enables decoding after showing the message, ending the paused state set by searchBarcode.
     */
    private void showErrorAndResume(final String errorMessage) {
        showMessage(errorMessage);
        setScanEnabled(true);
    }

    /**
     * Each element is turned into a CellData for filtering. The name goes into the toast, and the
     * element's JSON text is what gets stored.
     */
    private void parseSearchResults(CacheKey key, String strResult) {
        try {
            JSONObject result = JsonUtils.parseJsonObject(strResult);
            // The short "es" takes priority over "items", as for the size.
            JSONArray array = result.has("es") ? result.optJSONArray("es") : result.optJSONArray("items");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // With a limit other than 1, adding stops once the list already holds
                    // maxAnswers items. With the default Integer.MAX_VALUE this never triggers. With a
                    // limit of 1, each new item replaces the previous one in addScannedItem.
                    if (maxAnswers != 1) {
                        if (scannedItems.size() >= maxAnswers) {
                            PromptSummaryHelper.showNumberMessage(BarcodeCaptureActivity.this, findViewById(R.id.capture_root), loadingDialog, maxAnswers);
                            break;
                        }
                    }
                    CellData data = PromptFactory.getInstance().createItem(array.optJSONObject(i));
                    if (matchesMatchElements(data)) {
                        addScannedItem(data.getName(), array.optJSONObject(i).toString());
                    }
                }
            }
        } catch (JSONException ex) {
            showErrorAndResume(ex.getMessage());
        }
        // Reached after a JSON error as well, so scanning is always re-enabled.
        setScanEnabled(true);
    }

    private void setScanEnabled(boolean enabled) {
        scanEnabled = enabled;
    }
}
