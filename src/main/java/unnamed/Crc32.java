/*
 * Computes the reflected CRC-32 of bytes fed through update, using a 256-entry table built when
 * the class loads; crc holds the finished, inverted value between calls.
 */
package unnamed;

public final class Crc32 {
   private int crc = 0;
   private static int[] crcTable = buildTable();

   // table for the reflected CRC-32 polynomial 0xEDB88320
   private static int[] buildTable() {
      crcTable = new int[256];

      for(int n = 0; n < 256; ++n) {
         int c = n;

         for(int k = 8; --k >= 0;) {
            if((c & 1) != 0) {
               // The unsigned shift keeps the sign bit from spreading.
               c = 0xEDB88320 ^ c >>> 1;
            } else {
               c >>>= 1;
            }
         }

         crcTable[n] = c;
      }

      return crcTable;
   }

   public final long getValue() {
      // Widens without sign so the checksum reads as an unsigned 32-bit value.
      return (long)this.crc & 0xFFFFFFFFL;
   }

   public final void update(int bval) {
      int c = ~this.crc;
      // Takes the table entry for the low byte xor the input and combines it with the upper 24
      // bits.
      c = crcTable[(c ^ bval) & 255] ^ c >>> 8;
      this.crc = ~c;
   }

   public final void update(byte[] buf, int off, int len) {
      int c = ~this.crc;

      while(--len >= 0) {
         c = crcTable[(c ^ buf[off++]) & 255] ^ c >>> 8;
      }

      this.crc = ~c;
   }
}
