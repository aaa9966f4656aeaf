/*
 * Coordinates login prompts as a process-wide singleton. Prompt types map to view, fragment and
 * controller classes, which can be registered from a raw JSON resource at construction. Instances
 * are created by reflection, with built-in classes used when none is registered or instantiation
 * fails. showPrompt launches the login activity and blocks its caller until completeLogin is
 * called, then returns the result code the login UI stored; the server URL can be read afterwards.
 * The two semaphores keep one prompt outstanding at a time and carry the completion signal back to
 * the waiting thread.
 */
package com.ralrerix.android.infrastructure;

import app.auth.BaseAuthFragment;
import app.auth.ChangePasswordFragment;
import app.auth.LoginFragment;
import app.auth.UsherAuthFragment;
import app.config2.Project;
import app.data.StreamUtil;
import app.logging.AppLog;
import app.login.ChangePasswordController;
import app.login.LoginController;
import app.login.ServerLoginController;
import com.ralrerix.android.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.LoginActivity;
import com.ralrerix.android.ui.activity.OidcLoginContainerActivity;
import com.ralrerix.android.ui.view.authentication.AuthenticationPanel;
import com.ralrerix.android.ui.view.authentication.AuthenticationView;
import com.ralrerix.android.ui.view.authentication.ProjectLoginView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileLoginManager {

    /**
     * Name of the array in the components JSON whose entries register custom classes.
     */
    private static final String CONFIG_COMPONENT = "UserDefinedComponent";
    private static final String LOG_TAG = "MobileLoginManager";
    /**
     * Written by setResultCode and returned by showPrompt after its wait; reset to 0 before each
     * prompt.
     */
    private int resultCode;
    /**
     * Cleared at the start of each showPrompt and read afterwards through getServerUrl.
     */
    private String serverUrl;
    /**
     * Starts with no permits; showPrompt waits on it until completeLogin releases one.
     */
    Semaphore resultReady;
    /**
     * Starts with one permit, so only one showPrompt gets past this lock to launch at a time;
     * completeLogin returns the permit.
     */
    Semaphore promptLock;
    /**
     * The three maps are keyed by prompt type and filled together by registerComponent, so a type
     * has entries in all three or in none, though a value may be null.
     */
    private Map<Integer, String> viewClassNames;
    private Map<Integer, String> fragmentClassNames;
    private Map<Integer, String> moduleClassNames;

    /**
     * The instance is created when getInstance is first called, and class initialization makes
     * that creation happen once across threads.
     */
    private static class LoginManagerHolder {
        private static final MobileLoginManager instance = new MobileLoginManager();

        static MobileLoginManager getInstance() {
            return instance;
        }
    }

    /**
     * Loads the JSON registrations last, after the maps exist, since registerComponent writes into
     * them.
     */
    private MobileLoginManager() {
        resultReady = new Semaphore(0);
        promptLock = new Semaphore(1);
        serverUrl = null;
        viewClassNames = new HashMap<Integer, String>();
        fragmentClassNames = new HashMap<Integer, String>();
        moduleClassNames = new HashMap<Integer, String>();
        loadUserDefinedComponents();
    }

    /**
     * Loads className and calls the public constructor that matches the given parameter types;
     * null types and arguments select the no-argument constructor. Returns null for a null name, a
     * missing class or any constructor failure, and the callers then use their built-in default.
     */
    private Object instantiate(String className, Class[] constructorParamsType, Object[] constructorParams) {

        if (className != null) {
            try {
                Class c = Class.forName(className);
                return c.getConstructor(constructorParamsType).newInstance(constructorParams);
            } catch (ClassNotFoundException e) {
                Log.e(LOG_TAG, "className:" + className + " Not Found.");
            } catch (Exception e) {
                Log.e(LOG_TAG, "className:" + className + " constructor called failed");
            }
        }

        return null;
    }

    /**
     * For an unregistered type, or a class that is not a BaseAuthFragment, falls back to the
     * built-in fragment for types 0, 1 and 2; any other type yields null.
     */
    private BaseAuthFragment createAuthComponent(int promptType) {
        String className = fragmentClassNames.get(promptType);
        BaseAuthFragment promptComponent = null;
        Object instance = instantiate(className, null, null);

        if (instance instanceof BaseAuthFragment) {
            promptComponent = (BaseAuthFragment) instance;
        }

        if (promptComponent == null) {
            switch (promptType) {
                case 0:
                    promptComponent = new LoginFragment();
                    break;
                case 1:
                    promptComponent = new UsherAuthFragment();
                    break;
                case 2:
                    promptComponent = new ChangePasswordFragment();
                    break;
                default:
            }
        }

        return promptComponent;
    }

    /**
     * Returns an empty string when the application instance is null or the raw resource is
     * missing, and loadUserDefinedComponents treats that as no registrations.
     */
    private static String readConfigJson() {
        MstrApplication app = MstrApplication.getInstance();
        String json = "";
        if (app != null) {
            try {
                InputStream inputStream =
                        app.getResources().openRawResource(R.raw.userComponentsConfig);
                json = StreamUtil.readLines(inputStream);
            } catch (Resources.NotFoundException e) {
                return json;
            }
        }

        return json;
    }

    public static MobileLoginManager getInstance() {
        return LoginManagerHolder.getInstance();
    }

    /**
     * Releases promptLock before resultReady. Each call adds one permit to both, so it pairs with
     * one showPrompt; extra calls let later prompts pass without waiting.
     */
    public void completeLogin() {
        promptLock.release();
        resultReady.release();
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * Registers each entry of the UserDefinedComponent array, and a missing array ends quietly. An
     * entry lacking PromptType, View, Fragment or Module throws out of the loop, so earlier
     * entries stay registered and the rest are skipped. A repeated prompt type replaces the
     * earlier entry.
     */
    void loadUserDefinedComponents() {
        String json = readConfigJson();

        if (!json.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonArray = null;
                try {
                    jsonArray = jsonObject.getJSONArray(CONFIG_COMPONENT);
                } catch (JSONException e) {
                    AppLog.ignore(e);
                    return;
                }

                JSONObject component = null;
                for (int index = 0; jsonArray != null && index < jsonArray.length(); index++) {
                    component = (JSONObject) jsonArray.get(index);
                    int promptType = component.getInt("PromptType");
                    String viewClassName = component.getString("View");
                    String fragmentClassName = component.getString("Fragment");
                    String moduleClassName = component.getString("Module");
                    registerComponent(viewClassName, fragmentClassName, moduleClassName, promptType);
                }
            } catch (JSONException e) {
                AppLog.ignore(e);
            }
        }
    }

    /**
     * Calls startLogin only when a component exists, so a prompt type with no fragment returns
     * null without side effects.
     */
    public BaseAuthFragment getComponent(int promptType, HashMap<String, Object> parameters) {
        BaseAuthFragment component = createAuthComponent(promptType);
        if (component != null) {
            component.startLogin(parameters);
        }
        return component;
    }

    /**
     * Same lookup as the fragment path, but for controller classes. Type 0 defaults to
     * ServerLoginController and type 1 to ChangePasswordController, unlike createAuthComponent,
     * where type 2 is the change-password fragment. Other types without a working registration
     * give null.
     */
    public LoginController getPromptComponent(int promptType) {
        String className = moduleClassNames.get(promptType);
        LoginController promptComponent = null;
        Object instance = instantiate(className, null, null);

        if (instance instanceof LoginController) {
            promptComponent = (LoginController) instance;
        }

        if (promptComponent == null) {
            switch (promptType) {
                case 0:
                    promptComponent = new ServerLoginController();
                    break;
                case 1:
                    promptComponent = new ChangePasswordController();
                    break;
                default:
            }
        }

        return promptComponent;
    }

    /**
     * Custom views are constructed with the activity as their Context argument. This never returns
     * null: type 2 falls back to ProjectLoginView and every other type to AuthenticationPanel.
     */
    public AuthenticationView createLoginView(Activity activity, int promptType) {
        String className = viewClassNames.get(promptType);
        AuthenticationView view = null;
        Object instance = instantiate(className, new Class[]{Context.class}, new Object[]{activity});

        if (instance instanceof AuthenticationView) {
            view = (AuthenticationView) (instance);
        }

        if (view == null) {
            switch (promptType) {
                case 2:
                    view = new ProjectLoginView(activity);
                    break;
                default:
                    view = new AuthenticationPanel(activity);
            }
        }

        return view;
    }

    public void setServerUrl(String newServerUrl) {
        this.serverUrl = newServerUrl;
    }

    public void setResultCode(int newResultCode) {
        this.resultCode = newResultCode;
    }

    /**
     * Overwrites all three class names for promptType at once; a null name makes that factory use
     * its built-in default.
     */
    public void registerComponent(String viewClass, String fragmentClass, String controllerClass, int promptType) {
        viewClassNames.put(promptType, viewClass);
        fragmentClassNames.put(promptType, fragmentClass);
        moduleClassNames.put(promptType, controllerClass);
    }

    /**
     * Returns 2 at once when parameters holds no projectInfo, without touching the locks.
     * Otherwise it resets the result code to 0 and starts the login activity with the project's
     * server and project indexes. It then blocks until completeLogin and returns the result code
     * set in the meantime, or 0 if none was.
     */
    public int showPrompt(Map parameters) {
        Log.i(LOG_TAG, "show prompt");
        Project projectInfo;
        Context context;
        int resultCode = 0;

        this.setServerUrl(null);
        projectInfo = (Project) parameters.get("projectInfo");
        if (projectInfo == null) {
            resultCode = 2;
            return resultCode;
        }

        this.setResultCode(0);
        context = (Context) parameters.get("context");
        if (context == null) {
            // Falls back to the application context when the caller passes none.
            context = MstrApplication.getInstance();
        }
        Intent intent;
        // The OIDC container activity is chosen only when an active config exists and its auth
        // mode equals this value; everything else goes to LoginActivity.
        if (projectInfo.getActiveConfig() != null && projectInfo.getActiveConfig().getAuthMode() == 33554432) {
            intent = new Intent(context, OidcLoginContainerActivity.class);
        } else {
            intent = new Intent(context, LoginActivity.class);
        }
        intent.putExtra("com.ralrerix.android.webapp.serverIndex", projectInfo.getServerConfig().getIndex());
        intent.putExtra("com.ralrerix.android.webapp.projectIndex", projectInfo.getIndex());

        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK; REORDER_TO_FRONT brings an existing instance forward instead of
        // stacking another.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        try {
            // Taken before launching, so a second caller waits here until the first prompt
            // completes.
            promptLock.acquire();
        } catch (InterruptedException e) {
            AppLog.ignore(e);
            Thread.currentThread().interrupt();
        }
        context.startActivity(intent);
        try {
            resultReady.acquire();
        } catch (InterruptedException e) {
            AppLog.ignore(e);
            // An interrupt during either wait restores the flag and carries on, so the result code
            // read below may still be the reset 0.
            Thread.currentThread().interrupt();
        }
        resultCode = this.getResultCode();
        return resultCode;
    }
}
