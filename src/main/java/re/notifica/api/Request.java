/*
 * Sends one JSON HTTP request and wraps the outcome in a Response, either blocking through execute
 * or through call, which hands the Request to a RequestAsyncTask. execute opens the connection and
 * sets the headers. Basic authorization is added when secure is set. For POST and PUT, it writes
 * the JSON body. It then parses the body or error body into the Response. Errors are stored on the
 * Response, not thrown. The connection is always disconnected.
 */
package re.notifica.api;

import android.os.Build;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;
import re.notifica.NotificareError;
import re.notifica.util.Log;

public class Request {

	private static final String TAG = "Notificare API Request";
	
	protected URL url;
	protected String method;
	protected Boolean secure;
	protected JSONObject content;
	protected Callback callback;
	protected RequestAsyncTask requestAsyncTask;
	
	public Request(URL url, String method, Boolean secure, JSONObject content, Callback callback) {
		this.url = url;
		this.method = method;
		this.secure = secure;
		this.content = content;
		this.callback = callback;
		
		disableConnectionReuseIfNecessary();
	}
	
	/**
	 * Sets a JVM-wide system property, so it affects every later HttpURLConnection in the process,
	 * not only this request.
	 */
	private void disableConnectionReuseIfNecessary() {
	    // Turn off HTTP keep-alive on platforms older than Froyo
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
	        System.setProperty("http.keepAlive", "false");
	    }
	}
	
	/**
	 * Built as "appName/appVersion Notificare/sdkVersion Android/osRelease" from values held by
	 * the shared instance.
	 */
	protected String getUserAgent() {
		final Notificare notificare = Notificare.shared();
		return new StringBuilder()
				.append(notificare.getApplicationName())
				.append("/")
				.append(notificare.getAppVersionName())
				.append(" ")
				.append("Notificare")
				.append("/")
				.append(notificare.getSDKVersionName())
				.append(" ")
				.append("Android")
				.append("/")
				.append(Build.VERSION.RELEASE)
				.toString();
	}
	
	/**
	 * The production property picks which key and secret pair is joined as key:secret and
	 * Base64-encoded for HTTP Basic auth.
	 */
	protected String buildAuthorizationHeader() {
		final Properties properties = Notificare.shared().getProperties();
		
		String keySecretPair = "";
		
		if (properties.getProperty("production").equals("true")) {
			keySecretPair = properties.getProperty("productionApplicationKey") + ":" + properties.getProperty("productionApplicationSecret");
		}
		else {
			keySecretPair = properties.getProperty("developmentApplicationKey") + ":" + properties.getProperty("developmentApplicationSecret");
		}
		
		byte[] keySecretBytes = keySecretPair.getBytes();
		
		// NO_WRAP keeps the encoded value on one line, as a header value must be.
		String base64 = Base64.encodeToString(keySecretBytes, Base64.NO_WRAP);
		
		return "Basic " + base64;
	}
	
	protected String buildContentTypeHeader() {
		return "application/json";
	}

	/**
	 * Returns null when there is no content, and execute then sends no body.
	 */
	protected byte[] buildPayload() {
		if (content != null) {
			String data = content.toString();
			Log.d(TAG, data);
			return data.getBytes();
		} else {
			return null;
		}
	}
	
	protected HttpURLConnection openConnection() throws IOException {
		if (url.getProtocol().equals("https")) {
			return (HttpsURLConnection) url.openConnection();
		} else {
			return (HttpURLConnection) url.openConnection();
		}
	}

	public Response execute() {
		HttpURLConnection connection = null;
		
		Response response = new Response();
		try {
			connection = openConnection();

			// Ten-second limit on establishing the connection only; reading the response is not
			// given a timeout here.
			connection.setConnectTimeout(10000);
		    connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("User-Agent", getUserAgent());
			connection.setRequestProperty("Content-Type", buildContentTypeHeader());
			connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
			connection.setRequestMethod(method);
			
			// secure is a Boolean object, so it is unboxed here.
			if (secure) {
				connection.setRequestProperty("Authorization", buildAuthorizationHeader());
			}

			if ("POST".equals(method) || "PUT".equals(method)) {
				byte[] payload = buildPayload();
				
				if (payload != null && payload.length > 0) {
					connection.setDoOutput(true);
					// Fixed-length mode streams the body with an exact Content-Length, so the
					// bytes written must match payload.length.
					connection.setFixedLengthStreamingMode(payload.length);
					connection.getOutputStream().write(payload);
				}
			}
			
			try {
				// getResponseCode or getInputStream throw IOException for error statuses, which
				// sends control to the error-stream branch below.
				response.setResponseCode(connection.getResponseCode());
				InputStream inputStream = connection.getInputStream();
				
				if (inputStream != null) {
					response.parseInputStream(inputStream);
				}
			} catch (IOException e) {
				try {
					InputStream inputStream = connection.getErrorStream();
					
					if (inputStream != null) {
						response.parseInputStream(inputStream);
						JSONObject errorData = response.getResponseData();
						// Expects the error body to hold an "error" string; if it does not, the
						// JSONException reaches the outer catch and is reported as an invalid JSON
						// response.
						response.setError(new NotificareError(errorData.getString("error"), response.getResponseCode()));
					} else {
						response.setError(new NotificareError("Network error"));
						e.printStackTrace();
					}
				} catch (NotificareError e1) {
					response.setError(e1);
				}
			}
			
		} 
		catch (JSONException e) {
			response.setError(new NotificareError("Invalid JSON response"));
		}
		catch (IOException e) {
			response.setError(new NotificareError("Network error"));
			e.printStackTrace();
		} 
		finally {
			// Runs on success and on every caught failure, so the socket is released whatever the
			// outcome.
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return response;
	}
	
	/**
	 * onStart runs before the request and onCompleted receives the Response afterwards; both are
	 * skipped when callback is null.
	 */
	public void call() {
		requestAsyncTask = new RequestAsyncTask() {

			@Override
			public void onPreExecute() {
				if (callback != null) {
					callback.onStart();
				}
			}

			@Override
			public void onPostExecute(Response response) {
				if (callback != null) {
					callback.onCompleted(response);
				}
				// Dropping the task reference after completion lets call be used again for a new
				// task.
				requestAsyncTask = null;
			}
		};
		
		requestAsyncTask.execute(this);
	}
}
