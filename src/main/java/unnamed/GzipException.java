package unnamed;

/**
 * <p>A checked exception with an optional error message, the base of the errors met while
 * reading a gzip entry.</p>
 */
public class GzipException extends Exception {

	/**
	 * Without a message, getMessage returns null.
	 */
	public GzipException() {
		super();
	}

	public GzipException(String message) {
		super(message);
	}
}
