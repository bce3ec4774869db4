package unnamed;

/**
 * <p>A checked exception with an optional error message.</p>
 * 
 *
 */
public final class ArchiveException extends Exception {

	/**
	 * <p>constructor without any parameters</p>
	 */
	public ArchiveException() {
		// Leaves the detail message null; use the String constructor to carry text.
		super();
	}

	/**
	 * <p>constructor with a String parameter representing the error message</p>
	 * @param message
	 */
	public ArchiveException(String message) {
		super(message);
	}
}
