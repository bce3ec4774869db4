package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>This is the class which does the decompression of the compressed file data</p>
 * <p>It represents the inflater described in the rfc standard docs</p>
 * 
 *
 */
public final class Inflater {

	private Inflater() {}

	/**
	 * Reads blocks until one has the final-block bit set, then returns the output stream's
	 * checksum.
	 */
	public static long inflate(InputStream fis, OutputStream fos) throws IOException, InflateException {
		BitInputStream in = new BitInputStream(fis);
		WindowedOutputStream out = new WindowedOutputStream(fos);
		boolean lastBlock;
		do {
			lastBlock = inflateBlock(in, out);
		} while (!lastBlock);
		out.close();
		return out.getChecksum();
	}

	private static boolean inflateBlock(BitInputStream in, WindowedOutputStream out) throws IOException, InflateException {
		// parsing the header information of the deflate block
		boolean lastBlock = (in.readBit() == 1);
		
		// Two bits select the block type: 0 stored, 1 fixed Huffman, 2 dynamic Huffman; 3 is
		// rejected.
		switch (in.readBits(2)) {
			case 0:
				// uncompressed block: length, its complement, then the raw bytes
				int len = readUInt16(in);
				int nlen = readUInt16Inverted(in);
				// nlen is read complemented, so a valid block gives equal values; e.g. LEN bytes
				// 05 00 and NLEN bytes FA FF both give 5.
				if (len != nlen) {
					throw new InflateException("Length complement doesn't suit length in an uncompressed block");
				}
				byte[] block = in.readBytes(len);
				out.write(block);
				break;
			case 1:
				// fixed Huffman codes
				System.out.println("Output:");
				// Leaves only through the return on symbol 256, so this case never reaches a
				// break.
				while (true) {
					int symbol = decodeFixedCode(in);
					if (symbol < 256) {
						// literal byte
						out.write(symbol);
					} else if (symbol == 256) {
						// end of block
						return lastBlock;
					} else {
						// Fixed distance codes are all five bits long, so they are read directly
						// rather than through a tree.
						out.copyMatch(decodeLength(symbol, in), decodeDistance(in.readReversedBits(5), in));
					}
				}
			case 2:
				// Huffman codes created by the inflater 
				HuffmanTree literalCodes, distanceCodes;

				final int litcodeCount, distcodeCount, codeLengthCodeCount;
				// Each count is stored minus its minimum; e.g. fields 29, 29, 15 give 286 literal,
				// 30 distance and 19 code length codes.
				litcodeCount = in.readBits(5) + 257;
				distcodeCount = in.readBits(5) + 1;
				codeLengthCodeCount = in.readBits(4) + 4;
					
				// Sized for all 19 symbols so those not sent keep length 0, meaning unused.
				byte[] codeLengthCodeLengths = new byte[19];

				// Lengths arrive in CODE_LENGTH_ORDER, so the k-th goes to symbol
				// CODE_LENGTH_ORDER[k]; the first is the length of symbol 16.
				for (int k = 0; k < codeLengthCodeCount; k++) {
					// storing three bits in each byte of the array in the order specified by CODE_LENGTH_ORDER array
					codeLengthCodeLengths[Inflater.CODE_LENGTH_ORDER[k]] = (byte) in.readBits(3);
				}

				HuffmanTree codeLengthTree = new HuffmanTree(codeLengthCodeLengths);
				// Both tables' lengths are read as one sequence, because a repeat code may run
				// across the boundary between them.
				byte[] codeLengths = readCodeLengths(in, codeLengthTree, litcodeCount + distcodeCount);
				
				byte[] lengthCodeLengths = new byte[litcodeCount];
				byte[] distanceCodeLengths = new byte[distcodeCount];
					
				// The first litcodeCount lengths form the literal/length table, the remaining
				// distcodeCount the distance table.
				System.arraycopy(codeLengths, 0, lengthCodeLengths, 0, lengthCodeLengths.length);
				System.arraycopy(codeLengths, lengthCodeLengths.length, distanceCodeLengths, 0, distanceCodeLengths.length);

				literalCodes = new HuffmanTree(lengthCodeLengths);
				distanceCodes = new HuffmanTree(distanceCodeLengths);

				// decompressing the codes
				inflateCodes(literalCodes, distanceCodes, in, out);
				break;
			default:
				throw new InflateException("Unrecognized block type");
		}
		return lastBlock;
	}

	/**
	 * <p>This method decodes one literal/length symbol of the fixed Huffman code defined in the rfc</p>
	 * @param in: the input bit stream
	 * @return the decoded symbol
	 * @throws IOException
	 * @throws InflateException : if the bits read form no valid fixed Huffman code
	 */
	
