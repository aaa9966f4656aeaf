/*
 * Reads and writes the auth mode ("am"), OIDC ("oidcas"), login ("lo") and password ("ps") entries
 * of a credentials JSON object in place.
 */
package app.config2;

import org.json.JSONObject;

public class Credentials extends JsonWrapper {

	public Credentials(JSONObject json) {
		this.json = json;
	}

	public int getAuthMode() {
		// A missing or non-integer "am" makes getInt throw, which leaves the result 0.
		int result = 0;
		try {
			result = json.getInt("am");
		} catch (Exception e) {
		}
		return result;
	}

	public String getOidcAs() {
		return json.optString("oidcas", "");
	}

	public String getPassword() {
		return json.optString("ps", "");
	}

	public String getLogin() {
		return json.optString("lo", "");
	}

	/**
	 * Blanks only the login and password, and returns true if either was non-empty, so a caller
	 * can tell whether anything changed.
	 */
	public boolean clearCredentials() {
		boolean result = false;
		if (!getLogin().isEmpty()) {
			setLogin("");
			result = true;
		}
		if (!getPassword().isEmpty()) {
			setPassword("");
			result = true;
		}
		return result;
	}

	public void setOidcAs(String oidcAs) {
		try {
			json.put("oidcas", oidcAs);
		} catch (Exception e) {
			// do nothing
		}
	}

	public void setPassword(String value) {
		try {
			json.put("ps", value);
		} catch (Exception e) {
			// do nothing
		}
	}

	public void setLogin(String value) {
		try {
			json.put("lo", value);
		} catch (Exception e) {
			// do nothing
		}
	}
}
