/*
 * Request calls onStart before call() returns and calls onCompleted later with the Response.
 */
package re.notifica.api;

public interface Callback {

	void onStart();

	void onCompleted(Response response);
}
