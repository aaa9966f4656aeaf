/*
 * Feeds a document viewer's spinner. The closed view shows the document title above the selected
 * entry, and the drop-down lists the entries, greyed out when disabled. Whether an entry is
 * enabled depends on the activity's touch state and, when the application is offline, on whether
 * that entry's layout is cached. That check uses a separate descriptions list set through
 * setDescriptions. Text sizes in the closed view switch between landscape and default dimensions
 * on each bind.
 */
package app.adapter;

import app.config2.ProjectConfig;
import app.core.NodeProperties;
import com.ralrerix.android.R;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ViewerListAdapter extends ArrayAdapter<String>
{
    protected DocumentViewerActivity activity;

    /**
     * Matches the adapter's entries by position and is read only by isEnabled. It stays empty
     * until setDescriptions is called.
     */
    private ArrayList<String> items = new ArrayList<String>(0);

    public ViewerListAdapter(DocumentViewerActivity activity, int textViewResourceId, List<String> objects)
    {
        super(activity, textViewResourceId, objects);
        this.activity = activity;
    }

    /**
     * Copies the entries, so later changes to the caller's list do not affect lookups. The list is
     * not refreshed here.
     */
    public void setDescriptions(ArrayList<String> items)
    {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // check for interactivity
        return activity.isTouchEnabled();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();

            convertView = inflater.inflate(R.layout.viewerDropDownItem, parent, false);
        }

        TextView text = (TextView) convertView.findViewById(R.id.viewerDropDownText);

        // set text
        String label = getItem(position);

        text.setText(label);

        // be defensive and set the colors always.
        if (isEnabled(position))
            text.setTextColor(activity.getResources().getColor(R.color.dropDownTextColor));
        else
            text.setTextColor(0xFF888888);

        // Removing before adding keeps the activity's listener registered only once on the list,
        // however many rows are bound.
        View.OnAttachStateChangeListener attachStateListener = activity.getAttachStateListener();

        if (attachStateListener != null && parent != null && parent instanceof ListView)
        {
            parent.removeOnAttachStateChangeListener(attachStateListener);
            parent.addOnAttachStateChangeListener(attachStateListener);
        }
        return text;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();

            int resource = R.layout.viewerSpinnerItem;

            convertView = inflater.inflate(resource, parent, false);
        }

        TextView text = (TextView) convertView.findViewById(R.id.viewerTitle);
        TextView subtext = (TextView) convertView.findViewById(R.id.viewerSubtitle);

        // set text
        String docName = activity.getDocumentTitle();
        text.setText(docName);

        String label = getItem(position);
        subtext.setText(label);

        ProjectConfig projectConfig = ((MstrApplication) activity.getApplication()).getConfigObject();

        // A missing project config counts as not type four.
        boolean isTouch = (projectConfig != null) ? projectConfig.isTypeFour() : false;

        // modify font size only if the orientation is landscape and not typefour device
        if (activity.getDocumentOrientation() == NodeProperties.PageOrientation.EnumRWDocOrientationTypeLandscape && !isTouch)
        {

            text.setIncludeFontPadding(false);
            subtext.setIncludeFontPadding(false);

            // getDimension already returns pixels, so the size is applied with the pixel unit to
            // avoid scaling it twice.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.viewerTitleSizeLandscape));
            subtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.viewerSubtitleSizeLandscape));
        }
        else
        {
            // reset the font padding settings
            text.setIncludeFontPadding(true);
            subtext.setIncludeFontPadding(true);

            /**
             * portrait or typefour device, so resetting it back to default sizes
             */
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.viewerTitleSize));
            subtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.viewerSubtitleSize));
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // When online, enabling depends only on the touch state.
        boolean isOnline = MstrApplication.getInstance().isOnlineAccessible();

        if (isOnline)
            return activity.isTouchEnabled();

        // if offline, disable unloaded views
        DocumentViewerActivity activity = this.activity;

        // When offline, the descriptions list must hold an entry for this position. That entry and
        // the document id are used to ask whether the layout is cached, and the row is enabled
        // only if it is cached and touch is enabled.
        boolean isLoaded = ServerRequests.isLayoutCached(activity instanceof DocumentViewerActivity ? activity.getDocumentId() : null,
                items.get(position));
        return (activity.isTouchEnabled() && isLoaded);
    }
}
