/*
 * Drives a photo upload widget: it reads drawing and image settings from the layout widget, builds
 * edit payloads from the report's first row grid, and turns each cell edit into a data change
 * transaction queued on the commander. onViewsCreated must fill rowPayloads before updateCell
 * runs, because updateCell reads entries 0 and 1 and rewrites them in place. A submit transaction
 * of type 16 seen in handleWidgetEvent sets manipulationPending, which makes the next hideLoading
 * call skip the superclass. Bitmaps delivered by the resource loader are decoded and handed to the
 * ImageUploadWidget on the UI thread.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import app.data.StyleUtils;
import app.logging.AppLog;
import app.task2.DataChangeTransactionAction;
import app.task2.Manipulation;
import app.task2.SubmitTransactionAction;
import app.report.Grid;
import app.report.XtabVisualization;

import com.ralrerix.android.infrastructure.CachedResourceLoader;
import com.ralrerix.android.infrastructure.ResourceInfo;
import com.ralrerix.android.infrastructure.ScaledBitmapCache;
import com.ralrerix.android.ui.view.Highlightable;
import com.ralrerix.android.ui.view.widget.ImageUploadWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploaderController extends WidgetViewController
        implements CachedResourceLoader.ResourceListener {
    /**
     * Defaults match the fallbacks loadSettings uses for "iq" and "is", so having no layout widget
     * and having the keys missing give the same values.
     */
    private int imageQuality = 1;
    private int imageScale = 3;
    /**
     * Recomputed by onViewsCreated from the report's validity; when false, getUploadStatus reports
     * 4.
     */
    private boolean uploadSupported = true;
    /**
     * Both stay true unless loadSettings reads a nonzero "aep" or "amp" value.
     */
    private boolean aepEnabled = true;
    private boolean ampEnabled = true;
    private int drawCount = 0;
    private String lastError;
    /**
     * Holds the two attribute payloads and the metric payload built by onViewsCreated; updateCell
     * changes these same objects and submits the list.
     */
    private ArrayList<JSONObject> rowPayloads = new ArrayList<>();

    /**
     * Set only while a submit transaction of type 16 is in flight; consumed by hideLoading.
     */
    private boolean manipulationPending = false;

    public PhotoUploaderController(VisualizationController root) {
        super(root);
    }

    /**
     * The widget's report data: its model, an XtabVisualization (ReportDocument's implementation).
     */
    private XtabVisualization getReportData() {
        return (XtabVisualization) getModel();
    }

    /**
     * Axis 0 is the row grids (the attributes), any other axis the column grids.
     */
    private Grid getGrid(int axis, int index) {
        return axis == 0 ? getReportData().getRowGrid(index) : getReportData().getColumnGrid(index);
    }

    /**
     * No JSON key for a report that still waits for prompt answers is known: the data the widget
     * holds is taken as answered, so the upload works on it.
     */
    private boolean needsPrompt() {
        return false;
    }

    private boolean checkUploadSupported() {
        // Records the report's error message (its "eg" entry) for getLastError.
        if (!getReportData().isValid()) {
            lastError = getReportData().getEg();
            return false;
        }
        return true;
    }

    @Override
    public void handleWidgetEvent(HashMap<String, Object> args) {
        // Cleared first, so any event that is not a type 16 submit ends the pending state before
        // the superclass handles it.
        manipulationPending = false;
        Manipulation m = args == null ? null : (Manipulation) args.get("MANIPULATION");
        if (m != null && m instanceof SubmitTransactionAction) {
            SubmitTransactionAction act = (SubmitTransactionAction) m;
            manipulationPending = (act.getTransactionType() == 16);
        }
        super.handleWidgetEvent(args);
    }

    @Override
    public void refreshLayout() {
    }

    @Override
    public void hideLoading() {
        // Skips one superclass hideLoading per pending submit, then clears the flag so later calls
        // go through.
        if (manipulationPending) {
            manipulationPending = false;
        } else super.hideLoading();
    }

    @Override
    public void onSuccess(ResourceInfo info, byte[] data) {
        // A failed decode goes to onFailed with null data, which logs the text "null".
        final Bitmap bitmap = ScaledBitmapCache.decode(info, data);
        if (bitmap == null) {
            onFailed(info, null);
        } else {
            showImage(bitmap);
        }
    }

    @Override
    public void loadAllPages() {
        createWidgets();
        loadSettings();
    }

    @Override
    public void onFailed(ResourceInfo info, String data) {
        android.util.Log.e("PhotoUploaderWidget", String.valueOf(data));
    }

    @Override
    public void onBoundsUpdated() {
    }

    /**
     * Updates the cell values of the given row and submits them.
     */
    public void updateCell(int row, String info, String extra) {
        //submit manipulations to server.
        String key = getModel().getKey();
        int index = getModel().getIndex();
        try {
            // Example: updateCell(5, "a", "b") sets rowOrdinal 5 on all three payloads, newValue
            // "a" on the first and "b" on the second; the third keeps newValue "1" from
            // onViewsCreated.
            JSONObject first = rowPayloads.get(0);
            first.put("rowOrdinal", row);
            first.put("newValue", info);
            JSONObject second = rowPayloads.get(1);
            second.put("rowOrdinal", row);
            second.put("newValue", extra);
            JSONObject third = rowPayloads.size() > 2 ? rowPayloads.get(2) : null;
            if (third != null) {
                third.put("rowOrdinal", row);
            }

            DataChangeTransactionAction manipulation = new DataChangeTransactionAction(key, rowPayloads,
                    false, "", index, null, host, null);
            commander.enqueueManipulation(manipulation);
        } catch (JSONException ex) {
            // A JSONException skips the enqueue, so that edit is not submitted.
            AppLog.ignore(ex);
        }
    }

    public int getAepMode() {
        // A zero "aep" setting gives mode 0, and any other value gives mode 1.
        return (aepEnabled ? 0 : 1);
    }

    public boolean isAmpEnabled() {
        return ampEnabled;
    }

    public int getDrawCount() {
        return drawCount;
    }

    @Override
    public Highlightable createWebView() {
        // Bounds come from the host's margins scaled to pixels; each call builds a fresh
        // ImageUploadWidget as the loading view.
        RectF margins = new RectF(host.getMargins());
        bounds = StyleUtils.toScaledPxRect(margins, getHost());
        loadingView = null;
        loadingView = new ImageUploadWidget(context, this);
        return loadingView;
    }

    public int getUploadStatus() {
        // Checks run in a fixed order and the first failing one wins: 4 not supported, 3 prompt
        // pending (not reached while needsPrompt returns false), 1 fewer than two row grids or no
        // data column, 2 no rows, 0 ready. Example: two row grids, one data column and zero rows
        // give 2.
        if (!uploadSupported) {
            return 4;
        }
        if (needsPrompt()) {
            //report needs prompt
            return 3;
        }
        int attrCount = getReportData().getRowGridCount();
        int metricCount = getReportData().getDataColumnCount();
        int rowCount = getReportData().getRowCount();

        //check data shape
        if (attrCount < 2 || metricCount < 1) {
            return 1;//needs data
        }
        if (rowCount < 1) {
            //needs fake data
            return 2;
        }
        return 0;
    }

    @Override
    public void onViewsCreated() {
        //init either with editing or fake data.
        uploadSupported = checkUploadSupported();
        //no editing while busy.
        if (!uploadSupported || manipulationPending) {
            return;
        }
        JSONObject first, second, third;
        Map<String, Object> data = new HashMap<>();
        Grid g = getGrid(0, 0);
        // A missing first row grid returns early and leaves rowPayloads as it was.
        if (g == null) {
            return;
        }
        String[] ids = g.getFieldIds();
        // With at least two field ids, both attribute payloads address the first row grid, one per
        // field id; otherwise they address the first and second row grids by folder id, with
        // unitIndex 0 and 1.
        if (ids != null && ids.length >= 2) {
            data.put("attId", g.getId());
            data.put("formId", ids[0]);
            data.put("unitIndex", 0);
            data.put("rowOrdinal", 0);
            data.put("newValue", "new value");
            first = new JSONObject(data);

            data = new HashMap<>();
            data.put("attId", g.getId());
            data.put("formId", ids[1]);
            data.put("unitIndex", 1);
            data.put("rowOrdinal", 0);
            data.put("newValue", "new value");
            second = new JSONObject(data);
        } else {
            data.put("attId", g.getId());
            data.put("formId", g.getFolderId());
            data.put("unitIndex", 0);
            data.put("rowOrdinal", 0);
            data.put("newValue", "new value");
            first = new JSONObject(data);

            data = new HashMap<>();
            g = getGrid(0, 1);
            // A missing second row grid leaves rowPayloads unchanged, because the list is only
            // replaced at the end.
            if (g == null) {
                return;
            }
            data.put("attId", g.getId());
            data.put("formId", g.getFolderId());
            data.put("unitIndex", 1);
            data.put("rowOrdinal", 0);
            data.put("newValue", "new value");
            second = new JSONObject(data);
        }

        data = new HashMap<>();
        // The third payload addresses data column 0 rather than an attribute; updateCell changes
        // only its row.
        data.put("colOrdinal", 0);
        data.put("rowOrdinal", 0);
        data.put("newValue", "1");
        third = new JSONObject(data);

        //ok both were ready, commit them.
        rowPayloads.clear();
        rowPayloads.add(first);
        rowPayloads.add(second);
        rowPayloads.add(third);
    }

    public int getImageQuality() {
        return imageQuality;
    }

    public int getImageScale() {
        return imageScale;
    }

    public String getLastError() {
        return lastError;
    }

    public int getRowCount() {
        int n = getReportData().getRowCount();
        // Counts below one are reported as zero.
        if (n < 1) {
            return 0;
        }
        return n;
    }

    public void loadSettings() {
        // Without a layout widget every setting keeps its current value; with one, missing keys
        // fall back to 0 for "dc", "amp" and "aep", to 1 for "iq" and to 3 for "is".
        if (layoutWidget != null && !layoutWidget.isNull()) {
            drawCount = layoutWidget.getInt("dc", 0);
            ampEnabled = layoutWidget.getInt("amp", 0) == 0;
            aepEnabled = layoutWidget.getInt("aep", 0) == 0;
            imageQuality = layoutWidget.getInt("iq", 1);
            imageScale = layoutWidget.getInt("is", 3);
        }
    }

    public void showImage(final Bitmap bitmap) {
        if (loadingView != null) {
            // The widget is updated on the UI thread; the null check runs on the caller's thread,
            // and loadingView is read again when the runnable executes.
            commander.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageUploadWidget image = (ImageUploadWidget) loadingView;
                    image.setImage(bitmap);
                }
            });
        }
    }
}
