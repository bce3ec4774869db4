/*
 * Pairs a Huffman code value with its length in bits.
 */
package unnamed;

public final class HuffmanCode {
   public int code;
   public int bitLength;

   public HuffmanCode(int code, int bitLength) {
      this.code = code;
      this.bitLength = bitLength;
   }
}
