package unnamed;

/**
 * This is a named exception type with no added state.
 */
public final class Token extends ArchiveException2 {
	public Token() {
		super();
	}

	public Token(String s) {
		super(s);
	}
}
