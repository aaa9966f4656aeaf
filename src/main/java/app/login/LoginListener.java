/*
 * Callback contract for login steps, which report onStart, then onSuccess or onFailure, then
 * onDone. The nested NoOpLoginListener has empty bodies, so a subclass can override only the
 * events it needs.
 */
package app.login;

import java.util.Map;

public interface LoginListener {
    void onSuccess(LoginController controller, Map args);
    void onFailure(LoginController controller, Map result);
    void onStart(LoginController controller, Map args);
    void onDone(LoginController controller, Map result);

    public class NoOpLoginListener implements LoginListener {

        @Override
        public void onSuccess(LoginController controller, Map args) { }

        @Override
        public void onFailure(LoginController controller, Map result) { }

        @Override
        public void onStart(LoginController controller, Map args) { }

        @Override
        public void onDone(LoginController controller, Map result) { }
    }
}
