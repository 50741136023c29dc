/*
 * Base for requests to a JSON API. It holds the context, the credentials, the token and the
 * request id given at construction, and uses the URL given later to setRequestUrl as the request
 * URI. Its header hook runs the parent's headers first and then replaces the User-Agent and sets a
 * JSON content type.
 */
package com.selbero.azimov.services;

import android.content.Context;

import com.selbero.azimov.model.Cache;

import java.io.IOException;
import java.net.HttpURLConnection;

public abstract class JsonRequest extends HttpRequest
{	
	public static final String USER_AGENT = "ASIHTTPRequest";
	
	private Context mContext;
	/**
	 * Stays null until setRequestUrl is called. runRequest calls replaceAll on uri(), so it must
	 * be set before the task runs.
	 */
	private String mRequestUrl;
	private String mRequestId;
	private String mUsername;
	private String mPassword;
	private String mToken;
	
	public JsonRequest(Context context, String username, String password, String token, String requestId)
	{
		super();
		
		mContext = context;
		mUsername = username;
		mPassword = password;
		mToken = token;
		mRequestId = requestId;
	}
	
	public void setRequestUrl(String requestUrl)
	{
		mRequestUrl = requestUrl;
	}
	
	protected Context getContext()
	{
		return mContext;
	}
	
	protected String getRequestUrl()
	{
		return mRequestUrl;
	}
	
	protected String getRequestId()
	{
		return mRequestId;
	}
	
	protected String getUsername()
	{
		return mUsername;
	}
	
	protected String getPassword()
	{
		return mPassword;
	}
	
	protected String getToken()
	{
		return mToken;
	}
	
	// ------------------------------------------------------------------------
	// Proceed the request
	// ------------------------------------------------------------------------
	@Override public String uri() { return mRequestUrl; }
	
	@Override protected boolean onSendHeaders(HttpURLConnection conn) throws IOException
	{
		// Called first so the two headers below overwrite the parent's User-Agent.
		super.onSendHeaders(conn);
  	
		conn.setRequestProperty("User-Agent", USER_AGENT);
		conn.setRequestProperty("Content-Type", "application/json");
		
  	return false;
	}
	
	protected boolean saveStringToCache(String value, String key)
	{
		return Cache.saveString(value, key, false);
	}
}
