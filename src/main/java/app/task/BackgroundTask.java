/*
 * Models one background task and builds it from a JSON message. `create` reads params.taskId and
 * picks `PreloadTask` for preload ids or `ServerTask` for login ids, and each subclass fills the
 * project fields from the app configuration. Status is an int code that starts at 3 (running).
 * `setSuccess` moves it to 1 or 2 and stamps `updatedTime`, and `getTitle` and `getErrorMessage`
 * then read it. The object is `Parcelable`: the private `Parcel` constructor and `writeToParcel`
 * must keep the same field order.
 */
package app.task;

import com.ralrerix.android.R;

import app.data.JsonUtils;


import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralrerix.android.MstrApplication;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundTask implements Parcelable {
    private final String id;
    private final String taskId;
    private final String description;
    /**
     * Raw JSON text stored only by `setMessage`, not by `create`. `getErrorMessage` reads its
     * "message" key once the task has failed.
     */
    private String message;
    private final long createdTime;
    /**
     * Stays 0 until `setSuccess` runs, so `getFormattedUpdatedTime` called earlier formats the
     * epoch start.
     */
    private long updatedTime;
    private int status; // 3: running 1: success 2: failed
    /**
     * Filled only by the subclasses' `loadFromJson`. These stay null when no project matches, and
     * for a plain `BackgroundTask`.
     */
    protected String projectName;
    protected String shortName;
    protected String displayName;
    protected String owner;
    protected String projectType;

    /**
     * Returns null for an unknown taskId. If the message does not parse, taskId stays "" and null
     * is returned too. A message without "params" also leaves taskId "" and returns null.
     */
    public static BackgroundTask create(String id, String message) {
        String taskId = "";
        JSONObject jsonObject = null;
        BackgroundTask task = null;
        try {
            JSONObject jsonObj = JsonUtils.parseJsonObject(message);
            jsonObject = jsonObj.optJSONObject("params");
            if (jsonObject != null) {
                taskId = jsonObject.optString("taskId");
            }
        } catch (JSONException e) {
            // ignore
        }
        // The application singleton is used only to resolve the localized description strings.
        Context context = MstrApplication.getInstance();
        // The comparison ignores case, so "PreloadReport" also selects `PreloadTask`. Both login
        // ids build a `ServerTask` with the same description, and every task built here starts
        // with status 3.
        if (taskId.equalsIgnoreCase("preloadSubscription") || taskId.equalsIgnoreCase("preloadReport")) {
            task = new PreloadTask(id, taskId, context.getString(R.string.preloadTaskDescription), 3, jsonObject);
        } else if (taskId.equalsIgnoreCase("mobileLogin")) {
            task = new ServerTask(id, taskId, context.getString(R.string.loginTaskDescription), 3, jsonObject);
        } else if (taskId.equalsIgnoreCase("usherLogin")) {
            task = new ServerTask(id, taskId, context.getString(R.string.loginTaskDescription), 3, jsonObject);
        }
        return task;
    }

    public BackgroundTask(String id, String taskId, String description, int status) {
        this.id = id;
        this.taskId = taskId;
        this.description = description;
        this.status = status;
        // Only the creation time is stamped here; `updatedTime` waits for `setSuccess`.
        this.createdTime = System.currentTimeMillis();
    }

    public String getFormattedUpdatedTime() {
        return DateFormat.getDateTimeInstance().format(new Date(updatedTime));
    }

    /**
     * Returns "" unless status is 2. Otherwise it parses `message` and returns its "message" key,
     * which `optString` turns into "" when the key is absent, and a parse error also yields "".
     */
    public String getErrorMessage() {
        if (isFailed()) {
            try {
                JSONObject jsonObject = JsonUtils.parseJsonObject(message);
                return jsonObject.optString("message");
            } catch (JSONException e) {
                return "";
            }
        }
        return "";
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getProjectType() {
        return projectType;
    }

    public String getOwner() {
        return owner;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getId() {
        return id;
    }

    public String getFormattedCreatedTime() {
        return DateFormat.getDateTimeInstance().format(new Date(createdTime));
    }

    public int getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Status 1 maps to the succeeded label and 2 to failed; any other code, including 3, gets the
     * in-progress label. For example, status 2 with description "D" gives the failed string + " -
     * D".
     */
    public String getTitle() {
        Context context = MstrApplication.getInstance();
        String status = this.status == 1 ? context.getString(R.string.taskSucceeded) : context.getString(this.status == 2 ? R.string.taskFailed : R.string.taskInProgress);
        return status + " - " + description;
    }

    public boolean isFailed() {
        return this.status == 2;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Marks completion: true gives status 1, false gives 2, and either way `updatedTime` is
     * stamped with the current time.
     */
    public void setSuccess(boolean isSuccess) {
        this.status = isSuccess ? 1 : 2;
        this.updatedTime = System.currentTimeMillis();
    }

    /**
     * Reads fields in exactly the order `writeToParcel` writes them. Reordering one side only
     * would shift every later field, for example putting `message` into `description`.
     */
    private BackgroundTask(Parcel src) {
        id = src.readString();
        taskId = src.readString();
        description = src.readString();
        message = src.readString();
        createdTime = src.readLong();
        updatedTime = src.readLong();
        status = src.readInt();
        projectName = src.readString();
        shortName = src.readString();
        displayName = src.readString();
        owner = src.readString();
        projectType = src.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(taskId);
        dest.writeString(description);
        dest.writeString(message);
        dest.writeLong(createdTime);
        dest.writeLong(updatedTime);
        dest.writeInt(status);
        dest.writeString(projectName);
        dest.writeString(shortName);
        dest.writeString(displayName);
        dest.writeString(owner);
        dest.writeString(projectType);
    }

    /**
     * Always rebuilds a base `BackgroundTask`, so a `PreloadTask` or `ServerTask` comes back as
     * the base type. The project fields still carry over because they live in the base class.
     */
    public static final Creator<BackgroundTask> CREATOR = new Creator<BackgroundTask>() {

        @Override
        public BackgroundTask createFromParcel(Parcel source) {
            return new BackgroundTask(source);
        }

        @Override
        public BackgroundTask[] newArray(int size) {
            return new BackgroundTask[size];
        }

    };
}
