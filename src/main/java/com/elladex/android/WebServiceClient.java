/*
 * Sends HTTP requests and returns the response body as one string. doGet only reads; doPost sends
 * JSON, can stamp it with the session key and auth token, and maps non-200 replies to faults. On
 * session or token errors doPost renews the session or token and calls itself again, limited by a
 * per-instance failure counter.
 */
package com.elladex.android;

import android.content.Context;
import android.util.Log;

import com.facebook.Session;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceClient {

	private static final String TAG = "WebServiceClient";

	private Context context;
	/**
	 * Counts renewal retries for both codes 99 and 94 together. It resets only on an HTTP_OK
	 * reply, so after a failed chain of retries this instance makes no further retries until some
	 * request succeeds.
	 */
	private int mFailedCount = 0;

	public WebServiceClient(Context context)
	{
		// The application context is what the retry paths pass on to WebServiceHandler.
		this.context = context.getApplicationContext();
	}
    public String doGet(String uri) throws IOException {

    	InputStream is = null;
    	BufferedReader br = null;

     	URL url = new URL(uri);
     	HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

	    try
	    {
	    	is = new BufferedInputStream(urlConnection.getInputStream());

     	    // readLine drops line terminators, so the returned body is every line joined with no
     	    // separators.
     	    br = new BufferedReader(new InputStreamReader(is));

     	    StringBuilder sb = new StringBuilder();
     	    String inputLine;

     	    // read the entire resulting stream to the string builder
     	    while ((inputLine = br.readLine()) != null)
     	    	sb.append(inputLine);

	    	return sb.toString();
		}
		finally
		{
			// Close failures are only logged, so they never replace the returned body or an
			// exception already in flight.
			try
			{
				if (is != null)
				{
					is.close();
				}
			}
			catch (IOException err)
			{
				Log.i(TAG, "Error closing BufferedInputStream");
			}

			try
			{
				if (br != null)
				{
					br.close();
				}
			}
			catch (IOException err)
			{
				Log.i(TAG, "Error closing BufferedReader");
			}

			urlConnection.disconnect();
		}
    }


    public String doPost(String uri, JSONObject json, boolean addSession, boolean addToken)
    	throws JSONException, IOException, WebServiceHandler.WebFaultException, WebServiceHandler.SessionException {
    	String jsonStr;

    	InputStream is = null;
    	BufferedReader br = null;
    	String response;

    	// The session key is read from the runner, so a session must already be loaded. Because
    	// json is changed in place, a retry re-puts "sk" and "tk" and overwrites the old values
    	// with the renewed ones.
    	if(addSession == true)
    	{
    		json.put("sk", EllaDexRunner.getInstance().getSession().SessionKey);
    	}

    	if(addToken == true)
    	{
    		// With no current token, "tk" is sent as an empty string, not left out.
    		json.put("tk", Globals.CurrentAuthToken != null ? Globals.CurrentAuthToken.Token : "");
    	}

     	URL url = new URL(uri);
     	HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

     	try
    	{
     		urlConnection.setDoInput(true);
     	    urlConnection.setDoOutput(true);
     	    urlConnection.setUseCaches(false);
     	    urlConnection.setRequestProperty("Accept", "application/json");
     	    urlConnection.setRequestProperty("Content-Type", "application/json"); // Set request content type as json as we are sending json data.
     	    urlConnection.setRequestMethod("POST"); // Set the request method to POST.

     	    jsonStr = json.toString();
         	byte[] postDataBytes = jsonStr.getBytes("UTF-8"); // Convert json to string, and then to bytes to send the data as UTF-8.
         	// set the content length in the header, then write to connection output stream.
         	urlConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
         	urlConnection.getOutputStream().write(postDataBytes);

         	// For error statuses getInputStream throws, so the error stream is read instead. It
         	// may be null, which leaves response as "".
         	try {
	         	// Read from getInputStream if server responds with 200 status code
         		is = urlConnection.getInputStream();
         	} catch(IOException e) {
         		// read from getError Stream if server responds with a non 200 status code
         		is = urlConnection.getErrorStream();
         	}

         	response="";
         	if (is != null)
         	{
	         	br = new BufferedReader(new InputStreamReader(is));

	     	    StringBuilder sb = new StringBuilder();
	     	    String inputLine;

	     	   // read the entire resulting stream to the string builder
	     	    while ((inputLine = br.readLine()) != null) {
	     	    	sb.append(inputLine);
	     	    }

	     	    response = sb.toString();
         	}

     	    if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
     	    {
	     	   	mFailedCount = 0;
	    	    return response; // Return the response string
     	    }
     	    else
     	    {
     	    	JSONObject jresult;

     	    	try
	     		{
	     	    	Log.d(TAG, "Exception from WebService, response: " + response);
     	    		// An empty or non-JSON body throws JSONException, which the outer catch turns
     	    		// into an IOException carrying the HTTP status message.
     	    		jresult = new JSONObject(response);

     	    		if(jresult.has("Code") == false)
     	    		{
        	    		throw new IOException( urlConnection.getResponseMessage());
     	    		}
     	    		else
     	    		{
     	    			int resultCode;

     	    			String message = "";
     	    			if(jresult.has("Message") == true)
     	    			{
     	    				message = jresult.getString("Message");
     	    			}

     	    			try
     	    			{
     	    				// If "Code" is not an integer, the fault is raised with code -1 but
     	    				// keeps any message read above.
     	    				resultCode = jresult.getInt("Code");
     	    			}
     	    			catch (JSONException ignored)
     	    			{
     	    				throw new WebServiceHandler.WebFaultException(-1, message);
     	    			}

     	    			// 99: session expired, renew the session and retry (at most twice)
     	    			if(resultCode == 99 && mFailedCount < Constants.WEBSERVICE_MAX_SESSION_RETRIES)
     	    			{
     	    				// Example with a limit of 2: the first 99 sets the count to 1 and
     	    				// retries, and a second 99 sets it to 2 and retries. A third 99 fails
     	    				// the check and throws WebFaultException(99, message), so three
     	    				// requests are sent in total.
     	    				mFailedCount++;
     	    				EllaDexRunner.getInstance().setSession(new WebServiceHandler(context).GetSession());
     	    				return doPost(uri, json, addSession, addToken);
     	    			}
     	    			// 94: auth token rejected, re-authenticate via Facebook and retry (at most twice)
     	    			else if(resultCode == 94 && mFailedCount < Constants.WEBSERVICE_MAX_SESSION_RETRIES)
     	    			{
     	    				mFailedCount++;
     	    				// The new token is stored globally, so the retried call picks it up
     	    				// when it re-puts "tk".
     	    				Globals.CurrentAuthToken = new WebServiceHandler(context).AuthenticateUserUsingFacebookCredentials(Session.getActiveSession(), Globals.FBUser, true);
     	    				return doPost(uri, json, addSession, addToken);
     	    			}
     	    			else
     	    			{
          	    			throw new WebServiceHandler.WebFaultException(resultCode, message);
     	    			}
     	    		}
     	    	}
     	    	catch (JSONException err)
     	    	{
    	    		throw new IOException( urlConnection.getResponseMessage());
     	    	}
     	    }
     	}
		finally
		{
			try
			{
				if (is != null)
				{
					is.close();
				}
			}
			catch (IOException err)
			{
				Log.i(TAG, "Error closing BufferedInputStream");
			}

			try
			{
				if (br != null)
				{
					br.close();
				}
			}
			catch (IOException err)
			{
				Log.i(TAG, "Error closing BufferedReader");
			}

			// A recursive retry closes its own connection in its own finally. This one is closed
			// only after that call returns.
			urlConnection.disconnect();
		}
    }
}
