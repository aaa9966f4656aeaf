/*
 * Describes a data source by a type code in "tp" and three optional child objects, each wrapped on
 * first request and then cached. getProfileId picks the child by type, 3 reading "rs" and 4
 * reading "fd", and takes "pid" from the child's "oi" object when present, otherwise from the
 * child itself.
 */
package app.config2;

import org.json.JSONObject;

public class SourceConfig
{
    private UiConfig customSource;
    private ObjectData fileDataSource;
    private DetailsHolder resultSource;
    protected JSONObject json;

    public SourceConfig()
    {
        json = new JSONObject();
    }

    public UiConfig getCustomSource()
    {
        if(customSource == null)
        {
            // optJSONObject gives null when "cst" is absent, and that null is handed to
            // UiConfig as is.
            JSONObject jsonChild = json.optJSONObject("cst");
            customSource = new UiConfig(jsonChild);
        }

        return customSource;
    }

    public ObjectData getFileDataSource()
    {
        if(fileDataSource == null)
        {
            // As with "cst", a missing "fd" is passed to ObjectData as null.
            JSONObject jsonChild = json.optJSONObject("fd");
            fileDataSource = new ObjectData(jsonChild);
        }

        return fileDataSource;
    }

    public String getProfileId() {
        String profileId = null;
        int sourceType = getSourceType();
        if (sourceType == 3 || sourceType == 4) {
            try {
                JSONObject obj = json.getJSONObject(sourceType == 3 ? "rs" : "fd");
                // For {"tp":4,"fd":{"oi":{"pid":"x"}}} the result is "x"; any missing key or any
                // other type gives null.
                JSONObject objInfo = obj.has("oi") ? obj.getJSONObject("oi") : obj;
                profileId = objInfo.getString("pid");
            } catch (Exception ex) {
            }
        }
        return profileId;
    }

    public DetailsHolder getResultSource()
    {
    	if(resultSource == null)
        {
            // As with "cst", a missing "rs" is passed to DetailsHolder as null.
            JSONObject jsonChild = json.optJSONObject("rs");
            resultSource = new DetailsHolder(jsonChild);
        }

    	return resultSource;
	}
    
    public int getSourceType()
    {
        // A missing "tp" reads as 0, which matches neither 3 nor 4.
        return json.optInt("tp");
    }
    
    public SourceConfig(JSONObject json)
    {
        // The caller's object is kept by reference, not copied.
        this.json = json;
    }
}
