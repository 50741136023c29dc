/*
 * Downloads a response body as a string for an HttpRequest and hands it to an OnStringListener
 * when the request finishes.
 */
package com.selbero.azimov.services;

import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class StringDownloader extends HttpRequest {
	
	private static final String TAG = "StringDownloader";
	
	private final String mUri;
	private final String mDescription;

	private String mResult = null;
	
	private OnStringListener mStringListener;
	
	public StringDownloader(final String uri, final String description, OnStringListener stringListener){
		mUri = uri;
		mDescription = description;
		mStringListener = stringListener;
	}
	
	public String uri()
	{
		return mUri;
	}
	
	public String description()
	{
		return mDescription;
	}
	
	public String result(){
		return mResult;
	}
	
	@Override
	public void onRead(HttpURLConnection conn) throws IOException
	{
		InputStream input = null;
		
		try
		{
			input = conn.getInputStream();
		}
		catch (IOException e)
		{
			Logger.e("StringDownloaderonRead()", "conn.getInputStream()" );
		}
		
		// If the stream could not be opened, mResult stays null.
		if (input != null)
		{				
			mResult = DataUtil.stringFromStream(input);	
		}

	}

	@Override
	protected void onFinish(boolean success) {
		// Always reports mResult with false, whether or not the request succeeded, so a failure
		// reaches the listener as a null string.
		if(mStringListener != null)
			mStringListener.onStringReady(mResult, false);
	}
	
}
