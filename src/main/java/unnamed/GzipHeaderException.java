package unnamed;

/**
 * Thrown when a gzip header is not one that readGzipEntry can read.
 */
public final class GzipHeaderException extends GzipException {
	/**
	 * Catching GzipException also catches these header errors.
	 */
	public GzipHeaderException() {
		super();
	}

	public GzipHeaderException(String s) {
		super(s);
	}
}
