package auth;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/** Authenticator base designed to handle request that send auth info after challenges. Supports both
 * WWW-Authenticate and Proxy-Authenticate challenge headers
 * */
public abstract class ChallengeAuthenticator implements Authenticator {

    /**
     * Try to authenticate the response received from previous request. We only try to respond to
     * initial auth if no credentials have been given
     */
    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        // initial attempt
        if (needsCredentials(response)) {
            // Returning null from authenticate makes OkHttp stop and hand back the challenge
            // response as is.
            List<String> challenges = getChallenges(response);
            String credential = buildCredential(challenges);
            if (credential != null) {
                return response.request().newBuilder()
                        .header(response.code() == 407 ? "Proxy-Authorization" : "Authorization", credential)
                        .build();
            }
        }
        // give up
        return null;
    }

    /**
     * @return whether credentials are needed for response or not
     */
    public boolean needsCredentials(Response response) {
        // If the failed request already carried either authorization header, credentials were
        // already sent. The base class then gives up instead of looping.
        return (response.request().header("Authorization") == null && response.request().header("Proxy-Authorization") == null);
    }

    /**
     * Grab challenge schemes from Auth headers.
     * @return challenge strings. Empty list if no challenge schemes are returned. Does not return
     *  null
     */
    public List<String> getChallenges(Response response) {
        List<String> wwwAuths = response.headers().values("WWW-Authenticate");
        List<String> proxyAuths = response.headers().values("Proxy-Authenticate");

        // WWW-Authenticate wins when both headers are present. Proxy challenges are used only when
        // no server challenge exists.
        if (!wwwAuths.isEmpty()) {
            return wwwAuths;
        } else if (!proxyAuths.isEmpty()) {
            return proxyAuths;
        } else {
            return Collections.emptyList();
        }

    }

    /**
     * Build the credentials to send to server.
     * @param challenges The list of challenges from the server
     * @return credentials to send or null if we see no challenge that can be responded to
     */
    public abstract String buildCredential(List<String> challenges);
}
