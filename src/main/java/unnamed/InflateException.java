package unnamed;

/**
 * <p>This is the class represents the exceptions caught in the process of decompression of data</p>
 * 
 *
 */
public final class InflateException extends GzipException {

	/**
	 * Specialises GzipException for errors met while decoding deflate data.
	 */
	public InflateException() {
		super();
	}

	public InflateException(String message) {
		super(message);
	}
}
