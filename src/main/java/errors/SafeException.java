package errors;

/**
 * For robust error messages, thrown exceptions are sanitized of control characters.
 */
public class SafeException extends Exception {

	public SafeException() {
		super();
	}

	public SafeException(String message) {
		super(escapeControlChars(message));
	}

	public SafeException(String message, Throwable cause) {
		super(escapeControlChars(message));
		initCause(cause);
	}

	/**
	 * @param message String to be used, may or may not contain characters which should be escaped.
	 */
	static String escapeControlChars(String message) {
		// The message must not be null, since toCharArray is called on it directly.
		char[] messageChars = message.toCharArray();
		int i = 0;
		// The scan stops at the first character below space. Reaching the end means nothing needs
		// escaping.
		for (; i < messageChars.length && messageChars[i] >= ' '; ++i);
		if (i == messageChars.length) {
			return message;  // Fast return if no escape is necessary.
		}

		// Doubled capacity leaves room for escapes, which lengthen the text.
		StringBuilder sb = new StringBuilder(messageChars.length * 2);
		for (i = 0; i < messageChars.length; ++i) {
			char ch = messageChars[i];
			if (ch < ' ') {
				// Each control character becomes [0xNN] with two hex digits, e.g. tab (9) gives
				// [0x09] and 27 gives [0x1b].
				sb.append("[0x");
				String hexValue = Integer.toHexString(ch);
				if (hexValue.length() == 1) {
					sb.append("0");
				}
				sb.append(hexValue);
				sb.append("]");
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
