/*
 * Lists report buttons, given to onItemClicked as a list of ButtonConfig objects that replaces any
 * earlier list. Each row reuses the parent's folder row and sets the caption, a type icon and the
 * name of the project the button's action points to, found by scanning the projects of every
 * configured server. For action type 2 outside compact mode, the caption also turns gray when the
 * report is not subscribed; for type 1, only the name is resolved. The subtitle shrinks to zero
 * text size when there is no project name and goes back to its first-seen size otherwise.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import app.config2.ButtonConfig;
import app.config2.JsonWrapper;
import app.config2.Project;
import app.data.SubscriptionUtils;
import app.logging.AppLog;

/**
 * Adapter for report buttons, showing each one's caption, type icon and
 * project name.
 */
public class ReportItemAdapter extends FolderListAdapter {
    /**
     * Null until the first onItemClicked; getCount treats null as empty.
     */
    private ArrayList<ButtonConfig> items;

    /**
     * Subtitle text size in pixels as first seen on a view, used to show the subtitle again.
     */
    private float subtitleTextSize = 0;

    public ReportItemAdapter(Activity ctx) {
        super(ctx);
    }

    /**
     * Returns the name of the first project, taking servers in order, whose id equals pid, or null
     * if none matches; loadProjects may throw JSONException, which getView catches.
     */
    private String resolvePidName(String pid) throws JSONException {
        app.config2.ServerConfig[] configs = MstrApplication.getInstance().getConfigObject().getServers();
        Project project = null;
        for (int j = 0; j < configs.length; j++) {
            Project[] projs = configs[j].loadProjects();
            for (int i = 0; i < projs.length; i++) {
                if (projs[i].getProjectId().equals(pid)) {
                    project = projs[i];
                    break;
                }
            }
            if (project != null) {
                break;
            }
        }
        return (project != null ? project.getProjectName() : null);
    }

    /**
     * Black means enabled and gray disabled; only the color changes.
     */
    private void setTextColorState(TextView text, boolean state) {
        int textcolor = state ? Color.BLACK : Color.GRAY;
        text.setTextColor(textcolor);
    }

    /**
     * In compact mode the title is always black; otherwise the subscription check uses the
     * action's info JSON and its pid setting.
     */
    private void applyEnabledState(TextView text, ButtonConfig item) {

        MstrApplication.getInstance();
        boolean state = true;

        if (!compactMode) {
            JsonWrapper parameters = item.getAction().getResources().getInfo();
            String pid = parameters.getStringSetting("pid").getValue();
            boolean isReport = true;
            state = SubscriptionUtils.isSubscribed(parameters.getJson(), pid, isReport);
        }

        setTextColorState(text, state);
    }

    @Override
    public void onItemClicked(Object json) {
        if (items == null) {
            items = new ArrayList<ButtonConfig>();
        }
        items.clear();

        // Only a List argument fills the adapter; null or any other object leaves it empty.
        if (json != null && json instanceof List) {
            @SuppressWarnings("rawtypes")
            ArrayList list = (ArrayList) json;
            items.addAll(list);
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getCount() == 0 ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The parent builds or recycles the row and stores a FolderViewHolder as its tag.
        convertView = super.getView(position, convertView, parent);

        FolderViewHolder holder = (FolderViewHolder) (convertView.getTag());
        
        ButtonConfig item = (ButtonConfig) getItem(position);

        String title = item.getStringSetting("cap").getValue();
        holder.title.setText(title);

        int styleId = ButtonStyleAdapter.getTypeIconRes(item);
        holder.thumbnail.setImageResource(styleId);

        String projectName = "";
        int eventType = item.getAction().getType().getValue();
        // Any failure while reading settings or resolving the project is logged and ignored, and
        // the row is still shown with whatever name was found before the failure.
        try {
            if (eventType == 2)
            {
                String pid = item.getAction().getResources().getInfo().getStringSetting("pid").getValue();
                projectName = resolvePidName(pid);
                applyEnabledState(holder.title, item);
            } else if (eventType == 1) {
                String pid = item.getAction().getFieldInfo().getInfo().getStringSetting("pid").getValue();
                projectName = resolvePidName(pid);
            }
        } catch (Exception e) {
            AppLog.ignore(e);
        }

        holder.subtitle.setText(projectName);
        // Records the layout's subtitle size the first time a row reports a positive size, before
        // any row has been shrunk to zero.
        if (subtitleTextSize == 0 && holder.subtitle.getTextSize() > 0) {
            subtitleTextSize = holder.subtitle.getTextSize();
        }
        // A size of 0 hides an empty subtitle without changing its visibility; a null name from
        // resolvePidName also ends up here.
        if (projectName == null || projectName.length() == 0) {
            holder.subtitle.setTextSize(0);
        } else if (subtitleTextSize > 0) {
            holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize);
        }

        // Lets the parent update this row's loading state.
        updateLoadingState(holder, position);

        return convertView;
    }

}
