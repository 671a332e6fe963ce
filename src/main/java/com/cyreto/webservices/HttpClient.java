package com.cyreto.webservices;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClient {
	
	/**
	 * @param URL - target remote location
	 * @param urlEncodedEntity - Encoded data to be send to server
	 * @return Returns server object in plain string 
	 */
	public static String SendHttpPost1(String URL, UrlEncodedFormEntity urlEncodedEntity) 
	{
		// Starts the attempt count at 0.
		return SendHttpPost1(URL, urlEncodedEntity, 0);
	}

	/**
	 * Unlike SendHttpPost there is no status check, so the body is returned for any status code.
	 */
	private static String SendHttpPost1(String URL, UrlEncodedFormEntity urlEncodedEntity, int connectAttempt) 
	{
		DefaultHttpClient httpclient = null;
		HttpPost httpPostRequest;
		
	
		try {


             httpclient = new DefaultHttpClient();
			httpPostRequest = new HttpPost(URL);
			// Sends the body at once instead of waiting for a 100 Continue reply.
			httpPostRequest.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			
			//Post Data
			httpPostRequest.setEntity(urlEncodedEntity);
			HttpResponse httpResponse = httpclient.execute(httpPostRequest);
			
			/* Extracting response message */
			
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				InputStream instream=entity.getContent();
			String	result = convertStreamToString(instream);
				// drop a leading character that precedes the JSON object
				if (result.charAt(0) != '{') {
					// Only one character is removed: "x{}" becomes "{}". An empty body makes
					// charAt(0) throw, which is handled like a network error.
					StringBuilder sb = new StringBuilder(result);
					sb.deleteCharAt(0);
					result = sb.toString();
				}
				
				instream.close();
				return result;
			}
		} catch (Exception e) {
			// Attempts 0 to 4 each start one more call, so there are at most six posts in total;
			// attempt 5 only logs.
			if(connectAttempt<5)
			{
				connectAttempt=connectAttempt+1;
				Log.i("connectAttempt","No. of attempt is "+connectAttempt);
				return SendHttpPost1(URL, urlEncodedEntity, connectAttempt);
			}
			else
			{
				Log.d("HttpClient","Error while communicating webservice from " + URL);
			}
			e.printStackTrace();
		} finally {
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		return null;
	}
	/**
	 * @param URL - target remote location
	 * @param urlEncodedEntity - Encoded data to be send to server
	 * @return Returns server object in plain string 
	 */
	public static String SendHttpPost(String URL, UrlEncodedFormEntity urlEncodedEntity) 
	{
		return SendHttpPost(URL, urlEncodedEntity, 0);
	}

	private static String SendHttpPost(String URL, UrlEncodedFormEntity urlEncodedEntity, int connectAttempt) 
	{
		String result = null;
		// Each call makes its own client, and the finally block closes it on every path.
		AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Android");
		HttpPost httpPostRequest ;
		httpPostRequest = new HttpPost(URL);
		try 
		{
			httpPostRequest.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			
			//Post Data
			httpPostRequest.setEntity(urlEncodedEntity);
			//Making server call
			// The request's own params, so the expect-continue setting above is kept.
			HttpParams httpParameters = httpPostRequest.getParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 5000;
			// 5000 ms, 5 seconds, for both the connect and the read timeout.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			long t = System.currentTimeMillis();
			HttpResponse httpResponse = httpclient.execute(httpPostRequest); 
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			/* checking response */
			if (statusCode != 200) 
			{
				// A non-200 status returns null without a retry.
				Log.w("HttpClient","Error " + statusCode + " while communicating webservice.");
				return null;
			}
			Log.i("HttpClient","HTTPResponse received in [" + (System.currentTimeMillis() - t) + "ms]");
			/* Extracting response message */
			
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				InputStream instream = null;
				try {
					instream = entity.getContent();
					result = convertStreamToString(instream);
					// drop a leading character that precedes the JSON object
					if (result.charAt(0) != '{') {
						StringBuilder sb = new StringBuilder(result);
						sb.deleteCharAt(0);
						result = sb.toString();
					}
					connectAttempt=0;
					instream.close();
				} finally {
					if (instream != null) {
						instream.close();
					}
					// consumeContent releases the connection even if reading failed.
					entity.consumeContent();
				}
			}

		} catch (Exception e) {
			// abort releases the connection before the retry opens a new client.
			httpPostRequest.abort();
			if(connectAttempt<5)
			{
				connectAttempt=connectAttempt+1;
				Log.i("connectAttempt","No. of attempt is "+connectAttempt);
				return SendHttpPost(URL, urlEncodedEntity, connectAttempt);
			}
			else
			{
				Log.d("HttpClient","Error while communicating webservice from " + URL);
			}
			e.printStackTrace();
			return null;
		} finally {
			if (httpclient != null) {
				httpclient.close();
			}
			
		}
		return result;
	}
	/**
	 * Appends "\n" after every line, including the last, so "{}" becomes "{}\n" and "\r\n" becomes
	 * "\n". Uses the platform default charset. On IOException it returns what was read so far, and
	 * it always closes the stream.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
