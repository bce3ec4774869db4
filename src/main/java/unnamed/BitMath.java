package unnamed;

/** Provides basic integral math constructs. */
public final class BitMath {
	
	private BitMath() {}
	
	/** @param n exponent
	 * @return 2^n */
	public static int powerOfTwo(int n) {
		int result = 1;
		for (int i=0; i<n; i++) {
			// The value doubles on each pass. A value of n of 31 or more overflows int.
			result += result;
		}
		return result;
	}
	
	/** @param n number of low-order bits
	 * @return n low-order bits set */
	public static int lowBitMask(int n) {
		int mask = 0;
		for (int i=0; i<n; i++) {
			// Each pass shifts in one set bit, so n = 3 gives 0b111.
			mask <<= 1; ++mask;
		}
		return mask;
	}
}// BitMath
