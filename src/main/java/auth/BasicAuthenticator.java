/*
 * Authenticates with HTTP Basic by building the same credential from the stored username and
 * password for every challenge. It extends ChallengeAuthenticator, which decides when to send that
 * credential and which header to put it in.
 */
package auth;

import app.data.ConfigIdComparer;

import java.util.List;
import java.util.Objects;

import okhttp3.Credentials;

/**
 * Basic authentication
 */
public class BasicAuthenticator extends ChallengeAuthenticator {

    private final String username;
    private final String password;

    /**
     * The import of okhttp3.Credentials hides auth.Credentials here, so the simple name means
     * OkHttp's class.
     */
    public BasicAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Ignores the challenge list entirely and never returns null.
     */
    @Override
    public String buildCredential(List<String> challenges) {
        return Credentials.basic(username, password);
    }


    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BasicAuthenticator) {
            BasicAuthenticator other = (BasicAuthenticator) obj;
            return ConfigIdComparer.equalsNullSafe(this.username, other.username) &&
                    ConfigIdComparer.equalsNullSafe(this.password, other.password);
        }
        return false;
    }

    /**
     * Objects.hash accepts null fields, and equal username and password give equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(username, password);
    }
}
