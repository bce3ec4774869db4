/*
 * Reads a byte stream bit by bit, lowest bit of each byte first, keeping one byte read ahead in
 * currentByte. bitIndex counts the bits of that byte already used. readBit, readBits and
 * readReversedBits consume bits, while read and readBytes skip the rest of a partly used byte and
 * go on from a byte boundary.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class BitInputStream extends InputStream {
   private InputStream source;
   /**
    * Ranges from 0 to 8; at 8 the byte is used up, and the next bit read loads a new one.
    */
   private int bitIndex = 0;
   private int currentByte = 0;
   private int bytesRead = 0;

   public BitInputStream(InputStream in) throws IOException {
      this.source = in;
      // Primes the look-ahead byte so the first bit needs no read of its own.
      this.currentByte = in.read();
   }

   public final int readBit() throws IOException {
      if (this.bitIndex > 7) {
         this.currentByte = this.source.read();
         ++this.bytesRead;
         this.bitIndex = 0;
      }

      // Isolates bit number bitIndex and moves it down to bit 0, giving 0 or 1.
      int result = (this.currentByte & BitMath.powerOfTwo(this.bitIndex)) >>> this.bitIndex;
      ++this.bitIndex;
      return result;
   }

   public final int readBits(int n) throws IOException {
      int result;
      if (n == 1) {
         return this.readBit();
      } else if (n <= 8 - this.bitIndex) {
         // The bits fit in the current byte: e.g. currentByte 0xB4, bitIndex 2 and n 3 give 0xB4
         // >> 2 = 0b101101, whose low 3 bits are 0b101 = 5.
         result = this.currentByte >> this.bitIndex & BitMath.lowBitMask(n);
         this.bitIndex += n;
         return result;
      } else {
         // remaining bits of the current byte, then whole bytes, then the leading bits of the last byte
         result = 8 - this.bitIndex;
         // E.g. bitIndex 5 and n 14: 3 bits remain here, then fullBytes is 1 and secondBits is 3,
         // combined as last << 11 | middle << 3 | firstPart.
         int secondBits = (n - result) % 8;
         int fullBytes = (n - result - secondBits) / 8;
         int firstPart = 0;
         // At bitIndex 8 the byte is spent and adds nothing.
         if (result != 0) {
            firstPart = this.currentByte >>> this.bitIndex & 255;
         }

         this.currentByte = this.source.read();
         ++this.bytesRead;
         this.bitIndex = 0;
         int middle = 0;

         int i;
         for(i = 0; i < fullBytes; ++i) {
            middle |= this.currentByte << i * 8 & BitMath.lowBitMask((i + 1) * 8);
            this.currentByte = this.source.read();
            ++this.bytesRead;
         }

         i = 0;
         if (secondBits != 0) {
            i = this.currentByte & BitMath.lowBitMask(secondBits);
            this.bitIndex += secondBits;
         }

         return i << result + fullBytes * 8 | middle << result | firstPart;
      }
   }

   public final int readReversedBits(int n) throws IOException {
      int result = 0;

      // The first bit read ends up in the highest position: bits 1, 0, 0 give 4.
      for(int i = 0; i < n; ++i) {
         result <<= 1;
         result |= this.readBit();
      }

      return result;
   }

   public final int read() throws IOException {
      // A partly used byte is dropped so the result starts on a byte boundary.
      if (this.bitIndex != 0) {
         this.currentByte = this.source.read();
         ++this.bytesRead;
         this.bitIndex = 0;
      }

      int result = this.currentByte;
      this.currentByte = this.source.read();
      ++this.bytesRead;
      return result;
   }

   public final byte[] readBytes(int n) throws IOException {
      byte[] result = new byte[n];
      int offset = 0;
      // An untouched look-ahead byte becomes the first byte of the result.
      if (this.bitIndex == 0) {
         // An empty read, as for an empty stored block, leaves currentByte unread.
         if (n == 0) return result;
         result[offset++] = (byte)this.currentByte;
         --n;
      } else {
         this.bitIndex = 0;
      }

      this.bytesRead += n;
      // A short read is followed by more reads until n bytes are in or the stream ends.
      for (int got; n > 0 && (got = this.source.read(result, offset, n)) > 0; offset += got, n -= got) {
      }
      this.currentByte = this.source.read();
      ++this.bytesRead;
      return result;
   }
}
