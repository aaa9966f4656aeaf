/*
 * Displays a list of scanned item strings as rows, each with a text label and a remove button.
 * When showNames is on, each string is parsed as JSON and turned into an item, and that item's
 * name is shown; a string that fails to parse is shown raw. The remove button hands the row's item
 * to the hosting BarcodeCaptureActivity and then asks the list to redraw.
 */
package com.ralrerix.android.ui.activity;

import app.data.JsonUtils;
import app.logging.AppLog;
import app.report.PromptFactory;
import com.ralrerix.android.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;

class BarcodeItemAdapter extends ArrayAdapter<String> {

    private BarcodeCaptureActivity activity;
    private boolean showNames = false;

    public boolean getShowNames() {
        return showNames;
    }

    public void setShowNames(boolean showNames) {
        this.showNames = showNames;
    }

    public BarcodeItemAdapter(Context context, ArrayList<String> items) {
        super(context, R.layout.barcodeListItem, items);
        // The cast throws ClassCastException unless the adapter is built with a
        // BarcodeCaptureActivity as its context.
        this.activity = (BarcodeCaptureActivity) context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled view is reused only when its class is exactly LinearLayout; any other view,
        // or none, gets a freshly inflated row.
        if (convertView == null || convertView.getClass() != LinearLayout.class) {
            convertView = inflater.inflate(R.layout.barcodeListItem, parent, false);
        }
        final TextView textView = (TextView) convertView.findViewById(R.id.itemText);

        final ImageButton removeButton = (ImageButton) convertView.findViewById(R.id.removeButton);
        // The position is kept as a view tag so the click listener reads the position of the row
        // the button belongs to now, since recycled rows get a new position on each call.
        removeButton.setTag(position);
        textView.setTag(position);
        String jsonString = getItem(position);
        if (getShowNames()) {
            try {
                jsonString = PromptFactory.getInstance().createItem(JsonUtils.parseJsonObject(jsonString)).getName();
            } catch (JSONException e) {
                // On a JSON parse failure, jsonString still holds the raw item text, so the row
                // shows that text.
                AppLog.ignore(e);
            }
        }
        textView.setText(jsonString);
        removeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int currentRowPos = (Integer) v.getTag();
                // The activity does the removal; notifyDataSetChanged then rebuilds the rows so
                // positions and tags match the current list.
                activity.removeScannedItem(getItem(currentRowPos));
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