	private static int decodeFixedCode(BitInputStream in) throws IOException, InflateException {
		// n represents the number of bits
		// index represents the position of the Huffman code. we need to specially test this because codes overlap.
		// The codes are tested in the particular order which is quite obvious from the code
		int n = 7, index = in.readReversedBits(n);
		// 7-bit codes 0x00..0x17 are symbols 256..279.
		if (index <= 0x17) {
			return index + 256;
		}
		index = (index << 1) | in.readBit();
		// 8-bit codes 0x30..0xBF are literals 0..143, and 0xC0..0xC7 are symbols 280..287.
		if (index >= 0x30 && index <= 0xBF) {
			return index - 0x30;
		} else if (index >= 0xC0 && index <= 0xC7) {
			return index + 280 - 0xC0;
		}
		index = (index << 1) | in.readBit();
		// 9-bit codes from 0x190 to 0x1FF are literals 144..255.
		if (index >= 0x190) {
			return index + 144 - 0x190;
		}
		throw new InflateException("Invalid fixed Huffman code");
	}
	
	/**
	 * <p>This method is used to decode the Huffman values</p>
	 * <p>Its is used in the conditions when the compressed data is created using Dynamic Huffman codes</p> 
	 * @param in: this is the input bit stream
	 * @param tree: this is the Huffman tree
	 * @return returns the decoded value
	 * @throws IOException
	 * @throws InflateException : if the bits read match no code of the tree
	 */
	private static int decodeSymbol(BitInputStream in, HuffmanTree tree) throws IOException, InflateException {
		// Starts at the shortest code and adds one bit at a time; since no code is a prefix of
		// another, the first length that matches gives the symbol.
		int n = tree.minLength, index = in.readReversedBits(n);
		int a = tree.findSymbol(index, n);
		if (a != -1) {
			return a;
		}
		for (n++; n <= tree.maxLength; n++) {
			index = (index << 1) | in.readBit();
			a = tree.findSymbol(index, n);
			if (a != -1) {
				return a;
			}
		}
		throw new InflateException("Invalid Huffman code");
	}

