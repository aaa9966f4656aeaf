/*
 * Static shortcuts that fetch the application's current ProjectConfig on every call and return its
 * server list, one server by index, or its general settings. Because nothing is cached, callers
 * always see the config that is in place at that moment.
 */
package app.auth;

import app.config2.JsonWrapper;
import app.config2.ProjectConfig;
import app.config2.ServerConfig;
import app.config2.ServerList;

import com.ralrerix.android.MstrApplication;

/**
 * The application's current configuration as the login and settings screens reach it: its
 * servers and its general settings.
 */
final class AppHolder {

    private AppHolder() {
    }

    static ServerConfig getServer(int index) {
        return config().getServer(index);
    }

    static ServerList getInstance() {
        return config().getServerConfig();
    }

    static JsonWrapper getJsonWrapper() {
        return config().getGeneral();
    }

    private static ProjectConfig config() {
        return MstrApplication.getInstance().getConfigObject();
    }
}
