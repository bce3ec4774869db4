/*
 * Output stream that forwards each byte to a target while updating a CRC and keeping a history
 * buffer, so copyMatch can repeat earlier output given a length and distance. When the 1 MiB
 * buffer fills, its last 32 KiB move to the front and writing continues after them.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class WindowedOutputStream extends OutputStream {
    private OutputStream target;
    private byte[] window = new byte[1048576];
    private int windowPos = 0;
    private Crc32 checksum = new Crc32();

    public WindowedOutputStream(OutputStream out) {
        target = out;
    }

    public final void write(byte[] buf) throws IOException {
        for(int i = 0; i < buf.length; ++i) {
            write(buf[i] & 0xFF);
        }
    }

    public final void write(int b) throws IOException {
        target.write(b);
        checksum.update(b);
        window[windowPos] = (byte)b;
        if(windowPos == window.length - 1) {
            target.flush();
            // Keep the last 32 KiB as history for back references
            System.arraycopy(window, window.length - 32768, window, 0, 32768);
            windowPos = 32768;
            return;
        }

        ++windowPos;
    }

    /**
     * The target is flushed, but OutputStream.close does not close it.
     */
    public final void close() throws IOException {
        target.flush();
        window = null;
        System.gc();
        super.close();
    }

    /**
     * Distance counts back from the next write position and may not exceed windowPos. When length
     * exceeds distance, the distance-long chunk is written repeatedly; length 7 with distance 3
     * writes the 3 bytes twice, then their first byte.
     */
    public final void copyMatch(int length, int distance) throws IOException {
        int i;
        if(distance < 1 || distance > windowPos || length < 0) {
            throw new IOException("Invalid back reference (length " + length + ", distance " + distance + ")");
        }
        byte[] chunk = new byte[length > distance? distance:length];
        int n = windowPos - distance;
        System.arraycopy(window, n, chunk, 0, chunk.length);
        if(length <= distance) {
            write(chunk);
            return;
        }

        n = length / distance;
        int remainder = length % distance;
        for(i = 0; i < n; ++i) {
            write(chunk);
        }

        for(i = 0; i < remainder; ++i) {
            write(chunk[i] & 0xFF);
        }
    }


    public final long getChecksum() {
        return checksum.getValue();
    }
}
