package auth;

import okhttp3.Authenticator;

/**
 * A creator of authenticator based on various auth credential
 */
public class AuthFactory {

    private Credentials spec;

    public AuthFactory(Credentials spec) {
        this.spec = spec;
    }

    /**
     * @return the auth spec used to build this builder
     */
    public Credentials getSpec() {
        return this.spec;
    }

    /**
     * Create authenticator based on auth spec type
     * @return the new authenticator or null if no auth should be used
     */
    public Authenticator createAuthenticator() {
        // Scheme 2 builds a basic authenticator and scheme 3 an NTLM one. Any other value returns
        // null, so callers must handle having no authenticator.
        switch (getSpec().scheme) {
            case 2:
                // basic
                return new BasicAuthenticator(getSpec().username, getSpec().password);
            case 3:
                // ntlm
                return new NtlmAuthenticator(getSpec().username, getSpec().password, getSpec().domain);
            default:
                // no auth
                return null;
        }
    }
}
