/*
 * Runs one HTTP exchange as a Task. run() stamps the start time and calls runRequest, then hands
 * its success flag to onFinish. runRequest opens the connection, lets subclasses add headers, and
 * writes any body that onWrite returns, either raw string bytes or a multipart form built from a
 * HashMap. It then stores the status code and message on the task and sends 200 and 204 responses
 * to the onReceiveHeaders and onRead hooks. The since_, mTimeElapsed and mResponse fields back the
 * running, time and response accessors.
 */
package com.selbero.azimov.services;

import android.graphics.Bitmap;
import android.os.Build;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.XomoAPI;
import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Logger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;

public abstract class HttpRequest extends Task
{
	private static final String TAG = "HttpRequest";
	// ------------------------------------------------------------------------
	// Properties
	// ------------------------------------------------------------------------
  public static String URI = "URI";
  public static String SINCE = "Since";
  public static String CODE = "Code";
  public static String RETURN = "Return";
  public static String TRANSPORT = "Transport";
  public static String TIME_MS = "Time (ms)";
  public static String POST = "Post";
  public static String RESPONSE = "Response";

  // ------------------------------------------------------------------------
	// Members
	// ------------------------------------------------------------------------
  private String transport_;
  /**
   * Null until run() first starts the request, so since() returns an empty string before then.
   */
  private Date since_;
  /**
   * Set only when the request finishes without an exception, so it stays null after a timeout or
   * an I/O failure.
   */
  private Long mTimeElapsed;
  
  /**
   * Held for the whole connect, write and read sequence, so one instance never runs two exchanges
   * at the same time.
   */
  protected final Object sync_ = new Object();
  
  /**
   * Holds the error body of the latest non-success response; it is cleared as soon as a new status
   * code arrives.
   */
  private String mResponse;
  
  // ------------------------------------------------------------------------
  // Constructors...
  // ------------------------------------------------------------------------
  public HttpRequest() { super(0);}
  public HttpRequest(int flags) { super(flags); }
  
  // ------------------------------------------------------------------------
  // Properties
  // ------------------------------------------------------------------------
	@Override public String uid() { return uri(); }
	public String description() { return "Http Request"; }
	
  /**
   * True from the start of run() until an elapsed time or an error message is recorded; runRequest
   * stores even a success message such as "OK" as the error message.
   */
  public final boolean running() { return since_ != null && mTimeElapsed == null && getErrorMessage() == null;}
  public final String since() { return since_ == null ? "" : DateUtil.datetime_to_iso(since_); }
  public final String time() { return mTimeElapsed == null ? "" : mTimeElapsed.toString(); }
  public final String transport() { return transport_ == null ? "" : transport_; }
  public final String response() { return mResponse == null ? "" : mResponse; }
  /**
   * Reads the error stream, which carries the body a server sends with a failure status.
   */
  protected final void save_response(HttpURLConnection conn)
  {
  	try
  	{
  		mResponse = new String(DataUtil.bytesFromStream(conn.getErrorStream()));
  	} 
  	catch(IOException e) { Logger.e(getClass().getSimpleName() + "+save_response()", e.toString()); }
  }
  
  public abstract String uri();
  /**
   * Only 200 and 204 count as success, so a 201 or any redirect code left in the error code is
   * reported as failed.
   */
  @Override public boolean failed() 
	{ 
		boolean isFailed;
		switch(getErrorCode())
		{
			case HttpURLConnection.HTTP_OK:
			case HttpURLConnection.HTTP_NO_CONTENT:
				isFailed = false;
				break;
			default:
				isFailed = true;
				break;
		}
		return isFailed;		
	}

  /**
   * Consulted only when onWrite returns a body; subclasses override it to send, for example, PUT.
   */
  protected String writeMethod() { return "POST"; }
  /**
   * Returning null sends no body and leaves the connection's default request method in place.
   */
  protected Object onWrite() throws IOException { return null; }

