/*
 * Keeps, for each project, a set of privilege bits parsed from a tagged string the server returns,
 * and answers permission checks from that in-memory cache. Sets are keyed by server name, project
 * id and active auth mode. updatePrivilege caches a string and saves the raw text into a JSON
 * object stored under transactionPrivilege on the server connection, and restorePrivileges
 * reparses those stored strings for every configured project. refreshPrivileges fetches fresh text
 * through ServerRequests, and showShareDialog offers to request a missing export privilege by
 * email.
 */
package com.ralrerix.android.infrastructure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.ralrerix.android.MstrApplication;

import app.config.KeyValueManager;
import app.config2.ProjectConfig;
import app.config2.Project;
import app.data.IntentUtils;
import app.data.JsonUtils;
import app.data.RestrictedAction;
import app.logging.AppLog;
import com.ralrerix.android.network.ResponseCallback;
import com.ralrerix.android.R;
import toast.ToastMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivilegeManager {
    /**
     * When false, hasPrivilege grants everything and isActionBlocked blocks nothing.
     */
    private static boolean sEnabled = true;
    /**
     * Maps the key from buildPrivilegeKey to the last parsed set; a concurrent map so lookups and
     * replacements need no extra lock.
     */
    private ConcurrentHashMap<String, PrivilegeSet> cache = new ConcurrentHashMap();

    /**
     * Holder class: INSTANCE is built when get first runs, and class initialization makes that
     * happen once even with concurrent callers.
     */
    private static class SingletonHolder {
        private static final PrivilegeManager INSTANCE = new PrivilegeManager();

        static PrivilegeManager get() {
            return INSTANCE;
        }
    }

    /**
     * Parsed content of one privilege string; parse appends to the lists rather than clearing
     * them, so each string gets a new set.
     */
    public class PrivilegeSet {
        private final String priStartTag = "<pri>";
        private final String priEndTag = "</pri>";
        private final String privilegeStartTag = "<privilege>";
        private final String privilegeEndTag = "</privilege>";
        private final String uidStartTag = "<uid>";
        private final String uidEndTag = "</uid>";
        private final String groupIdsStartTag = "<groupids>";
        private final String groupIdsEndTag = "</groupids>";
        private ArrayList<Integer> privilegeIds = new ArrayList();
        private String uid = null;
        private ArrayList<String> groupIds = new ArrayList();

        /**
         * Reads decimal ids from every <pri> element, or from <privilege> elements if no <pri> is
         * found, plus the text of the first <uid> and the first <groupids> list split on commas
         * and trimmed. Example: "<pri>5</pri><pri>3</pri><uid>u1</uid><groupids>a, b</groupids>"
         * gives ids [5, 3], uid "u1" and groups [a, b]. Null or empty input leaves everything
         * empty.
         */
        private void parseXml(String xml) {
            if (!TextUtils.isEmpty(xml)) {
                parseIds(xml, "<pri>", "</pri>", this.privilegeIds);
                if (this.privilegeIds.size() == 0) {
                    parseIds(xml, "<privilege>", "</privilege>", this.privilegeIds);
                }

                int start = xml.indexOf("<uid>");
                int end = xml.indexOf("</uid>");
                if (!(start == -1 || end == -1)) {
                    this.uid = xml.substring("<uid>".length() + start, end);
                }

                start = xml.indexOf("<groupids>");
                end = xml.indexOf("</groupids>");
                if (!(start == -1 || end == -1)) {
                    String[] groupIds = xml.substring("<groupids>".length() + start, end).split(",");
                    for (int i = 0; i < groupIds.length; i++) {
                        this.groupIds.add(groupIds[i].trim());
                    }
                }
            }
        }

        /**
         * Finds each start tag from idx and parses the text up to the following end tag with
         * Integer.valueOf, so each value must be a decimal int or NumberFormatException
         * propagates; the next search starts at that end tag.
         */
        private void parseIds(String xml, String startTag, String endTag, ArrayList<Integer> list) {
            int idx = 0;
            while (true) {
                int start = xml.indexOf(startTag, idx);
                if (start != -1) {
                    idx = xml.indexOf(endTag, start);
                    list.add(Integer.valueOf(xml.substring(startTag.length() + start, idx)));
                } else {
                    return;
                }
            }
        }

        public ArrayList<Integer> getPrivilegeIds() {
            return this.privilegeIds;
        }

        public void parse(String xml) {
            parseXml(xml);
        }
    }

    /**
     * The same key is used for the cache and the stored JSON, e.g. server "srv", project "P1" and
     * auth mode 1 give "srv_P1:1", so switching auth mode selects a different set.
     */
    private String buildPrivilegeKey(Project project) {
        return project.getServerName() + "_" + project.getProjectId() + ":" + project.getActiveConfig().getAuthMode();
    }

    /**
     * Four lines built from formatted string resources: active address, privilege name, server
     * name and project id.
     */
    private String buildEmailBody(Context ctx, Project project) {
        return String.format(ctx.getResources().getString(R.string.addressFormat),
                new Object[]{project.getActiveAddress()})
                + "\n"
                + String.format(ctx.getResources().getString(R.string.privilegeFormat),
                ctx.getResources().getString(R.string.privilegeName))
                + "\n"
                + String.format(ctx.getResources().getString(R.string.serverFormat),
                project.getServerName())
                + "\n"
                + String.format(ctx.getResources().getString(R.string.projectFormat),
                project.getProjectId());
    }

    /**
     * Privileges are numbered across 32-bit blocks: element type/32 of the id list holds the bits,
     * and within it position p = type%32 is tested at shift 32 - p, so p 1 is the top bit and p 31
     * is bit 1. For type 227: block 7, p 3, byte 0, bit 3, shift 24+8-3 = 29, mask 0x20000000.
     * When p is 0 the shift is 32, which Java masks to 0, so the lowest bit is tested. A null set,
     * an empty list or a block past its end gives false.
     */
    private boolean hasPrivilegeBit(int privilegeType, PrivilegeSet userPrivilegeSet) {
        boolean hasPrivilege = false;
        if (!(userPrivilegeSet == null || userPrivilegeSet.getPrivilegeIds().size() < 1)) {
            int blockIndex = privilegeType / 32;
            if (blockIndex >= userPrivilegeSet.getPrivilegeIds().size()) {
                return false;
            }
            privilegeType %= 32;
            int byteIndexFromLeft = privilegeType / 8;
            int bitIndexFromLeft = privilegeType % 8;
            if (bitIndexFromLeft == 0) {
                byteIndexFromLeft--;
                bitIndexFromLeft = 8;
            }
            if (((1 << (((3 - byteIndexFromLeft) * 8) + 8 - bitIndexFromLeft))
                    & ((Integer) userPrivilegeSet.getPrivilegeIds().get(
                    blockIndex)).intValue()) != 0) {
                hasPrivilege = true;
            }
        }
        return hasPrivilege;
    }

    public static PrivilegeManager getInstance() {
        return SingletonHolder.get();
    }

    /**
     * Null or empty text is ignored, keeping any earlier set for the project; otherwise a freshly
     * parsed set replaces it.
     */
    private void cachePrivilege(Project project, String privileges) {
        if (!TextUtils.isEmpty(privileges)) {
            PrivilegeSet set = new PrivilegeSet();
            set.parse(privileges);
            this.cache.put(buildPrivilegeKey(project), set);
        }
    }

    /**
     * Returns the stored JSON object, or null when there is no server connection, nothing is
     * stored or the text does not parse.
     */
    private JSONObject loadTransactionPrivilege() {
        KeyValueManager connection = MstrApplication.getInstance().getServerConnection();
        if (connection == null) {
            return null;
        }
        String transactionJson = connection.get("transactionPrivilege");
        if (TextUtils.isEmpty(transactionJson)) {
            return null;
        }
        try {
            return JsonUtils.parseJsonObject(transactionJson);
        } catch (JSONException e) {
            AppLog.ignore(e);
            return null;
        }
    }

    /**
     * Read-modify-write of the whole stored object, so entries of other projects are kept; if the
     * stored text is unreadable, a new object holding only this entry is written. An empty string
     * is stored too, and restorePrivileges skips it.
     */
    private void savePrivilege(Project project, String privileges) {
        if (project != null && privileges != null) {
            JSONObject jo = loadTransactionPrivilege();
            if (jo == null) {
                jo = new JSONObject();
            }
            try {
                jo.put(buildPrivilegeKey(project), privileges);
            } catch (JSONException e) {
                AppLog.ignore(e);
                return;
            }
            KeyValueManager connection = MstrApplication.getInstance().getServerConnection();
            if (connection != null) {
                connection.put("transactionPrivilege", jo.toString());
            }
        }
    }

    /**
     * Opens a plain-text share intent only when the app's restrictions allow the Email action;
     * otherwise a toast explains why.
     */
    private void shareByEmail(Context ctx, Project project) {
        if (MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.Email)) {
            Intent emailIntent = new Intent("android.intent.action.SEND");
            emailIntent.setType("text/plain");
            emailIntent.putExtra("android.intent.extra.SUBJECT",
                    ctx.getResources().getString(R.string.requestPrivilegeTitle));
            emailIntent.putExtra("android.intent.extra.TEXT", buildEmailBody(ctx, project));
            IntentUtils.tryStartActivity(ctx, emailIntent);
        } else {
            ToastMaker.makeText(ctx, R.string.emailNotAllowed, 0).show();
        }
    }

    /**
     * Clears storage only; sets already in the cache stay until they are replaced.
     */
    public void clearTransactionPrivilege() {
        KeyValueManager connection = MstrApplication.getInstance().getServerConnection();
        if (connection != null) {
            connection.put("transactionPrivilege", "");
        }
    }

    /**
     * Either privilege is enough: 201 is block 6 at shift 23, and 218 is block 6 at shift 6.
     */
    public boolean hasSharePrivilege(Project project) {
        return hasPrivilege(project, 201) || hasPrivilege(project, 218);
    }

    /**
     * Reads only the cache, so it returns false for a project until restorePrivileges or
     * updatePrivilege has cached a set for it.
     */
    public boolean hasPrivilege(Project project, int privilegeType) {
        if (!sEnabled) {
            return true;
        }
        if (project == null) {
            return false;
        }
        PrivilegeSet set = this.cache.get(buildPrivilegeKey(project));
        if (set == null) {
            return false;
        }
        return hasPrivilegeBit(privilegeType, set);
    }

    public boolean hasExportPrivilege(Project project) {
        return hasPrivilege(project, 227);
    }

    /**
     * The code names no privilege number for a transaction submit, so the action is blocked when
     * the project has no stored transaction privilege set (or an empty one); the user is told so.
     */
    public boolean isActionBlocked(Context ctx, Project project) {
        if (!sEnabled) {
            return false;
        }
        PrivilegeSet set = project == null ? null : this.cache.get(buildPrivilegeKey(project));
        if (set != null && !set.getPrivilegeIds().isEmpty()) {
            return false;
        }
        ToastMaker.makeText(ctx, R.string.noPrivilegeMessage, 0).show();
        return true;
    }

    /**
     * Rebuilds the cache for each configured project that has a non-empty stored string; optString
     * gives "" for a missing key. Projects without a stored entry keep whatever is already cached.
     */
    public void restorePrivileges() {
        JSONObject jo = loadTransactionPrivilege();
        MstrApplication application = MstrApplication.getInstance();
        ProjectConfig configObject = application.getConfigObject();
        List<Project> projects = null;
        if (configObject != null) {
            projects = configObject.getAllItems();
        }
        if (!(jo == null || projects == null || projects.isEmpty())) {
            for (int i = 0; i < projects.size(); i++) {
                Project project = (Project) projects.get(i);
                String privilege = jo.optString(buildPrivilegeKey(project));
                if (!TextUtils.isEmpty(privilege)) {
                    cachePrivilege(project, privilege);
                }
            }
        }
    }

    /**
     * Caches first, then persists the same raw text under the same key.
     */
    public void updatePrivilege(Project project, String privileges) {
        cachePrivilege(project, privileges);
        savePrivilege(project, privileges);
    }

    /**
     * Fetches the project's privileges from the server and updates the cache and storage with
     * them. A failed request keeps the current set.
     */
    public void refreshPrivileges(Context ctx, final Project project) {
        if (project == null) {
            return;
        }
        try {
            ServerRequests.getPrivileges(MstrApplication.getInstance(), project, new ResponseCallback() {
                @Override
                public void returnResponse(String content, boolean success) {
                    // An empty successful response is saved but, being empty, leaves the cached
                    // set as it was.
                    if (success) {
                        updatePrivilege(project, content);
                    }
                }

                @Override
                public void onProgress(int per) {
                }
            });
        } catch (ServiceException e) {
            // A ServiceException thrown while sending the request is logged and dropped, leaving
            // the cached set unchanged.
            AppLog.ignore(e);
        }
    }

    /**
     * Returns false with no UI when the export privilege (227) is held; otherwise shows a dialog
     * whose positive button sends a request by email, and returns true.
     */
    public boolean showShareDialog(final Context ctx, final Project project) {
        if (hasExportPrivilege(project)) {
            return false;
        }
        AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
        dlg.setMessage(ctx.getResources().getString(R.string.noPrivilegeMessage));
        dlg.setCustomTitle(null);
        dlg.setTitle(R.string.requestPrivilegeTitle);
        dlg.setPositiveButton(R.string.requestPrivilegeButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrivilegeManager.this.shareByEmail(ctx, project);
            }
        });
        dlg.setNegativeButton(R.string.cancelButton, null);
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 4 is the Back key code; returning false still lets the dialog's default key
                // handling run.
                if (keyCode == 4) {
                    dialog.dismiss();
                }
                return false;
            }
        });
        dlg.setCancelable(true);
        dlg.create().show();
        return true;
    }
}
