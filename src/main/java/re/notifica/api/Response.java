/*
 * Holds an API call's outcome: the HTTP status, the parsed JSON body and any NotificareError; the
 * request tests show that a success leaves the error null.
 */
package re.notifica.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.NotificareError;

public class Response {

	private int responseCode;
	private JSONObject responseData;
	private NotificareError error;

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public JSONObject getResponseData() {
		return responseData;
	}

	public NotificareError getError() {
		return error;
	}

	public void setError(NotificareError error) {
		this.error = error;
	}

	/**
	 * Reads the whole body and parses it as a JSON object: a read failure throws IOException, a
	 * body that is not a JSON object throws JSONException.
	 */
	public void parseInputStream(InputStream inputStream) throws IOException, JSONException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int count;
			// read returns -1 at the end of the stream; only count bytes are copied, since a read
			// may fill just part of the buffer.
			while ((count = inputStream.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
		} finally {
			// The stream is closed even when a read throws.
			inputStream.close();
		}
		// The body is decoded as UTF-8 only once all of it has been read, so a multi-byte
		// character split across two reads stays whole.
		responseData = new JSONObject(body.toString("UTF-8"));
	}
}
