/*
 * Checks subscriptions by scanning the application's subscription JSON in order for an entry whose
 * "did" and "projectID" both match. The list is read afresh from the application object on every
 * call, so nothing is cached here. Both isSubscribed forms and matchesSubscription end in
 * findSubscription. The filtered form first rejects documents missing from the project's filter,
 * which getProjectFilter picks out of a filter keyed by project id.
 */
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
        // With no application object or no list, the loop never runs and the lookup returns null.
        JSONObject list = app != null ? app.getSubscriptionJson() : null;
        JSONArray subscriptions = list != null ? list.optJSONArray("subscriptions") : null;
        for (int i = 0; subscriptions != null && i < subscriptions.length(); i++) {
            JSONObject item = subscriptions.optJSONObject(i);
            // equals is called on the entry's values, so a null documentId or projectId never
            // matches.
            if (item != null && item.optString("did").equals(documentId)
                    && item.optString("projectID").equals(projectId)) {
                return item;
            }
        }
        return null;
    }

    /** Whether the document that the item names ("did") is subscribed in the project. */
    public static boolean isSubscribed(JSONObject item, String projectId, boolean isReport) {
        return item != null && findSubscription(item.optString("did"), projectId) != null;
    }

    /** The part of a filter that belongs to the project, or null when there is none. */
    public static JSONObject getProjectFilter(JSONObject filter, String projectId) {
        return filter != null && projectId != null ? filter.optJSONObject(projectId) : null;
    }

    /**
     * Whether the item's document is subscribed in the project; a project filter, when given,
     * limits that to the document ids that it holds.
     */
    public static boolean isSubscribed(JSONObject item, String projectId, JSONObject projectFilter) {
        // Example: with a filter {"D1": ...}, an item whose did is "D2" gives false without a
        // lookup.
        if (item == null || (projectFilter != null && !projectFilter.has(item.optString("did")))) {
            return false;
        }
        return findSubscription(item.optString("did"), projectId) != null;
    }

    /** Whether the item's document is subscribed in the project, with no filter. */
    public static boolean matchesSubscription(JSONObject item, String projectId) {
        return isSubscribed(item, projectId, (JSONObject) null);
    }
}
