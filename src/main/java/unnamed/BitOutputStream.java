/*
 * Packs bits into bytes, lowest bit first, and sends finished bytes to the wrapped stream. The
 * open byte lives in pending, with bitIndex counting its used bits and -1 meaning none is open.
 * Each byte-level write first flushes that byte, with its unused high bits zero, so raw bytes
 * never land inside a half-filled byte. byteCount tallies the bytes sent.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class BitOutputStream extends OutputStream {

	private OutputStream out;
	/** Number of bits already used in pending. */
	private int bitIndex = 0;
	private int pending = -1;
	private int byteCount = 0;
	
	public BitOutputStream(OutputStream out) {
		this.out = out;
	}
	
	/** Appends a single bit to the pending byte. */
	public final void writeBit(int bit) throws IOException {

		if (bitIndex > 7 || pending == -1) {
			if (pending != -1) {
				out.write(pending);
				byteCount++;
			}
			bitIndex = 0;
			pending = bit; 
		} else pending |= (bit << bitIndex);

		bitIndex++;
	}
	
	public final void write(int b) throws IOException {
		flush();
		out.write(b);
		byteCount++;
	}
	
	public final void write(byte[] abyte) throws IOException {
		flush();
		out.write(abyte);
		byteCount += abyte.length;
	}
	
	public final void write(byte[] abyte, int i, int j) throws IOException {
		flush();
		out.write(abyte, i, j);
		byteCount += j;
	}

	public final void flush() throws IOException {
		if (pending != -1) {
			out.write(pending);
			byteCount++;
			pending = -1;
			bitIndex = 0;
			super.flush();
		}
	}
	
	public final void close() throws IOException {
		flush();
	}
	
	/** Writes low-order bits without gaps. */
	public final void writeBits(int value, int bitCount) throws IOException {

		if (bitCount == 0) return;

		if (bitIndex > 7 || pending == -1) {
			if (pending != -1) out.write(pending);
			byteCount++;
			bitIndex = 0;
			pending = 0;
		}
			
		// Room left in the open byte; bits that fit are ORed in above the ones already used.
		int bitsInIndex = 8 - bitIndex;
		if (bitCount <= bitsInIndex) {
			pending |= (value << bitIndex);
			bitIndex += bitCount;
			return;
		} else {
			// Example: with bitIndex 5 and bitCount 7, the three low bits complete the byte,
			// outstanding is 4, and value>>3 opens the next byte with bitIndex 4.
			int index0Max = value & BitMath.lowBitMask(bitsInIndex);
			pending |= (index0Max << bitIndex);
			out.write(pending);
			byteCount++;
			int outstanding = bitCount - bitsInIndex;
			if (outstanding <= 8) {
				pending = (value >> bitsInIndex);
				bitIndex = outstanding;
				return;
			}
			// Whole middle bytes are taken eight bits at a time, starting just above the bits that
			// filled the first byte.
			int outputBytes = outstanding / 8;
			for (int i=0; i<outputBytes; i++) {
				out.write( (value >>> (i*8 + bitsInIndex)) & 0xFF );
				byteCount++;
			}
			int remainingBits = outstanding % 8;
			if (remainingBits == 0) {
				pending = -1;
				bitIndex = 0;
			} else {
				pending = (value >>> (bitCount - remainingBits)) &
					BitMath.lowBitMask(remainingBits);
				bitIndex = remainingBits;
			}
		}
	}
	
	/** Writes most significant bits first. */
	public final void writeBitsReversed(int value, int bitCount) throws IOException {
		
		// Reverses the bit order, so value 0b110 with bitCount 3 becomes 0b011 and the highest bit
		// is written first.
		int order = 0;
		for (int i=bitCount-1, j=0; i>=0; i--, j++) {
			order |= (((value & (1<<i)) != 0 ? 1 : 0) << j);
		}
		writeBits(order, bitCount);
	}

	public final void writeSequence(HuffmanCode huffmanCode) 
		throws IOException {
		writeBitsReversed(huffmanCode.code, huffmanCode.bitLength);
	}
}
