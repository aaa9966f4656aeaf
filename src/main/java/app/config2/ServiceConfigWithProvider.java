/*
 * Extends Credentials with an optional service provider map held in the "svp" child object. The
 * map field and the JSON entry are set together by setServiceProviderMap.
 */
package app.config2;

import app.logging.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Credentials with an optional service provider map.
 *
 */
public class ServiceConfigWithProvider extends Credentials{

	private JsonStringMap serviceProviderMap;
	
	public ServiceConfigWithProvider(JSONObject json) {
		super(json);
		JSONObject svp = json.optJSONObject("svp");
		// Without an "svp" object the map stays null until the setter supplies one.
		if(svp != null){
			serviceProviderMap = new JsonStringMap(svp);
		}
	}
	
	private void saveServiceProvider(JSONObject newValue) {
		try {
			json.putOpt("svp", newValue);
		} catch (JSONException ex) {
			AppLog.ignore(ex);
		}
	}
	
	public JsonStringMap getServiceProviderMap(){
		return serviceProviderMap;
	}
	
	public void setServiceProviderMap(JsonStringMap serviceProviderMap) {
		this.serviceProviderMap = serviceProviderMap;
		// The map's own JSONObject is stored, not a copy, so later putValue calls on the map
		// appear under "svp".
		saveServiceProvider(serviceProviderMap.getJson());
	}
}
