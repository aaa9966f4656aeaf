/*
 * Adds only constructors that pass messages to SafeException, which escapes any control
 * characters.
 */
package errors;

public class DetailedSafeException extends SafeException {
	public DetailedSafeException() {
		super();
	}

	public DetailedSafeException(String message) {
		super(message);
	}

	public DetailedSafeException(String message, Throwable cause) {
		super(message, cause);
	}
}
