/*
 * Delivers one outcome: the result to onSuccess, or a NotificareError to onError.
 */
package re.notifica;

public interface NotificareCallback<T> {

	void onSuccess(T result);

	void onError(NotificareError error);
}
