package unnamed;

/** Holder of a pair of integer values. */
public final class IntPair {
	/**
	 * The two fields are public and mutable, so they can be updated in place.
	 */
	public int first, second;

	public IntPair(int k1, int k2) {
		this.first = k1;
		this.second = k2;
	}
}
