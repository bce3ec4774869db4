/*
 * Checks the suite's gzip code both ways against java.util.zip, using deterministic sample text
 * built by text(). Writing is tried over every combination of level and block type, and the MTIME
 * header field is checked against the clock. Reading is fed streams written by GZIPOutputStream.
 * trickle() caps each read at 1000 bytes to test both directions with partial reads. A final test
 * pins down when BitOutputStream emits a pending partial byte.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** Gzip against java.util.zip, an independent reader and writer, and round trips through the suite's own bit streams. */
public class GzipTest {

    /** Text of the given length: words repeated in a random order. */
    public static byte[] text(int length) {
        String[] words = { "theme", "archive", "tar", "phone ", "Sony", "Ericsson", "\n", "deflate", "0123", "<xml/>" };
        // Seeding with the length makes each call with the same length return the same bytes, so
        // failures reproduce.
        Random random = new Random(length);
        StringBuilder s = new StringBuilder();
        while (s.length() < length)
            s.append(words[random.nextInt(words.length)]).append(random.nextInt(3) == 0 ? (char) random.nextInt(256) : ' ');
        // The loop can overshoot by a word, so the result is cut to exactly length; ISO-8859-1
        // keeps one byte per char.
        return s.substring(0, length).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /**
     * 70000 bytes is more than the 65535 a single deflate stored block can hold, so level 0 has to
     * split it; 300 bytes stays within one block.
     */
    private static final byte[][] INPUTS = { text(70000), text(300) };

    @Test(timeout = 120000)
    public void whatWriteGzipWritesAnOrdinaryGunzipReadsBack() throws IOException {
        for (byte[] input : INPUTS)
            for (int level : new int[] { 0, 3, 9 })
                for (boolean fixed : new boolean[] { false, true }) {
                    String at = input.length + " bytes, level " + level + (fixed ? ", static" : ", dynamic");
                    ByteArrayOutputStream gz = new ByteArrayOutputStream();
                    Gzip.writeGzip(level, fixed, null, "a.tar", "comment", new ByteArrayInputStream(input), gz, null);
                    byte[] written = gz.toByteArray();
                    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(written))) {
                        assertArrayEquals(at, input, in.readAllBytes());
                    }
                    // MTIME is gzip header bytes 4 to 7, little-endian seconds since the epoch;
                    // for example, bytes 00 00 00 01 give 1 << 24 = 16777216.
                    long mtime = (written[4] & 0xFFL) | (written[5] & 0xFFL) << 8 | (written[6] & 0xFFL) << 16 | (written[7] & 0xFFL) << 24;
                    // Allowing 60 seconds covers the time between writing and checking while still
                    // requiring a current timestamp.
                    assertTrue(at + ": MTIME " + mtime, Math.abs(System.currentTimeMillis() / 1000 - mtime) < 60);
                }
    }

    @Test
    public void readGzipEntryReadsWhatAnOrdinaryGzipWrites() throws Exception {
        for (byte[] input : INPUTS) {
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                out.write(input);
            }
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            Gzip.readGzipEntry(new ByteArrayInputStream(gz.toByteArray()), read);
            assertArrayEquals(input.length + " bytes", input, read.toByteArray());
        }
    }

    /** The data in reads of at most 1000 bytes, as buffered and network streams hand it over. */
    static InputStream trickle(byte[] data) {
        return new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1000));
            }
        };
    }

    @Test(timeout = 120000)
    public void shortReadsLoseNothingWritingOrReading() throws Exception {
        // 2 * 65535 = 131070 bytes fills exactly two full stored blocks.
        byte[] input = text(2 * 65535); // level 0 ends it with an empty stored block
        for (int level : new int[] { 0, 3 }) {
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            // Both sides get at most 1000 bytes per read, so writer and reader must keep reading
            // until end of stream rather than trusting one read.
            Gzip.writeGzip(level, false, null, null, null, trickle(input), gz, null);
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            Gzip.readGzipEntry(trickle(gz.toByteArray()), read);
            assertArrayEquals("level " + level, input, read.toByteArray());
        }
    }

    @Test
    public void bitsAreFlushedOnlyWhenSomeArePending() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BitOutputStream out = new BitOutputStream(bytes);
        out.flush();
        // Bits go out least significant first, so the 24 bits 0x030201 come out as bytes 1, 2, 3.
        out.writeBits(0x030201, 24); // ends on a byte boundary
        // No bits are pending after 24, so this flush adds no byte, and neither does the first
        // flush on an empty stream.
        out.flush();
        out.writeBit(1);
        // Closing pads the single pending 1 bit into the byte 1, giving the fourth expected byte.
        out.close();
        assertArrayEquals(new byte[] { 1, 2, 3, 1 }, bytes.toByteArray());
    }
}
