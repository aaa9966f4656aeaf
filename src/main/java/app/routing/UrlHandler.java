/*
 * Classifies a link URL into a UrlType and turns it into Android intents or parameter maps for
 * callers. The constructor runs parseUrl once. Strings that java.net.URL accepts, and that do not
 * contain Main.aspx?, are typed HTTP when their protocol is http or https. All others are checked
 * for mailto, tel and sms prefixes and for the app's own scheme, then classified by their evt
 * query parameter in parseEventType. The parsed query pairs are kept in params, which
 * toActionIntent, the getters and shouldUseCache read, and which getDataParams rebuilds. The
 * static helpers stripInAppFlag and normalizePort rewrite URL strings without needing an instance.
 */
package app.routing;

import com.ralrerix.android.R;


import app.logging.AppLog;

import app.report.StringCodec;

import com.ralrerix.android.MstrApplication;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UrlHandler
{
	public static enum UrlType
	{
		URLTypeUnknown,
		URLTypeExecuteRSD,
		URLTypeHTTP,
		URLTypeInfoWindow,
		URLTypeEmail,
		URLTypeTel,
		URLTypeSMS,
		URLTypeRefresh,
		URLTypeSwitchLayout,
		URLTypeSwitchGrouping,
		URLTypeRepromtOrFilter,
		URLTypeAnnotation,
		URLTypeShare,
		URLTypeGoSetting,
		URLTypeStatus,
		URLTypeHelp,
		URLTypeToPreviousDocument,
		URLTypeSubscription,
		URLTypeHomeScreen,
		URLTypeSharedLibrary,
		URLTypePendingTransaction,
		URLTypeInfoMenu,
		URLTypePanelStackSelector,
		URLTYPELogout,
		URLTypeOffline,
		URLTypeConfigLink,
		URLTypeDeepLink
	}
	
	/**
	 * Stays URLTypeUnknown unless one of the parse steps recognizes the URL.
	 */
	UrlType type;
	String url;
	/**
	 * Raw, still URL-encoded query pairs. It stays null for URLs that never reach parseEventType,
	 * such as http links, until getDataParams is called.
	 */
	Map<String, String> params;
	/**
	 * Lazily filled scheme name used only by parseEventType; parseUrl reads its own local copy.
	 */
	private String schemeName = null;
		
	/**
	 * Splits on & and then on =, keeping only pairs that split into exactly two parts. For
	 * example, "a=1&b=2=3&a=9&c=" keeps only a=1: b has two equals signs, a later duplicate never
	 * replaces the first, and "c=" splits to a single part. Values are not decoded here.
	 */
	private void parseQuery(String query)
	{
		String[] list = query.split("&");
		this.params = new HashMap<String, String>();
		for (int i = 0; i < list.length; i++)
		{
			String[] arr = list[i].split("=");
			if (arr.length == 2 && !this.params.containsKey(arr[0]))
				this.params.put(arr[0], arr[1]);
		}
	}
	
	public static String stripInAppFlag(String url)
	{
		if (url != null && url.length() >= 8 && url.indexOf("?") != -1)
		{
			String query = url.substring(url.indexOf("?") + 1);
			if (query != null)
			{
				String[] list = query.split("&");
				for (int i = 0; i < list.length; i++)
				{
					if ("inapp=1".equalsIgnoreCase(list[i]))
					{
						if (list.length == 1)
							return url.substring(0, url.indexOf("?"));
						else
							return (i == 0) ? url.replace(list[i] + "&", "") : url.replace("&" + list[i], "");
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * These bits are cleared from any flags value taken from the URL before toActionIntent adds it
	 * to the intent.
	 */
	private static final int URI_GRANT_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION
			| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
			| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
			| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
	
	/**
	 * Keys that toActionIntent reads itself, plus evt; they are never copied into intent extras.
	 */
	private static final Collection<String> reservedParams = Arrays.asList(
			"action", "component", "categories", "data", "type", "flags", "evt"
			);
	
	/**
	 * Copies every non-reserved query pair as a string extra, decoding its value as UTF-8. Pairs
	 * with an empty key or value, or a value that fails to decode, are skipped silently.
	 */
	private void addExtrasToIntent(Intent intent)
	{
		if (this.params == null)
			return;
		for (String key : this.params.keySet())
		{
			String value = this.params.get(key);
			if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
				if (!reservedParams.contains(key))
					try
					{
						intent.putExtra(key, URLDecoder.decode(value, "UTF-8"));
					}
					catch (java.io.UnsupportedEncodingException e)
					{
					}
					catch (IllegalArgumentException e)
					{
					}
		}
	}
	
	private String getOrEmpty(Map<String, String> map, String key)
	{
		String value = map.get(key);
		if (value == null)
			value = "";
		return value;
	}

    /**
     * The URL is trimmed and the type is reset first, so empty or null input ends as
     * URLTypeUnknown. A string counts as a link URL when it contains Main.aspx? or java.net.URL
     * rejects it, which covers custom schemes such as the app's own.
     */
    private void parseUrl(String url)
    {
    	if (url != null)
    		url = url.trim();
        this.url = url;
        this.type = UrlType.URLTypeUnknown;
        
        if (TextUtils.isEmpty(url))
        	return;

        boolean isLinkURL = false;
        if (url.contains("Main.aspx?"))
            isLinkURL = true;
        else
        {
	        try
	        {
	            new URL(url);
	        }
	        catch (MalformedURLException e)
	        {
	        	isLinkURL = true;
	        }
        }

        
        if(!isLinkURL)
        {
            this.parseHttpType();
            return;
        }
        
		// The checks are in this order. The pr form must match exactly, ignoring case, while gb
		// also accepts any longer URL that starts with it, for example with a query attached.
		String schemeName = MstrApplication.getInstance().getString(R.string.url_scheme);
				
        if (url.startsWith("mailto"))
            this.type = UrlType.URLTypeEmail;
        else if (url.startsWith("tel"))
            this.type = UrlType.URLTypeTel;
        else if (url.startsWith("sms"))
            this.type = UrlType.URLTypeSMS;
        else if (url.equalsIgnoreCase(schemeName + "://pr"))
            this.type = UrlType.URLTypeRepromtOrFilter;
        else if (url.equalsIgnoreCase(schemeName + "://gb") || url.startsWith(schemeName + "://gb"))
            this.type = UrlType.URLTypeSwitchGrouping;
        else
            this.parseEventType();
    }
    
    /**
     * When there is no ? in the URL, indexOf gives -1 and the whole URL is parsed as the query.
     * Any evt value not listed below leaves the type as URLTypeUnknown. If there is no evt, a URL
     * in the app's own scheme becomes a config link.
     */
    private void parseEventType()
    {
		int index = this.url.indexOf('?');
		this.parseQuery(this.url.substring(index + 1));
	
		if (this.params.size() > 0)
		{
			String evt = this.params.get("evt");
			if (evt != null)
			{
				if (evt.equalsIgnoreCase("2048500"))
					this.type = UrlType.URLTypeInfoWindow;
				else if (evt.equalsIgnoreCase("2048001") || evt.equalsIgnoreCase("4001"))
					this.type = UrlType.URLTypeExecuteRSD;
				else if (evt.equalsIgnoreCase("2048030"))
					this.type = UrlType.URLTypeRefresh;
				else if (evt.equalsIgnoreCase("4002"))
					this.type = UrlType.URLTypeSwitchLayout;
				else if (evt.equalsIgnoreCase("3175"))
					this.type = UrlType.URLTypeAnnotation;
				else if (evt.equalsIgnoreCase("3037"))
					this.type = UrlType.URLTypeShare;
				else if (evt.equals("3988"))
					this.type = UrlType.URLTypeOffline;
				else if (evt.equals("3999"))
					this.type = UrlType.URLTypeGoSetting;
				else if (evt.equals("3998"))
				    this.type = UrlType.URLTypeStatus;
				else if (evt.equals("3994"))
				    this.type = UrlType.URLTypeHelp;
				else if (evt.equals("3124"))
					this.type = UrlType.URLTypeToPreviousDocument;
				else if (evt.equals("3997"))
					this.type = UrlType.URLTypeSubscription;
				else if (evt.equals("3995"))
					this.type = UrlType.URLTypeHomeScreen;
				else if (evt.equals("3996"))
					this.type = UrlType.URLTypeSharedLibrary;
				else if (evt.equals("4003"))
					this.type = UrlType.URLTypePendingTransaction;
				else if (evt.equals("3989"))
					this.type = UrlType.URLTypeInfoMenu;
				else if (evt.equals("2048076"))
					this.type = UrlType.URLTypePanelStackSelector;
				else if (evt.equals("4000"))
					this.type = UrlType.URLTYPELogout;
				else if (evt.equals("3992"))
					this.type = UrlType.URLTypeDeepLink;
			}
			else
			{
				if (this.schemeName == null)
				{
					Resources res = MstrApplication.getInstance().getResources();
					this.schemeName = res.getString(R.string.url_scheme);
				}
				if (this.url.startsWith(this.schemeName + "://"))
					this.type = UrlType.URLTypeConfigLink;
			}
		}
    }
    
    /**
     * A string java.net.URL accepts but whose protocol is not http or https, such as ftp, stays
     * URLTypeUnknown.
     */
    private void parseHttpType()
    {
        try
        {
            URL url = new URL(this.url);
            String protocol = url.getProtocol();
            if (protocol.equals("http") || protocol.equals("https"))
                this.type = UrlType.URLTypeHTTP;
        }
        catch (MalformedURLException e)
        {
			AppLog.ignore(e);
        }
    }
    
	public static String normalizePort(String url)
	{
		if (url == null || url.equals(""))
			return url;

        try
		{
		    URI uri = new URI(url);

		    if ("http".equals(uri.getScheme()) && uri.getPort() == 80)
		    {
		        return url.replace(":80", "");
		    }
		    
		    if ("https".equals(uri.getScheme()) && uri.getPort() == 443)
		    {
		        return url.replace(":443", "");
		    }
         }
         catch (URISyntaxException e)
         {
				AppLog.ignore(e);
         }
         return url;
    }
     
     /**
      * Returns null for URLs in the app's own scheme, so only external URLs become ACTION_VIEW
      * intents.
      */
     public Intent toViewIntent(Context context)
    {
        if (this.url.startsWith(context.getString(R.string.url_scheme) + "://"))
            return null;
        
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
        addExtrasToIntent(intent);
        return intent;
    }

    public Intent toIntent()
    {
        return this.buildViewIntent();
    }
    
     /**
      * Expects params to be filled already, by parseEventType or getDataParams. When both action
      * and component are absent, it falls back to toViewIntent. Any decoding failure makes the
      * whole call return null.
      */
     public Intent toActionIntent(Context context)
    {
		String action, component, categories, data, type, flags;
		try
		{
			// The intent parts are carried as URL-encoded query parameters
			action = URLDecoder.decode(getOrEmpty(this.params, "action"), "UTF-8");
			component = URLDecoder.decode(getOrEmpty(this.params, "component"), "UTF-8");
			categories = URLDecoder.decode(getOrEmpty(this.params, "categories"), "UTF-8");
			data = URLDecoder.decode(getOrEmpty(this.params, "data"), "UTF-8");
			type = URLDecoder.decode(getOrEmpty(this.params, "type"), "UTF-8");
			flags = URLDecoder.decode(getOrEmpty(this.params, "flags"), "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			return null;
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		
		if (TextUtils.isEmpty(action) && TextUtils.isEmpty(component))
			return this.toViewIntent(context);
		
        Intent intent = new Intent();
		if (!TextUtils.isEmpty(action))
	        intent.setAction(action);

        if (!TextUtils.isEmpty(categories))
        {
        	// Categories are passed as one comma-separated value; for example, "a,b" adds two
        	// categories.
        	for (String category : categories.split(","))
        		intent.addCategory(category);
        }
        
    	if (!TextUtils.isEmpty(component))
        {
        	// A component string that cannot be unflattened is ignored rather than failing.
        	ComponentName cn = ComponentName.unflattenFromString(component);
        	if (cn != null)
        		intent.setComponent(cn);
        }

    	if (!TextUtils.isEmpty(data))
        	intent.setData(Uri.parse(data));
    	
    	// setDataAndType is used because setting the type alone on an Intent clears its data URI.
    	if (!TextUtils.isEmpty(type))
    		intent.setDataAndType(intent.getData(), type);
    	
    	try
    	{
        	// Flags are parsed as a decimal int, with the grant bits masked off; non-numeric text
        	// is ignored.
        	if (!TextUtils.isEmpty(flags))
        		intent.addFlags(Integer.valueOf(flags) & ~URI_GRANT_FLAGS);
    	}
    	catch (NumberFormatException e)
    	{}
    	
        addExtrasToIntent(intent);
        
        return intent;
    }
    
     public Intent toEmailIntent()
    {

        // Recipient and cc lists are comma-split into arrays, as the EXTRA_EMAIL and EXTRA_CC
        // extras expect.
        MailTo mailto = MailTo.parse(this.url);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        String emailTo = mailto.getTo();
        if (emailTo != null)
        	intent.putExtra(Intent.EXTRA_EMAIL, emailTo.split(","));
        intent.putExtra(Intent.EXTRA_SUBJECT, mailto.getSubject());
        
        String cc = mailto.getCc();
        if (cc != null)
        	intent.putExtra(Intent.EXTRA_CC, cc.split(","));
        intent.putExtra(Intent.EXTRA_TEXT, mailto.getBody());
        return intent;
    }
    
    /**
     * Re-parses the query, replacing params. Returns only "a" and, when "a" exists, "e" after it
     * passes through StringCodec.decodeEncoded, as long as both the raw and decoded "e" are
     * non-empty.
     */
    public HashMap<String, String> getDataParams()
    {
		int index = this.url.indexOf('?');
		this.parseQuery(this.url.substring(index + 1));

        HashMap<String, String> result = new HashMap<String, String>();
		if (this.params.containsKey("a"))
		{
			result.put("a", this.params.get("a"));
			if (this.params.containsKey("e"))
            {
				String ectId = this.params.get("e");
				if (ectId != null && !ectId.isEmpty())
				{
					ectId = StringCodec.decodeEncoded(ectId);
					if (ectId != null && !ectId.isEmpty())
						result.put("e", ectId);
        		}
			}
        }
        return result;
    }
    
    public String getPanelName()
    {
        return this.params.get("panelName");
    }
    
    public String getEmailSubject()
    {
    	return this.params.get("emailSubject");
    }
    
    /**
     * For each pair, the key form takes precedence over the name form, and values are split on |.
     * Only pName turns %20 into spaces; for example, "My%20Panel|B" gives ["My Panel", "B"].
     */
    public HashMap<String, String[]> getSelectorParams()
    {
        HashMap<String, String[]> result = new HashMap<String, String[]>();
		
        if (this.params.containsKey("psKey"))
            result.put("psKey", this.params.get("psKey").split("\\|"));
		else if (this.params.containsKey("psName"))
            result.put("psName", this.params.get("psName").split("\\|"));
        
        if (this.params.containsKey("pKey"))
            result.put("pKey", this.params.get("pKey").split("\\|"));
		else if (this.params.containsKey("pName"))
            result.put("pName", this.params.get("pName").replace("%20", " ").split("\\|"));
        
        return result;
    }
    
    public UrlType getType()
    {
        return this.type;
    }
    
    /**
     * Types that are handled in place, such as email, HTTP, refresh, logout and config links, as
     * well as unrecognized URLs, are reported as not navigable.
     */
    public boolean isNavigable()
    {
        return !(this.type == UrlType.URLTypeEmail
            || this.type == UrlType.URLTypeHTTP
            || this.type == UrlType.URLTypeExecuteRSD
            || this.type == UrlType.URLTypeRefresh
            || this.type == UrlType.URLTypeShare
            || this.type == UrlType.URLTypeUnknown
            || this.type == UrlType.URLTYPELogout
            || this.type == UrlType.URLTypeConfigLink);
    }
    
    public boolean shouldUseCache()
    {
        // True only when the useCache parameter is exactly "0"; a missing parameter gives false.
        return this.params.containsKey("useCache") && "0".equals(this.params.get("useCache"));
    }
    
    public Intent getViewIntent()
    {
        return this.buildViewIntent();
    }
    
    public Intent buildViewIntent()
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
    }
    
    /**
     * Parsing happens once here, so type and params reflect the URL as it was given, after
     * trimming.
     */
    public UrlHandler(String url)
    {
        this.parseUrl(url);
    }
}
