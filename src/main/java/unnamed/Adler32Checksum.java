package unnamed;

/**
 * <p>This is the class for the calculation of the checksum of the uncompressed data.
 * checksum is used for comparing the integrity of the data</p>
 * <p>checksum = s2 * 2^16 + s1</p>
 * 
 *
 */
public final class Adler32Checksum {
	// variable for the checksum
	public long checksum = 1L;
	
	/**
	 * <p>This method takes the byte array and updates the checksum with it</p>
	 * @param data : contains the data
	 * @param start : starting point
	 * @param length : length of the array
	 */
	public final void update(byte[] data, int start, int length) {
		// Both sums stay below 65521, so each fits in its 16-bit half of checksum.
		long s1 = checksum & 0x0000FFFFL; // low 16 bits of the checksum
		long s2 = (checksum >> 16) & 0x0000FFFFL; // high 16 bits of the checksum
		final int end = start + length;
		for (int i = start; i < end; i++) {
			// update s1 and s2 for each (unsigned) byte of the array 'data'
			s1 = (s1 + (data[i] & 0xFF)) % 65521L;
			s2 = (s2 + s1) % 65521L;
		} 
		// Example: from the initial 1, the single byte 97 gives s1 = 98, s2 = 98, checksum
		// 6422626.
		checksum = (s2 << 16) + s1; // final calculation of the checksum
	}
}