	// decoding the code length of the current block
	private static byte[] readCodeLengths(BitInputStream in, HuffmanTree codeLengthTree, int length) 
		throws IOException, InflateException {
		byte[] codeLengths = new byte[length]; // storing the code length values
		
		int symbol,j;
		// -1 means no length has been read yet, so a leading code 16 is rejected.
		byte currentLength, previousLength = (byte) -1;
		// n is advanced inside the cases, since a repeat code fills several positions at once.
		for (int n = 0; n < length;) {
			symbol = decodeSymbol(in, codeLengthTree);
			switch ((byte) symbol) {
				case 16: 
					// copy previous length 3-6 times (read 2 bits)
					if (previousLength == -1) {
						throw new InflateException("No previous code length to be copied");
					}
					j = in.readBits(2) + 3;
					for (int maxIteration = n + j; n < maxIteration; n++) {
						codeLengths[n] = previousLength;
					}
					break;
				case 17:
					// repeat a code length of 0 3-10 times (read 3 bits)
					j = in.readBits(3) + 3;
					for (int maxIteration = n + j; n < maxIteration; n++) {
						codeLengths[n] = 0;
					}
					break;
				case 18:
					// repeat a code length of 0 11-138 times (read 7 bits)
					j = in.readBits(7) + 11;
					for (int maxIteration = n + j; n < maxIteration; n++) {
						codeLengths[n] = 0;
					}
					break;
				default:
					currentLength = (byte) symbol;
					codeLengths[n++] = currentLength;
					// Kept for a following repeat code 16.
					previousLength = currentLength;
			}
		}
		return codeLengths;
	}	

	
	/**
	 * <p>This method decodes a block compressed with the given Huffman codes</p>
	 * @param literalCodes : this contains the values of the literal codes 
	 * @param distanceCodes : this contains the values of the distance codes derived from the sliding window size
	 * @param in : this is the input bit stream
	 * @param out : this is the output bit stream
	 * @throws IOException
	 * @throws InflateException : if the data holds a bit sequence that is no code
	 */
	private static void inflateCodes(HuffmanTree literalCodes, HuffmanTree distanceCodes, BitInputStream in, WindowedOutputStream out) 
		throws IOException, InflateException {
		int symbol, distanceSymbol, length, distance;
		System.out.println("Output:");
		while (true) {
			// start decompressing the data
			symbol = decodeSymbol(in, literalCodes);
			if (symbol < 256) {
				// if decoded symbol is < 256
				// this is a literal, so write the byte
				out.write(symbol);
				System.out.println(symbol);
			} else
			if (symbol == 256) {
				// end of block 
				break;
			} else {
				// the decoded symbol is > 256
				// the symbol contains the length value
				// decode the actual length value from length and distance symbols
				length = decodeLength(symbol,in);
				distanceSymbol = decodeSymbol(in, distanceCodes);
				distance = decodeDistance(distanceSymbol, in);
				System.out.println("<" + length + ", " + distance + ">");
				out.copyMatch(length, distance);
			}
		}
	}
	
	
	// decodes the length value from the literal length code and the extra bits in the stream.
	private static int decodeLength(final int lengthCode, BitInputStream in) throws IOException {
		if (lengthCode < 257) {
			// length overflow
            throw new IllegalArgumentException("Length literal cannot be less than 257 (was " + lengthCode + ")");
		} else if (lengthCode < 265) { // does not have extra bits
			// length <- length code - 254
			return lengthCode - 254; 
		} else if (lengthCode == 285) {
			// length is always 258
			return 258;
		} else if (lengthCode > 285) {
			throw new IllegalArgumentException("Length literal cannot be more than 285 (was " + lengthCode + ")");
		} else {
			// length code has an extra bits
			int extraBitCount = ((lengthCode - 265) / 4) + 1;
			int baseLength = 11;
			for (int n = 1; n < extraBitCount; n++) {
				baseLength += 4 * BitMath.powerOfTwo(n);
			}
			// The remainder picks the code within its group; e.g. code 266: 11 + bit + 1*2 gives
			// 13..14.
			return baseLength + in.readBits(extraBitCount) + (((lengthCode - 265) % 4) * BitMath.powerOfTwo(extraBitCount));
		}
	}

	
	// decodes the distance value from the link and read extra bits from the input stream.
	private static int decodeDistance(final int distanceSymbol, BitInputStream in) throws IOException {
		if (distanceSymbol < 4) { // does not have any extra bits
			return distanceSymbol + 1;
		} else if (distanceSymbol > 29) {
            throw new IllegalArgumentException("Distance literal cannot be more than 29 (was " + distanceSymbol + ")");
		} else {
			// Each pair of codes shares an extra-bit count; e.g. symbol 6: 2 extra bits, base 5 +
			// 2*2 = 9, distances 9..12.
			int extraBitCount = (distanceSymbol - 2) / 2;
			int baseDistance = 5;
			for (int n = 1; n < extraBitCount; n++) {
				baseDistance += 2 * BitMath.powerOfTwo(n);
			}
			return baseDistance + in.readBits(extraBitCount) + (((distanceSymbol - 2) % 2) * BitMath.powerOfTwo(extraBitCount));
		}
	}
	
	
	// THIS PART COMPRISES UTILITY METHODS FOR DECOMPRESSION
	public static final long readUInt32(InputStream in) throws IOException {
		// Little-endian, first byte lowest: bytes 01 00 00 00 give 1. At end of stream read()
		// returns -1, which the mask turns into 0xFF.
		long b1 = in.read() & 0x000000FF;
		long b2 = in.read() & 0x000000FF;
		long b3 = in.read() & 0x000000FF;
		long b4 = in.read() & 0x000000FF;
		return (b4 << 24) | (b3 << 16) | (b2 << 8) | b1;
	}

	/**
	 * <p>This method helps read a two-byte array and returns a 16 - bit integer from it.</p>
	 * @param in the input stream with the compressed data
	 * @return the 16-bit integer 
	 */
	public static final int readUInt16(InputStream in) throws IOException {
		int b1 = in.read();
		int b2 = in.read();
		// Little-endian: bytes 0x34, 0x12 give 0x1234.
		return (b2 << 8) | (b1 & 0x000000FF);
	}

	 /**
	  * @param in the input stream of the compressed data
	  * @return the inverted UInt16Inverted (16bit)
	  * @throws IOException
	  */
	private static int readUInt16Inverted(InputStream in) throws IOException {
		// Each byte is complemented before combining, so NLEN bytes 0xFA, 0xFF give 0x0005.
		int b1 = ~in.read() & 0x000000FF;
		int b2 = ~in.read() & 0x000000FF;
		return (b2 << 8) | (b1 & 0x000000FF);
	}

	
	// the order of code lengths for code length code lengths
	public static final int[] CODE_LENGTH_ORDER = {
		16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15
	};
}
