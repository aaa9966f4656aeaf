/*
 * Base login step that holds a LoginListener. Its start only reports onStart with null arguments,
 * and subclasses replace it with real work.
 */
package app.login;

import java.util.Map;

public class LoginController {
    protected LoginListener listener;

    public LoginListener getListener() {
        return listener;
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    public void start(Map args) {
        if (listener != null) {
            listener.onStart(this, null);
        }
    }
}
