/*
 * Fetches a URL as a string and routes it to an OnStringRequestListener as either a success or an
 * error.
 */
package com.selbero.azimov.services;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

public class StringRequest extends HttpRequest {
	
	public static final String TAG = "StringRequest";
		
	String mUrl;
	
	OnStringRequestListener mListener;
	
	public interface OnStringRequestListener {
	    void onSuccess(String result);
	    void onError(String result);
	}
	
	public StringRequest(final String url, OnStringRequestListener listener){
		mUrl = url;
		mListener = listener;
	}
	
	public String uri()
	{
		return mUrl;
	}
	
    @Override
    protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
    
    	super.onSendHeaders(conn);
 
    	return false;
    }

	@Override
	protected void onRead(HttpURLConnection conn) throws IOException {

    	// A null body goes to onError; any other body, even an empty one, goes to onSuccess.
    	String xmlString = read_string(conn);
    	
        if (mListener != null) {
            if (xmlString == null) {
            	mListener.onError(null);
            } else {
            	mListener.onSuccess(xmlString);
            }
        }
	}
	
	@Override
	protected void onFinish(boolean success) {
		// A failed request also reaches the listener as onError(null) and is logged as a network
		// problem.
		if (!success) {
			Log.d(TAG, "No network connection");
			if (mListener != null)
				mListener.onError(null);
		}
	}
	
}
