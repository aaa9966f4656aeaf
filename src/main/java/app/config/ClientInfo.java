/*
 * Wraps a JSON object and reads client id, utm and traffic percent from its nested "ci" object,
 * falling back to null or 0 when that object is absent. A key missing inside "ci" yields
 * org.json's defaults: an empty string or 0.
 */
package app.config;

import org.json.JSONObject;

/**
 * Simple json-based class to parse client info
 */

public class ClientInfo {

  private JSONObject json;
  private JSONObject clientInfo = null;

  public ClientInfo(JSONObject jsonObject) {
    this.json = jsonObject;
    this.clientInfo = this.json.optJSONObject("ci");
  }

  public String getClientId() {
    return this.clientInfo != null ? this.clientInfo.optString("cid") : null;
  }

  public long getUtm() {
    return this.clientInfo != null ? this.clientInfo.optLong("utm") : 0L;
  }

  public int getTrafficPercent() {
    return this.clientInfo != null ? this.clientInfo.optInt("tp") : 0;
  }

  @Override
  public String toString() {
    return this.json != null ? this.json.toString() : "";
  }
}