  /**
   * Returns true for 200 or 204, or whenever onResponseCode claims the response; returns false for
   * any other code and after any exception.
   */
  protected final boolean runRequest(boolean had_401)
  {
    boolean result = false;
    HttpURLConnection conn = null;
    // Only spaces are escaped, so "a b" becomes "a%20b"; any other character that is unsafe in a
    // URL passes through unchanged.
    String uri = uri().replaceAll(" ", "%20");
    
    // The keep-alive setting is a process-wide system property, so once set it applies to every
    // later connection as well.
    if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
    {
    	// Disable keep-alive on older platforms
    	System.setProperty("http.keepAlive", "false");
    }    
    
    try
    {
    	synchronized(sync_)
    	{
	      // The elapsed time measured from here covers the header setup, the body write, the
	      // connect and the body read.
	      long startTime = System.currentTimeMillis();
	      conn = (HttpURLConnection)(new URL(uri)).openConnection();
	      conn.setInstanceFollowRedirects(true);
	      // If either 15-second limit is exceeded, a SocketTimeoutException is thrown and handled
	      // by its own catch block below.
	      conn.setConnectTimeout(15000);
	      conn.setReadTimeout(15000);
				// Headers must be set before any output stream is opened, because getOutputStream
				// connects and HttpURLConnection rejects request properties after that.
				onSendHeaders(conn);
	      
      Object post = onWrite();
      if (post != null)
      {
      	// The request method is changed only when there is a body; otherwise the default method
      	// stays in place.
      	conn.setRequestMethod(writeMethod());
      	if (post instanceof HttpEntity)
      	{
      		String content_type = ((HttpEntity)post).getContentType().getValue();
      		conn.setRequestProperty("Content-Type", content_type);
      	}
      	// Required before getOutputStream may be called for either body form below.
      	conn.setDoOutput(true);
  			byte[] data = null;
      	// The string is encoded with the platform default charset.
      	if (post instanceof String) data = ((String)post).getBytes();
      	else if (post instanceof HttpEntity) {} // HttpEntity bodies are not written
      	else if (post instanceof HashMap<?, ?>)
      	{
        	// Set before getOutputStream, which connects, since headers cannot be added
        	// afterwards.
        	conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDRY);
        	DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
        	// Opens with "--**********". Each part helper writes CRLF, its headers and data, then
        	// "\r\n--**********". The trailing "--" and CRLF below turn the last delimiter into
        	// the closing "--**********--\r\n".
        	outputStream.writeBytes(TWO_HYPHENS);
        	outputStream.writeBytes(BOUNDRY);
        	for (@SuppressWarnings("rawtypes") Map.Entry pairs : ((HashMap<String, Object>)post).entrySet())
        	{
        		String key = (String)pairs.getKey();
        		Object val = pairs.getValue();
        		// Values that are neither a Bitmap nor a String are skipped without any output.
        		if (val instanceof Bitmap) addImageToOutputStream(outputStream, key, (Bitmap)val);
        		else if (val instanceof String) addStringToOutputStream(outputStream, key, (String)val);
        	}

        	// closing delimiter
        	outputStream.writeBytes(TWO_HYPHENS);
        	outputStream.writeBytes(LINEEND);
        	outputStream.flush();
          outputStream.close();
      	}      
      	if (data != null) conn.getOutputStream().write(data);
      }

	    // Make the request
	    conn.connect();

	    // Did we get an ok response?
	    int response_code = conn.getResponseCode();
			// The code and message are stored even on success, so failed() and running() see every
			// outcome.
			setErrorCode(response_code);
			setErrorMessage(conn.getResponseMessage());
			
			// Cleared so that response() shows only the error body of this attempt.
			mResponse = null; // reset

	    // When a subclass claims the code, the default handling below is skipped entirely,
	    // including saving the error body and logging.
	    if (onResponseCode(response_code, conn)) result = true; // "Don't bother reading" -- just return true
	    else switch(response_code)
	    {
	    	case HttpURLConnection.HTTP_OK:
	    	case HttpURLConnection.HTTP_NO_CONTENT:
	    	{
	    		// read header fields and content
	    		if(onReceiveHeaders(conn)) onRead(conn);
	    		result = true;
	    		break;
	    	}
	    	default:
	    	{
	    		// The error body is kept so callers can read it through response().
	    		save_response(conn);
	  			Logger.e(getClass().getSimpleName(), "Accessing " + uri + ": HTTP Error " + getErrorCode() + " " + getErrorMessage());
	    		break;
	    	}
	    }
	    // Reached only when nothing above threw, which is why mTimeElapsed can stay null.
	    mTimeElapsed = System.currentTimeMillis() - startTime;
    	}
    }
    catch(SocketTimeoutException e)
    {
    	// SocketTimeoutException is a subclass of IOException, so this block must come before the
    	// general IOException handler.
    	e.printStackTrace();
      Logger.e(getClass().getSimpleName(), "msg: timed out runRequest( " + uri + " ), throw: " + e);
      setErrorMessage("Connection timed out");
    }
    catch(IOException e)
    {
    	e.printStackTrace();
    	Logger.e(getClass().getSimpleName(), "msg: IOException downloading " + uri + ", throw: " + e);
    	setErrorMessage(e.toString());
    }
	  catch(Throwable t)
	  {
      Logger.e(getClass().getSimpleName(), "msg: runRequest( " + uri + " ), throw: " + t);
      setErrorMessage(t.getMessage());
      // conn is assigned only after openConnection succeeds, so a message-less Throwable thrown
      // before that point is recorded as "Timed out".
      if(conn == null && getErrorMessage() == null) setErrorMessage("Timed out");
	  }
	  finally
	  {
	  	// Runs on every path, including after an exception.
	  	if(conn != null) conn.disconnect();
	  }
	  
