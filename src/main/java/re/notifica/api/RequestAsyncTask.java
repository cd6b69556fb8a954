/*
 * Only the first Request given to execute() is run; any further ones are ignored.
 */
package re.notifica.api;

import android.os.AsyncTask;

/**
 * Runs a Request's execute() off the main thread and hands its Response to onPostExecute.
 */
public class RequestAsyncTask extends AsyncTask<Request, Void, Response> {

	@Override
	protected Response doInBackground(Request... requests) {
		return requests[0].execute();
	}
}
