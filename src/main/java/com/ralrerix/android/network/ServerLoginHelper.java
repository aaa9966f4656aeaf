/*
 * Runs a background reset of server sessions and local data, started from a confirmation dialog.
 * The background step optionally sends cached session tokens for every project and closes each
 * server's sessions. It then flushes the HTTP client cache, clears last-used flags and OIDC-backed
 * credentials, wipes cached files and drops transaction privileges. Back on the main thread it
 * refreshes an open settings screen when relevant. It then either redirects the starting activity
 * to startup or shows a failure toast.
 */
package com.ralrerix.android.network;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import app.config.ConfigAdapter;
import app.config2.Credentials;
import app.config2.Project;
import app.config2.ProjectConfig;
import app.config2.ServerConfig;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.PrivilegeManager;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.ui.activity.MstrBaseActivity;
import com.ralrerix.android.ui.activity.SettingActivity;

import executor.BackgroundExecutor;
import com.ralrerix.android.R;
import toast.ToastMaker;
import app.data.FileUtils;
import com.ralrerix.android.network.TokenUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ServerLoginHelper extends AsyncTask<Void, Void, Boolean> {

    /**
     * May be null; the task then uses the application context for token sending and skips the
     * redirect or toast at the end.
     */
    private MstrBaseActivity activity;

    public ServerLoginHelper(MstrBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing unless the general config asks for caches to be cleared on login. With a
     * transport present its caches are cleared; otherwise the known directories are wiped
     * directly.
     */
    private void clearCaches(ProjectConfig config, MstrApplication app) {
        if (!config.getGeneral().isClearCacheOnLogin())//clear file caches
            return;
        HttpBinaryRequestTransport t = app.getHttpTransport();
        if (t != null) {
            HttpBinaryRequestTransport transport = app.getHttpTransport();
            transport.clearCaches();
        } else {
            clearLocalFiles();
        }
    }

    private boolean clearStoredCredentials(ServerConfig server) {

        Credentials cred = server.getActiveWebServiceConfig();
        // Only credentials with a non-empty OIDC value are reset, by blanking the server's web
        // service name; true tells the caller the config must be saved.
        if (cred != null && !cred.getOidcAs().isEmpty()) {

            server.setWebServiceName("");
            return true;
        }

        return false;
    }


    private void clearLocalFiles() {

        MstrApplication app = MstrApplication.getInstance();
        // Without an application instance or either storage path there is nothing to resolve the
        // directories against, so nothing is deleted.
        if (app == null)
            return;

        final String internalPath = app.getStoragePath();
        final String firstPath = app.getFilesDir().getAbsolutePath();

        if (TextUtils.isEmpty(internalPath)
                || TextUtils.isEmpty(firstPath))
            return;

        final String[] clearPaths = new String[]{
                "images",
                "folders",
                "others",
                "offlineTransactions",
                "ImageLayout",
                "cache",
                "reports",
        };

        // Each folder under the storage path is deleted with its contents and then recreated
        // empty, so later writers still find the directory.
        for (String postfix : clearPaths) {
            File dir = FileUtils.buildFilePath(internalPath, postfix);
            FileUtils.deleteRecursively(dir);
            FileUtils.makeDirs(dir);
        }
        //清除底层运行时缓存文件
        File dir = FileUtils.buildFilePath(firstPath,
                "runtime");
        FileUtils.deleteRecursively(dir);
        FileUtils.makeDirs(dir);
    }

    private boolean sendSessionToken(Project project) {

        SessionManager sm = SessionManager.getInstance();
        String token = sm.getSessionState(project);
        // Prefers the launching activity as context and falls back to the application when none
        // was given.
        ContextWrapper c=activity!=null?activity:MstrApplication.getInstance();
        if (token != null && c != null) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            String serUrl = project.getServerConfig().buildServiceUrl(false);
            String prjId = project.getProjectId();
            String addr = project.getActiveAddress();

            // Sends the token together with the server's service URL, project ID and active
            // address, and returns the send result.
            return TokenUtils.sendTokenToServer(c, prefs, serUrl, prjId, addr, token, true);
        }
        return true;//no sessions in cache,means no tokens
    }

    private void refreshPendingState(ProjectConfig config, MstrApplication app) {

        // Set by any project step that reports a change, so the configuration is saved at most
        // once, after the whole loop.
        boolean configChanged = false;

        List<Project> projects = config.getAllItems();
        for (Project prj : projects) {

            if (prj.checkAndClearLastUsed())
                configChanged = true;
            ServerConfig server = prj.getServerConfig();
            if (prj.isType2()) {
                // A type-2 project whose server has the service enabled forces a save even though
                // nothing is altered here.
                if (server.isServiceEnabled())
                    configChanged = true;
            } else if (prj.isType64()) {

            }
            //清除已保存的认证信息
            boolean clearTokens = clearStoredCredentials(server);
            if (clearTokens)
                configChanged = true;
        }

        if (configChanged) {
            ConfigAdapter projectContext = app.getProjectContext();
            // Without a project context the changes are kept in memory only.
            if (projectContext != null)
                projectContext.persistCurrentConfig();
        }
    }

    //清除缓存
    public static void showClearCacheDialog(final MstrBaseActivity activity, final DialogInterface.OnClickListener onConfirm) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.clearCacheTitle)
                .setMessage(R.string.clearCacheMessage)
                .setPositiveButton(R.string.confirmButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The caller's listener runs before the task starts. A new task is created
                        // per confirmation because an AsyncTask can only be executed once.
                        if (onConfirm != null)
                            onConfirm.onClick(dialog, which);
                        ServerLoginHelper clearTask = new ServerLoginHelper(activity);
                        clearTask.executeOnExecutor(BackgroundExecutor.getExecutor());
                    }
                })
                .setNegativeButton(R.string.cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        MstrApplication myApp = MstrApplication.getInstance();
        // Returns false without touching anything when online access is unavailable or no
        // configuration is loaded, which leads to the failure toast.
        if (!myApp.isOnlineAccessible())
            return false;
        //清除服务器认证(tokens)
        ProjectConfig config = myApp.getConfigObject();
        if (config == null)
            return false;

        boolean sendTokens = config.getGeneral().isSendTokensEnabled();
        ServerConfig[] servers = config.getServers();

        // Tokens are read from SessionManager for each project before that server's sessions are
        // closed.
        for (ServerConfig server : servers) {

            if (sendTokens) {
                Project[] prjs = server.loadProjects();
                if (prjs != null) {
                    for (Project prj : prjs) {
                        sendSessionToken(prj);
                    }
                }
            }


            SessionManager.getInstance().closeServerSessions(server);
        }

        // State refresh and file clearing run only after every server's sessions are closed and
        // the HTTP cache is flushed.
        HttpClientManager.getInstance().flushCache();
        //execute the clearance of states
        refreshPendingState(config, myApp);
        //execute the clearence of local files
        clearCaches(config, myApp);

        PrivilegeManager.getInstance().clearTransactionPrivilege();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        MstrBaseActivity currentActivity = MstrApplication.getInstance().getCurrentActivity();
        // Runs on the main thread. The settings screen is refreshed at most once, when any type-2
        // project uses default credentials.
        if (currentActivity instanceof SettingActivity) {
            ProjectConfig configObject = MstrApplication.getInstance().getConfigObject();
            List<Project> projects = configObject != null ? configObject.getAllItems() : Collections.<Project>emptyList();
            for (Project prj : projects) {
                if (!prj.isType2())
                    continue;
                if ((prj.getServerConfig()).isUseDefaultCredentials()) {
                    SettingActivity act = (SettingActivity) currentActivity;
                    act.refreshOverview();
                    break;
                }
            }

        }
        if (activity != null) {
            // False from the background step shows a short toast instead of redirecting.
            if (result) {
                activity.redirectToStarupActivity();
            } else {
                ToastMaker.makeText(activity, R.string.clearCacheFailed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