    return result;
  }
  
	/**
	 * Writes one file part: the headers, then the bitmap compressed straight into the stream as
	 * JPEG at quality 100, then the next boundary. A key of "photo" is sent with the file name
	 * "photo.jpg".
	 */
	private void addImageToOutputStream(DataOutputStream stream, String key, Bitmap b)
	{
		String contentDisposition = "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + ".jpg\"";
		StringBuffer buf = new StringBuffer();
		buf.append(LINEEND);
		buf.append(contentDisposition);
		buf.append(LINEEND);
		buf.append(LINEEND);

		try 
		{
			stream.writeBytes(buf.toString());
			b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
	
			stream.writeBytes(LINEEND);
			stream.writeBytes(TWO_HYPHENS);
			stream.writeBytes(BOUNDRY);

		} 
		catch (IOException e) { e.printStackTrace(); }
	};

	/**
	 * Builds the whole text part, headers, value and next boundary, in a buffer and writes it in a
	 * single call.
	 */
	private void addStringToOutputStream(DataOutputStream stream, String key, String value)
	{
		String contentDisposition = "Content-Disposition: form-data; name=\"" + key + "\";";
		StringBuffer buf = new StringBuffer();
		buf.append(LINEEND);
		buf.append(contentDisposition);
		buf.append(LINEEND);
		buf.append(LINEEND);
		buf.append(value);
		buf.append(LINEEND);
		buf.append(TWO_HYPHENS);
		buf.append(BOUNDRY);

		try { stream.writeBytes(buf.toString()); } 
		catch (IOException e) { e.printStackTrace(); }
	}
	
	// Properties for writing a multi-part request
  private static final String TWO_HYPHENS = "--";
  private static final String LINEEND     = "\r\n";
  /**
   * Under the multipart format the boundary must not occur inside any part's data.
   */
  private static final String BOUNDRY     = "**********";

  @Override
  public final void run()
  {
    // Stamped before the request starts, so running() turns true while it is in progress.
    since_ = new Date();

		boolean success = runRequest(false);
    
    onFinish(success);
  }
  
  // ------------------------------------------------------------------------
  // Methods
  // ------------------------------------------------------------------------
  protected boolean onSendHeaders(HttpURLConnection conn) throws IOException
  {
  	conn.setRequestProperty("User-Agent", XomoAPI.USER_AGENT);
  	conn.setRequestProperty("Accept", "*/*");
  	// A resource flag decides whether to ask the server for an uncompressed body.
  	if(Model.CONTEXT.getResources().getBoolean(R.bool.httpUrlConnection_identity)) conn.setRequestProperty("Accept-Encoding", "identity");
  	
		return false;
  }
  
	/**
	 * Sends the credentials as "Basic " plus the Base64 of "user:password", so "a" and "b" give
	 * "Basic YTpi". It must be called before the connection connects, for example from
	 * onSendHeaders.
	 */
	protected void set_basic_auth(HttpURLConnection conn, String user_name, String password) throws IOException
	{		
	    String creds = user_name + ":" + password;
	    String base64 = new String(Base64.encodeBase64(creds.getBytes()));
	    String auth = "Basic " + base64;
	    conn.setRequestProperty("Authorization", auth);
	}

  protected void onPost(HttpURLConnection conn) throws IOException { }
  
  /**
   * Returning true marks the exchange as successful and skips the reading and error handling in
   * runRequest.
   */
  protected boolean onResponseCode(int response_code, HttpURLConnection conn) throws IOException { return false; }
  
  protected boolean onReceiveHeaders(HttpURLConnection conn) throws IOException { return true; }
  
  protected void onRead(HttpURLConnection conn) throws IOException {}
  
  protected Bitmap image() { return null; }
  
  /**
   * Reads the whole success body into a string using the default charset, and closes the stream
   * even if reading throws.
   */
  protected String read_string(HttpURLConnection conn) throws IOException
  {
  	InputStream input = null;
  	try
  	{
  		input = conn.getInputStream();
  		byte[] data = DataUtil.bytesFromStream(input);
    	return new String(data);
  	}
  	finally
  	{
  		if(input != null)
  		{
  			try { input.close(); } catch (IOException e) { e.printStackTrace(); }
  		}
  	}
  	
  }
}
