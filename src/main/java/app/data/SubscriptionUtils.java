package app.data;

import com.ralrerix.android.MstrApplication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up a document in the user's subscription list (the "subscriptions" array of the list
 * the server sent), by document id ("did") and project id ("projectID").
 */
public class SubscriptionUtils {

    private SubscriptionUtils() {
    }

    /**
     * Returns the subscription entry of the document in the project, or null when the list is
     * missing or holds no such entry.
     */
    public static JSONObject findSubscription(String documentId, String projectId) {
        MstrApplication app = MstrApplication.getInstance();
        JSONObject list = app != null ? app.getSubscriptionJson() : null;
        JSONArray subscriptions = list != null ? list.optJSONArray("subscriptions") : null;
        for (int i = 0; subscriptions != null && i < subscriptions.length(); i++) {
            JSONObject item = subscriptions.optJSONObject(i);
            if (item != null && item.optString("did").equals(documentId)
                    && item.optString("projectID").equals(projectId)) {
                return item;
            }
        }
        return null;
    }
}
