/*
 * Extends RuntimeException, so it can be thrown unchecked or passed to onError; the one-argument
 * constructor chains with response code 0.
 */
package re.notifica;

/**
 * An error of the library or of its remote API, with the HTTP status where the server gave one
 * (0 otherwise).
 */
public class NotificareError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int responseCode;

	public NotificareError(String message) {
		this(message, 0);
	}

	public NotificareError(String message, int responseCode) {
		super(message);
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
