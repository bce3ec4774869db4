/*
 * Turns an input stream into DEFLATE blocks written through a BitOutputStream and returns the
 * CRC-32 of the input. With mode 0 or level 0 the input is copied into stored blocks. Otherwise a
 * Deflater yields literal and match tokens, compress gathers up to 32768 of them per window, and
 * writeBlock codes each window with the fixed codes (mode 1) or with Huffman codes built from
 * symbol counts (mode 2). An optional Gauge advances after each block. The final block closes the
 * bit stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Gauge;

public final class DeflateEncoder {
   private static int inputCount = -1;

   private DeflateEncoder() {
   }

   public static long compress(InputStream src, OutputStream dst, int mode, int level, Gauge progressBar) throws IOException {
      BitOutputStream basicOut = new BitOutputStream(dst);
      if (mode != 0 && level != 0) {
         Deflater deflater = new Deflater(src, level);
         int[] literalFreqs = null;
         int[] distanceFreqs = null;
         if (mode == 2) {
            literalFreqs = new int[286];
            // Every block ends with symbol 256, so it starts with a count of one to be sure it
            // gets a code. The counts are never cleared, so each dynamic block is coded from the
            // counts of all blocks so far.
            literalFreqs[256] = 1;
            distanceFreqs = new int[30];
         }

         int prevIn = 0;
         int matchCount = 0;

         while(true) {
            int i = 0;
            // A fresh window is used for each block.
            Token[] window = new Token[32768];

            while(i < 32768) {
               Token token = deflater.nextToken();
               if (token != null) {
                  if (token.endOfStream) {
                     writeBlock(basicOut, window, i, null, literalFreqs, distanceFreqs, mode, true);
                     if (progressBar != null) {
                        // The gauge moves by the input bytes consumed since the previous block.
                        progressBar.setValue(progressBar.getValue() + (deflater.totalIn - prevIn));
                     }

                     basicOut.close();
                     inputCount = deflater.totalIn;
                     return deflater.getCrc();
                  }

                  window[i] = token;
                  ++i;
                  if (mode == 2) {
                     if (token instanceof Literal) {
                        Literal literal = (Literal)token;
                        ++literalFreqs[literal.value];
                        System.out.println(literal.value);
                     } else {
                        Match match = (Match)token;
                        ++literalFreqs[match.lengthCode];
                        ++distanceFreqs[match.distanceCode];
                        ++matchCount;
                        System.out.println("<" + match.length + ", " + match.distance + ">");
                     }

                     // end the block early when matches become rare
                     if (level > 2 && (i & 4095) == 0 && matchCount < i / 2) {
                        // Checked every 4096 tokens above level 2. matchCount is never reset, so
                        // it counts matches since the start: e.g. at i 4096 with 1500 matches,
                        // 1500 < 2048 ends the block.
                        break;
                     }
                  }
               }
            }

            writeBlock(basicOut, window, i, null, literalFreqs, distanceFreqs, mode, false);
            if (progressBar != null) {
               progressBar.setValue(progressBar.getValue() + (deflater.totalIn - prevIn));
            }

            prevIn = deflater.totalIn;
         }
      } else {
         // Stored path: reads up to 65535 bytes per block, the most a 16-bit block length holds,
         // and feeds each block to both checksums.
         Crc32 crc32 = new Crc32();
         Adler32Checksum adler32 = new Adler32Checksum();
         inputCount = 0;

         int read;
         do {
            byte[] in = new byte[65535];
            if ((read = src.read(in)) > 0) {
               // A short read is followed by more reads until the block is full or input ends.
               for (int more; read < 65535 && (more = src.read(in, read, 65535 - read)) > 0; read += more) {
               }
               inputCount += read;
               crc32.update(in, 0, read);
               adler32.update(in, 0, read);
            } else {
               read = 0;
            }

            // A block short of 65535 bytes means end of input and is the final block. If the input
            // length is an exact multiple of 65535, an empty final stored block is written.
            if (read < 65535) {
               writeBlock(basicOut, null, read, in, null, null, 0, true);
               if (progressBar != null) {
                  progressBar.setValue(progressBar.getValue() + read);
               }

               basicOut.close();
               return crc32.getValue();
            }

            writeBlock(basicOut, null, read, in, null, null, 0, false);
            if (progressBar != null) {
               progressBar.setValue(progressBar.getValue() + read);
            }
         } while(true);
      }
   }

   private static void writeBlock(BitOutputStream out, Token[] window, int winSize, byte[] stored, int[] literalFreqs, int[] distanceFreqs, int mode, boolean lastBlock) throws IOException {
      // Block header: the final-block flag, then mode as the 2-bit block type (0 stored, 1 fixed
      // codes, 2 dynamic codes).
      out.writeBit(lastBlock ? 1 : 0);
      out.writeBits(mode, 2);
      int hclen;
      int k;
      switch(mode) {
      case 0:
         // The bit stream is flushed before and after the stored bytes, which are written whole.
         out.flush();
         writeShortLE(winSize, out);
         // The length is followed by its one's complement: e.g. 5 gives 05 00 and then fa ff.
         writeComplementShortLE(winSize, out);
         out.write(stored, 0, winSize);
         out.flush();
         break;
      case 1:
         for(hclen = 0; hclen < winSize; ++hclen) {
            writeFixedToken(out, window[hclen]);
         }

         out.writeSequence(fixedCode(256));
         break;
      case 2:
         HuffmanTree literalTree = HuffmanTree.build(literalFreqs, 15);
         HuffmanTree distanceTree = HuffmanTree.build(distanceFreqs, 15);
         byte[] literalLengths = literalTree.lengths;
         byte[] distanceLengths = distanceTree.lengths;

         int lastLiteral;
         for(lastLiteral = literalLengths.length - 1; literalLengths[lastLiteral] == 0; --lastLiteral) {
         }

         // Trailing zero lengths are trimmed. Symbol 256 always has a length, so lastLiteral is at
         // least 256 and hlit is the code count minus 257; hdist is likewise the distance code
         // count minus 1.
         int hlit = lastLiteral - 256;

         int hdist;
         for(hdist = distanceLengths.length - 1; distanceLengths[hdist] == 0; --hdist) {
         }

         // Both length lists form one sequence, so runs of equal lengths may cross from one list
         // into the other.
         byte[] lengths = new byte[lastLiteral + hdist + 2];
         System.arraycopy(literalLengths, 0, lengths, 0, lastLiteral + 1);
         System.arraycopy(distanceLengths, 0, lengths, lastLiteral + 1, hdist + 1);
         IntPair[] pairs = encodeLengths(lengths);
         int[] codeLengthFreqs = new int[19];

         for(k = 0; k < pairs.length; ++k) {
            ++codeLengthFreqs[pairs[k].first];
         }

         // Code-length codes are capped at 7 bits, the most their 3-bit fields can state.
         HuffmanTree codeTree = HuffmanTree.build(codeLengthFreqs, 7);
         byte[] codeLengths = codeTree.lengths;
         byte[] codeLengthsReordered = new byte[codeLengths.length];
         k = 0;

         for(int i = 0; i < codeLengthsReordered.length; ++i) {
            byte codeLength;
            // Entries are taken in the order of Inflater.CODE_LENGTH_ORDER. k ends one past the
            // last nonzero entry, so trailing zeros are not sent.
            codeLengthsReordered[i] = codeLength = codeLengths[Inflater.CODE_LENGTH_ORDER[i]];
            if (codeLength != 0) {
               k = i + 1;
            }
         }

         hclen = k - 4;
         out.writeBits(hlit, 5);
         out.writeBits(hdist, 5);
         out.writeBits(hclen, 4);

         int i;
         for(i = 0; i < k; ++i) {
            out.writeBits(codeLengthsReordered[i], 3);
         }

         for(i = 0; i < pairs.length; ++i) {
            IntPair pair = pairs[i];
            out.writeSequence(codeTree.getCode(pair.first));
            // After its code, a repeat symbol writes its count in extra bits: 16 takes 3 to 6 in 2
            // bits, 17 takes 3 to 10 in 3 bits, and 18 takes 11 to 138 in 7 bits; e.g. (18, 20)
            // writes 9 in 7 bits.
            switch(pair.first) {
            case 16:
               out.writeBits(pair.second - 3, 2);
               break;
            case 17:
               out.writeBits(pair.second - 3, 3);
               break;
            case 18:
               out.writeBits(pair.second - 11, 7);
            }
         }

         for(i = 0; i < winSize; ++i) {
            writeDynamicToken(out, window[i], literalTree, distanceTree);
         }

         out.writeSequence(literalTree.getCode(256));
      }

   }

   // run-length encodes the code lengths with the repeat codes 16, 17 and 18
   private static IntPair[] encodeLengths(byte[] lengths) {
      // Each pair stands for at least one length, so lengths.length slots suffice. repeatCount
      // counts further copies of a nonzero length already written once, zeroCount counts pending
      // zeros, and at most one of them is nonzero at a time.
      IntPair[] pairs = new IntPair[lengths.length];
      int pairCount = 0;
      byte last = -1;
      int repeatCount = 0;
      int zeroCount = 0;

      for(int i = 0; i < lengths.length; ++i) {
         byte b = lengths[i];
         int j;
         if (repeatCount > 0) {
            // A run of copies grows up to 6, the most code 16 carries; at the last index the run
            // is written out including this copy.
            if (i != lengths.length - 1 && b == last && repeatCount != 6) {
               ++repeatCount;
            } else if (b == last && repeatCount != 6) {
               ++repeatCount;
               if (repeatCount >= 3) {
                  // E.g. lengths 8,8,8,8,8 give (8,0) and then (16,4).
                  pairs[pairCount++] = new IntPair(16, repeatCount);
               } else {
                  for(j = 0; j < repeatCount; ++j) {
                     // Runs of one or two copies are written as plain lengths.
                     pairs[pairCount++] = new IntPair(b, 0);
                  }
               }

               repeatCount = 0;
            } else {
               // The run ended on a different value or on the cap of 6; the new value is then
               // written plainly or starts a zero run.
               if (repeatCount >= 3) {
                  pairs[pairCount++] = new IntPair(16, repeatCount);
               } else {
                  for(j = 0; j < repeatCount; ++j) {
                     pairs[pairCount++] = new IntPair(last, 0);
                  }
               }

               if (b == 0) {
                  ++zeroCount;
               } else {
                  pairs[pairCount++] = new IntPair(b, 0);
               }

               repeatCount = 0;
            }
         } else if (zeroCount > 0) {
            // Zero runs grow up to 138, the longest run code 18 carries.
            if (i != lengths.length - 1 && b == 0 && zeroCount != 138) {
               ++zeroCount;
            } else if (b == 0 && zeroCount != 138) {
               ++zeroCount;
               if (zeroCount >= 3) {
                  pairs[pairCount++] = runCode(zeroCount);
               } else {
                  for(j = 0; j < zeroCount; ++j) {
                     pairs[pairCount++] = new IntPair(0, 0);
                  }
               }

               zeroCount = 1;
            } else {
               // E.g. seven zeros and then a 5 give (17,7) and then (5,0).
               if (zeroCount >= 3) {
                  pairs[pairCount++] = runCode(zeroCount);
               } else {
                  for(j = 0; j < zeroCount; ++j) {
                     pairs[pairCount++] = new IntPair(0, 0);
                  }
               }

               zeroCount = 0;
               if (b == 0) {
                  ++zeroCount;
               } else {
                  pairs[pairCount++] = new IntPair(b, 0);
               }
            }
         } else if (i == lengths.length - 1) {
            pairs[pairCount++] = new IntPair(b, 0);
         } else if (b == 0) {
            ++zeroCount;
         } else if (b == last) {
            // A repeated nonzero length starts a run; its first copy was already written.
            ++repeatCount;
         } else {
            pairs[pairCount++] = new IntPair(b, 0);
         }

         last = b;
      }

      IntPair[] result = new IntPair[pairCount];
      System.arraycopy(pairs, 0, result, 0, pairCount);
      return result;
   }

   private static IntPair runCode(int runLength) {
      // Zero runs of 3 to 10 use code 17 and longer runs use code 18, e.g. 11 zeros give (18, 11).
      return new IntPair(runLength <= 10 ? 17 : 18, runLength);
   }

   /**
    * A literal is written as its code from literalTree. A match is written as its length symbol's
    * code, then the length extra bits, then its distance symbol's code from distanceTree, then the
    * distance extra bits.
    */
   private static void writeDynamicToken(BitOutputStream out, Token token, HuffmanTree literalTree, HuffmanTree distanceTree) throws IOException {
      Match match;
      if (token instanceof Literal) {
         Literal literal = (Literal)token;
         out.writeSequence(literalTree.getCode(literal.value));
      } else {
         match = (Match)token;
         out.writeSequence(literalTree.getCode(match.lengthCode));
         out.writeBits(match.lengthExtra, match.lengthExtraBits);
         out.writeSequence(distanceTree.getCode(match.distanceCode));
         out.writeBits(match.distanceExtra, match.distanceExtraBits);
      }

   }

   private static void writeFixedToken(BitOutputStream os, Token token) throws IOException {
      Match match;
      if (token instanceof Literal) {
         Literal literal = (Literal)token;
         os.writeSequence(fixedCode(literal.value));
      } else {
         match = (Match)token;
         os.writeSequence(fixedCode(match.lengthCode));
         os.writeBits(match.lengthExtra, match.lengthExtraBits);
         // The fixed distance code is the 5-bit distance symbol itself. It is sent through
         // writeBitsReversed, while the extra bits go through writeBits.
         os.writeBitsReversed(match.distanceCode, 5);
         os.writeBits(match.distanceExtra, match.distanceExtraBits);
      }

   }

   private static HuffmanCode fixedCode(int value) {
      // E.g. 'A' (65) maps to 113 in 8 bits, 144 maps to 400 in 9 bits, and 256 maps to 0 in 7
      // bits.
      if (value <= 143) {
         // These are the fixed literal/length codes: 0..143 get 8 bits starting at 48, 144..255
         // get 9 bits starting at 400, 256..279 get 7 bits starting at 0, and 280..287 get 8 bits
         // starting at 192. Fixed distance codes are not here: they are 5-bit codes 0..29.
         return new HuffmanCode(48 + value, 8);
      } else if (value <= 255) {
         return new HuffmanCode(256 + value, 9);
      } else if (value <= 279) {
         return new HuffmanCode(value - 256, 7);
      } else if (value <= 287) {
         return new HuffmanCode(value - 280 + 192, 8);
      } else {
         // Symbols above 287 are outside the literal/length alphabet.
         throw new IllegalArgumentException("Bad literal");
      }
   }

   public static final void writeIntLE(long n, OutputStream os) throws IOException {
      // Writes the low 32 bits, least significant byte first: 0x12345678 is written as 78 56 34
      // 12.
      int b1 = (int)(n & 255L);
      int b2 = (int)(n >>> 8 & 255L);
      int b3 = (int)(n >>> 16 & 255L);
      int b4 = (int)(n >>> 24 & 255L);
      os.write(b1);
      os.write(b2);
      os.write(b3);
      os.write(b4);
   }

   private static void writeShortLE(int n, OutputStream out) throws IOException {
      int b1 = n & 255;
      int b2 = n >>> 8 & 255;
      out.write(b1);
      out.write(b2);
   }

   private static void writeComplementShortLE(int n, OutputStream out) throws IOException {
      // E.g. 5 gives fa ff.
      int b1 = ~n & 255;
      int b2 = ~n >>> 8 & 255;
      out.write(b1);
      out.write(b2);
   }

   public static int getInputCount() {
      // Input bytes counted by the latest compress call; -1 until one has set it.
      return inputCount;
   }
}
