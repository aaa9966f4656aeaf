/*
 * A transaction cell that shows a tappable label and fills it from a barcode scan. initViews must
 * run first, because it creates labelView and sets listTextDelegate, and the measure, layout and
 * click methods use both. When the delegate has value text, initViews parses it into three
 * index-aligned arrays: match text, display text and key. A tap checks the camera restriction,
 * then asks for the camera permission, and on grant starts BarcodeCaptureActivity for a result.
 * handleIntent either takes the scanned string as it is, or looks it up in the match texts and
 * shows the paired display text while storing the paired key.
 */
package com.ralrerix.android.ui.view.transaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.BarcodeCaptureActivity;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.MstrBaseActivity;
import app.data.PermissionHelper;
import app.data.RestrictedAction;
import app.logging.AppLog;
import app.routing.PerformanceTracer;
import toast.ToastMaker;
import dialog.ConfirmDialogHelper;
import com.ralrerix.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeChoiceView extends BaseTransactionView implements View.OnClickListener, IntentHandler{

    private TextView labelView;
    /**
     * Strings compared with the scanned result; index i lines up with matchDisplayValues and
     * matchKeys.
     */
    private JSONArray matchTexts;
    // display text
    private JSONArray matchDisplayValues;
    /**
     * Key stored as the delegate's selected value when the scan matches the entry at the same
     * index.
     */
    private JSONArray matchKeys;
    /**
     * Comes from the delegate's hasValueText. It decides whether a scan is matched against
     * matchTexts or used verbatim.
     */
    private boolean hasMatchElements;
    private ListTextDelegate listTextDelegate;
    /**
     * Value text handed to parseJsonArray to get the match entries.
     */
    private String matchKeyName;
    /**
     * When true, startBarcodeScan adds the continuousscan extra to the capture intent.
     */
    private boolean continuousScan = false;

    public BarcodeChoiceView(Context context, CellDelegate delegate) {
        super(context, delegate);
    }

    @Override
    public void initViews() {
        // labelView is created and wired only once, so calling initViews again does not add a
        // second child or listener. The match data is still reloaded on every call.
        if (this.labelView == null) {
            this.labelView = new TextView(getContext());
            this.addView(labelView);
            this.labelView.setOnClickListener(this);
        }

        loadMatchElements();
    }

    @Override
    public void onLayoutChanged(Rect bounds, float scale) {
        // The label, the indicator and this view itself are all sized to bounds. The 1x1 params
        // are only a fallback for a child that has none yet, and their size is overwritten
        // straight away.
        ViewGroup.LayoutParams marginlayoutParams = this.labelView.getLayoutParams();
        if (marginlayoutParams == null) {
            marginlayoutParams = new RelativeLayout.LayoutParams(1, 1);
        }
        marginlayoutParams.width = bounds.width();
        marginlayoutParams.height = bounds.height();
        this.updateViewLayout(this.labelView, marginlayoutParams);

        // The delegate's font size is applied again here, which replaces any size scaled by
        // onScaleChanged.
        float fontSize = this.listTextDelegate.getFontSize();
        this.labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        if (this.indicator != null) {
            marginlayoutParams = this.indicator.getLayoutParams();
            if (marginlayoutParams == null) {
                marginlayoutParams = new RelativeLayout.LayoutParams(1, 1);
            }

            marginlayoutParams.width = bounds.width();
            marginlayoutParams.height = bounds.height();

            this.updateViewLayout(this.indicator, marginlayoutParams);
            this.indicator.setScaleRatio(scale);
        }

        // Unlike the children, this step has no fallback: the view needs layout params and a
        // ViewGroup parent at this point.
        marginlayoutParams = this.getLayoutParams();
        marginlayoutParams.width = bounds.width();
        marginlayoutParams.height = bounds.height();
        ((ViewGroup)this.getParent()).updateViewLayout(this, marginlayoutParams);
    }

    @Override
    public void onScaleChanged(float previousScale, float scale) {
        // Returning on zero avoids a division by zero. For example, previous 1.0 and new 1.5 turn
        // 20px text into 30px.
        if (previousScale == 0) {
            return;
        }

        float ratio = scale / previousScale;
        float size = this.labelView.getTextSize() * ratio;
        this.labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * The delegate is cast to ListTextDelegate, so this view needs that delegate type. The label
     * text and font size are set whether or not there is match data.
     */
    private void loadMatchElements(){
        this.listTextDelegate = (ListTextDelegate)getDelegate();
        hasMatchElements = this.listTextDelegate.hasValueText();

        if(hasMatchElements){
            this.matchKeyName = this.listTextDelegate.getValueText();
            this.matchTexts = new JSONArray();
            this.matchDisplayValues = new JSONArray();
            this.matchKeys = new JSONArray();

            // Each element is expected to be an object with "m" (match text), "v" (display text)
            // and "k" (key).
            JSONArray array = this.listTextDelegate.parseJsonArray(this.matchKeyName);

            JSONObject obj;
            for (int i = 0; i < array.length(); i++) {
                // All three getString calls run before any put. An element that is not an object,
                // or lacks any of the keys, throws and is skipped whole, so the three arrays keep
                // the same length.
                try {
                    obj = array.getJSONObject(i);

                    String matchText = obj.getString("m");
                    String matchDisplay = obj.getString("v");
                    String matchKeyValue = obj.getString("k");

                    this.matchTexts.put(matchText);
                    this.matchDisplayValues.put(matchDisplay);
                    this.matchKeys.put(matchKeyValue);
                } catch (JSONException e) {
                    AppLog.ignore(e);
                }
            }
        }

        String label = this.listTextDelegate.getLabel();
        float fontSize = this.listTextDelegate.getFontSize();

        this.labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        this.labelView.setText(label);
    }

    /**
     * Acts only on clicks whose view id equals the label's id.
     */
    public void onClick(View v) {
        int labelViewId = this.labelView.getId();
        if (v.getId() == labelViewId) {
            MstrApplication app = MstrApplication.getInstance();
            // The restriction check runs before the permission request, so a restricted app shows
            // a toast and never asks for the camera.
            if (!app.getRestrictions().isAllowed(RestrictedAction.CameraAccess)) {
                ToastMaker.makeText(getContext(), R.string.camera_access_restricted, Toast.LENGTH_SHORT).show();
                return;
            }

            final Activity activity = (Activity) getContext();
            if (activity == null) {
                return;
            }

            // On grant the scan starts. On denial a confirm dialog is shown, and confirming it
            // opens the app settings.
            PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    startBarcodeScan();
                }

                @Override
                public void onPermissionDenied() {
                    ConfirmDialogHelper.DialogCallback listener = new ConfirmDialogHelper.DialogCallback() {
                        @Override
                        public void onConfirm(AlertDialog dialog) {
                            PermissionHelper.openAppSettings(activity);
                        }
                    };
                    ConfirmDialogHelper.showDialog(activity, null, listener, BarcodeChoiceView.this.getResources().getString(R.string.camera_permission_required));
                }
            };

            // The same callback is registered as the activity's permission grant listener and is
            // also passed to requestPermission with request code 100.
            if (activity instanceof MstrBaseActivity) {
                ((MstrBaseActivity) activity).setPermissionGrantListener(callback);
            }

            PermissionHelper.requestPermission(activity, "android.permission.CAMERA", 100, callback);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view always measures to the delegate bounds and ignores the incoming specs. The
        // label may be smaller (AT_MOST), while the indicator is forced to the full size
        // (EXACTLY).
        Rect rect = this.listTextDelegate.getBounds();

        setMeasuredDimension(rect.width(), rect.height());

        int widthSpec = MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.AT_MOST);
        labelView.measure(widthSpec, heightSpec);

        if (this.indicator != null) {
            widthSpec = MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY);
            this.indicator.measure(widthSpec, heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Rect rect = this.listTextDelegate.getBounds();
        // The label fills the bounds from the origin, and the indicator takes the size measured in
        // onMeasure.
        labelView.layout(0, 0, rect.width(), rect.height());

        if (this.indicator != null) {
            this.indicator.layout(0, 0, this.indicator.getMeasuredWidth(), this.indicator.getMeasuredHeight());
        }
    }

    /**
     * The context must be both a DocumentViewerActivity and an Activity. This view registers
     * itself through setResultHandler, then starts the capture with request code 16.
     */
    private void startBarcodeScan() {
        PerformanceTracer.getInstance().start();

        Intent intent = new Intent(getContext(), BarcodeCaptureActivity.class);

        // The match texts travel as a JSON string, for example ["123","456"], together with the
        // willmatch flag.
        if (this.hasMatchElements) {
            intent.putExtra("willmatch", true);
            intent.putExtra("transMatchElements", this.matchTexts.toString());
        }

        if (this.continuousScan) {
            intent.putExtra("continuousscan", true);
        }

        ((DocumentViewerActivity)getContext()).setResultHandler(this);
        ((Activity) getContext()).startActivityForResult(intent, 16);
    }

    @Override
    public void handleIntent(Intent intent) {
        // The scanned text is read from the "res" extra.
        String scanningResultValue = intent.getStringExtra("res");

        // With no match list, the raw scan is both the shown text and the selected value, passed
        // as both arguments.
        if (!this.hasMatchElements) {
            this.labelView.setText(scanningResultValue);
            this.listTextDelegate.setSelectedValue(scanningResultValue, scanningResultValue);
            return;
        }

        JSONArray match = this.matchTexts;

        JSONArray matchDisplay = this.matchDisplayValues;
        JSONArray matchKeys = this.matchKeys;
        // Linear search in which the first equal match text wins. If nothing matches, or the
        // result is null, the label and the selection stay unchanged. For example, match
        // ["123","456"], display ["Apple","Pear"] and keys ["a","p"]: a scan of "456" shows Pear
        // and selects "p".
        for (int i = 0; i < match.length(); i++) {
            try {
                if (match.getString(i).equals(scanningResultValue)) {
                    String label = matchDisplay.getString(i);
                    this.labelView.setText(label);

                    // set the current select value to be the key
                    String selectKey = matchKeys.getString(i);
                    this.listTextDelegate.setSelectedValue(selectKey, selectKey);
                    break;
                }
            } catch (JSONException e) {
                // A bad index entry is logged and the search goes on with the next one.
                AppLog.ignore(e);
            }
        }
    }
}
