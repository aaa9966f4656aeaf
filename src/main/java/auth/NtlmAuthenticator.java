package auth;

import app.data.ConfigIdComparer;

import app.logging.AppLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Objects;

import okhttp3.Response;

import org.apache.hc.client5.http.impl.auth.NTLMEngine;

/**
 * Ntlm authentication designed for android
 */
public class NtlmAuthenticator extends ChallengeAuthenticator {

    /**
     * Shared by every instance. It stays null when reflective construction fails, and each failure
     * is logged.
     */
    private static NTLMEngine engine = null;

    static {
        try {
            //noinspection JavaReflectionMemberAccess
            Constructor<?> construstor = Class.forName("org.apache.hc.client5.http.impl.auth.NTLMEngineImpl")
                    .getDeclaredConstructor();
            // The constructor is not public, so access must be forced before newInstance.
            construstor.setAccessible(true);
            engine = (NTLMEngine) construstor.newInstance();
        } catch (ClassNotFoundException e) {
            engine = null;
            AppLog.warn("Initialize NTLMEngineImpl Failed");
        } catch (NoSuchMethodException e) {
            engine = null;
            AppLog.warn("Initialize NTLMEngineImpl Failed");
        } catch (IllegalAccessException e) {
            engine = null;
            AppLog.warn("Initialize NTLMEngineImpl Failed");
        } catch (InstantiationException e) {
            engine = null;
            AppLog.warn("Initialize NTLMEngineImpl Failed");
        } catch (InvocationTargetException e){
            engine = null;
            AppLog.warn("Initialize NTLMEngineImpl Failed");
        }
    }

    private final String type1Message;

    private final String domain;
    private final String username;
    private final String password;

    /**
     * state moves from 0 to initialState once the first message is sent, then to responseState
     * once the challenge is answered. A retry resets it to 0.
     */
    private int state = 0;
    private int initialState = 1;
    private int responseState = 2;
    private int retryCount = 0;

    public NtlmAuthenticator(String username, String password, String domain) {
        this.domain = domain;
        this.username = username;
        this.password = password;

        // Computed once per instance and reused for every initial challenge. It stays null if the
        // engine call throws.
        String msg = null;
        try {
            msg = engine.generateType1Msg(null, null);
        } catch (Exception e) {
            AppLog.ignore(e);
        }
        type1Message = msg;
    }

    @Override
    public String buildCredential(List<String> challenges) {
        if (!challenges.isEmpty()) {
            // A bare "NTLM" entry asks for the first message. Any other list is read as carrying
            // the server challenge in its first entry.
            if (challenges.contains("NTLM")) {
                // No initial challenge was received, so first response
                state = initialState;
                // Send a request for a Type 2 message
                return "NTLM " + type1Message;
            } else {
                // Attempt to finalize our connection
                String response = null;
                // substring(5) drops the five-character "NTLM " prefix, so "NTLM abc" passes
                // "abc". A null password is sent as an empty one.
                try {
                    // Answer the server's challenge with the credentials
                    response = engine.generateType3Msg(username,
                            (password == null ? "" : password).toCharArray(),
                            domain, "android-device", challenges.get(0).substring(5));
                } catch (Exception e) {
                    AppLog.ignore(e);
                }
                // This is second step, therefore response
                state = responseState;
                return "NTLM " + response;
            }
        }
        // No challenge header found in response
        return null;
    }

    /**
     * Check whether credentials should be sent. After a failed NTLM response the connection may
     * have been closed at random, so one retry is allowed.
     * @param response the response that may need the authorization
     * @return true if credentials should be sent, false once the retry has been used up
     */
    @Override
    public boolean needsCredentials(Response response) {
        // Credentials keep being sent until a challenge answer has gone out. Only after that does
        // the single retry apply.
        if (super.needsCredentials(response) || state != responseState) {
            return true;
        }
        // initial ntlm response failed, retry once (sometimes we get unreliable connection closed)
        if (retryCount == 0) {
            // The retry is spent once, and resetting state lets the handshake start over from the
            // first message.
            retryCount++;
            state = 0;
            AppLog.debugTagged("MSTR", "NTLM random connection closed, try again.");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof NtlmAuthenticator) {
            NtlmAuthenticator other = (NtlmAuthenticator) obj;
            // An instance that has just sent the first message equals only itself.
            return ConfigIdComparer.equalsNullSafe( this.username, other.username) &&
                    ConfigIdComparer.equalsNullSafe( this.password, other.password) &&
                    ConfigIdComparer.equalsNullSafe( this.domain, other.domain) &&
                    ((this.state != initialState && other.state != initialState));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, password, domain, state);
    }
}
