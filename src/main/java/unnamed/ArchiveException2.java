package unnamed;

/**
 * <p>A checked exception with an optional error message, the base of the errors met while
 * reading a gzip entry.</p>
 */
public class ArchiveException2 extends Exception {

	public ArchiveException2() {
		super();
	}

	public ArchiveException2(String message) {
		super(message);
	}
}
