/*
 * Fetches the text body of a URL into a ReturnData, by two separate paths. DownloadText sends a
 * GET through OpenHttpConnection, which sets headers and timeouts, keeps the first Set-Cookie
 * header, and returns a stream only for status 200; only the body is copied into the result.
 * downloadWithCookie sends a POST with a fresh Apache DefaultHttpClient and also fills in a Cookie
 * from that client's store. Both return null on failure rather than throwing.
 */
package com.pelnebex.deviant.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadText {
	
	private String TAG = "DownloadText";
	
	/**
	 * A URL whose connection is not HTTP, such as a file: URL, fails before the try. Inside the
	 * try, any exception, including a 5000 ms connect or read timeout, surfaces as the same
	 * IOException.
	 */
	private InputStreamCookie OpenHttpConnection(String strURL) throws IOException {
		InputStream inputStream = null;
		URL url = new URL(strURL);
		URLConnection conn = url.openConnection();
		InputStreamCookie result = new InputStreamCookie();
		if (!(conn instanceof HttpURLConnection))
			throw new IOException("Not an HTTP connection");
		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
			httpConn.setConnectTimeout(5000);
			httpConn.setReadTimeout(5000);
			httpConn.connect();
			// getResponseCode blocks until the status line arrives. The cookie is captured
			// whatever the status, but the stream is opened only for 200, so a 204 or 404 leaves
			// in null for the caller to test.
			int response = httpConn.getResponseCode();
			Map<String, List<String>> headerFields  = httpConn.getHeaderFields();
			List<String> cookieValues  = headerFields.get("Set-Cookie");
			// Take only the first cookie entry:
			if (cookieValues != null && cookieValues.size() > 0) {
			    result.cookieValue = cookieValues.get(0);
			}
			if (response == HttpURLConnection.HTTP_OK) {
				inputStream = httpConn.getInputStream();
			}
		} catch (Exception ex) {
			throw new IOException("Error connecting");
		}
		result.in = inputStream;
		return result;
	}
	
	/**
	 * These are non-static inner classes, so each instance is tied to a DownloadText; they only
	 * hold public fields.
	 */
	public class  InputStreamCookie {
		public String cookieValue;
		public InputStream in;
	}
	public class ReturnData {
		public String body;
		public Cookie cookie;
	}
	
	/**
	 * Each call builds its own client, so the cookie store holds only cookies set during this
	 * request. The loop overwrites data.cookie, leaving the last stored cookie, or null if there
	 * are none. A failed request, a missing entity or a read error returns null.
	 */
	public ReturnData downloadWithCookie(String url) {
		ReturnData data = new ReturnData();
        // Connect to the URL using the Apache HTTP client

        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
    
        HttpResponse response = null;
        try {
                // Both failures only print the trace, leaving response null so the method returns
                // null below.
                response = httpclient.execute(httppost);
        } catch (ClientProtocolException e2) {
                e2.printStackTrace();
        } catch (IOException e2) {
                e2.printStackTrace();
        }
        if(response!=null)
        {
                HttpEntity entity = response.getEntity();
                List<Cookie> cookies = httpclient.getCookieStore().getCookies();
                for (int i = 0; i < cookies.size(); i++) {
                	data.cookie = cookies.get(i);
                	Log.v(TAG, "cookie:" + data.cookie.getName());
                }
                
                
                if (entity != null) {


                	InputStream input = null;
                	try {
                		input = entity.getContent();
                	} catch (IllegalStateException e1) {
                		e1.printStackTrace();
                		return null;
                	} catch (IOException e1) {
                		e1.printStackTrace();
                		return null;
                	}
                	// No charset is given, so the bytes are decoded with the platform default.
                	InputStreamReader isr = new InputStreamReader(input);
                	
                	String readString = "";

                    // Each read fills up to 1024*1024 chars, and each chunk is appended until read
                    // returns -1 at the end of the stream.
                    int BUFFER_SIZE = 1024 * 1024 * 1;
                	
                    char[] inputBuffer = new char[BUFFER_SIZE];
                    int charRead;

                    try {
						while ((charRead = isr.read(inputBuffer)) > 0) {
						    // convert chars to String, append to the result string
						    String readString2 = String.copyValueOf(inputBuffer, 0, charRead);
						    readString += readString2;
	                    	inputBuffer = new char[BUFFER_SIZE];
						}
						input.close();
                    } catch (IOException e) {
						e.printStackTrace();
						return null;
					}

					// Releases the client's connections once the body has been fully read.
					httpclient.getConnectionManager().shutdown();
					data.body = readString;		
                	return data;
                } else {
                	return null;
                }
        }
        else return null;
	}
	
	/**
	 * This is a method, not a constructor, since it declares a return type. It returns null when
	 * the connection throws or the status is not 200. The cookie read by OpenHttpConnection is not
	 * copied, so data.cookie stays null.
	 */
	public ReturnData DownloadText(String URL) {
		Log.v("DATAURL:", URL);
		int BUFFER_SIZE = 2000;
		ReturnData data = new ReturnData();
		InputStreamCookie isc;
		try {
			isc = OpenHttpConnection(URL);
		} catch (IOException e1) {
			Log.v(TAG, "not-connected");
			e1.printStackTrace();
			return null;
		}
		// Responses other than 200 leave no stream to read
		if (isc.in == null) {
			return null;
		}
		InputStreamReader isr = new InputStreamReader(isc.in);
		String readString = "";
        char[] inputBuffer = new char[BUFFER_SIZE];
        int charRead;

        try {
        	// Reads in chunks of up to 2000 chars until the end of the stream.
        	while ((charRead = isr.read(inputBuffer)) > 0) {
        	    // convert chars to String, append to the result string
        	    String readString2 = String.copyValueOf(inputBuffer, 0, charRead);
        	    readString += readString2;
        		inputBuffer = new char[BUFFER_SIZE];
        	}
        	isc.in.close();						
    } catch (IOException e) {
		e.printStackTrace();
		return null;
	}
        
		data.body = readString;	
		
		return data;
	}
	
}
