package unnamed;

/**
 * Looks up a file extension in a list of extensions, ignoring case.
 */
public final class ExtensionMatcher {

	/** Returns whether ext is one of exts. */
	public static boolean matches(String ext, String[] exts) {
		return indexOf(ext, exts) != -1;
	}

	/** Returns the index of ext in exts, or -1 when it is none of them. */
	public static int indexOf(String ext, String[] exts) {
		for (int i = 0; i < exts.length; i++) {
			// Entries of exts must not be null, but a null ext is allowed and matches none. With
			// duplicates, the first index wins.
			if (exts[i].equalsIgnoreCase(ext))
				return i;
		}
		return -1;
	}
}
