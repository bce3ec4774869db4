package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.lcdui.Gauge;

/**
 * Gzip compression/decompression
 */
public final class Gzip {
    /**
     * Decompress one gzip entry from given stream and writes the uncompressed
     * data to given output
     */
    public static GzipHeader readGzipEntry(InputStream source, OutputStream output)
            throws IOException, GzipException {

        // The header is consumed first so the stream sits at the first deflate block when
        // inflation starts.
        GzipHeader properties = readHeader(source);

        // The trailer values are read only to advance past the entry; they are not compared with
        // the inflated data.
        Inflater.inflate(source,  output);
        // CRC32
        Inflater.readUInt32(source);
        // uncompressed size
        Inflater.readUInt32(source);
        return properties;
    }

    /**
     * Write one gzip entry to output stream
     */
    public static void writeGzip(int level, boolean fixedTrees, Date time,
            String fileName, String comment, InputStream inputStream,
            OutputStream outStream, Gauge gauge) throws IOException {
        // /////////////////////////////////////////////
        // Write header
        // /////////////////////////////////////////////
        // Identification bytes
        outStream.write(0x1f);
        // 0x1f 0x8b are the gzip magic bytes that readHeader checks as 31 and 139.
        outStream.write(0x8b);
        // method: deflate
        outStream.write(8);
        // determine flags
        int flags = 0;
        if (fileName != null) {
            // 0x08 (FNAME) and 0x10 (FCOMMENT) must match the optional fields written below, in
            // that order.
            flags |= 0x08;
        }
        if (comment != null) {
            flags |= 0x10;
        }
        outStream.write(flags);

        // Timestamp
        long timestamp = ((time == null) ? System.currentTimeMillis() : time
                .getTime()) / 1000;
        // MTIME is in seconds since 1970.
        DeflateEncoder.writeIntLE(timestamp, outStream);

        // flags for deflate method
        int deflateFlags = level < 3 ? 0x04 : (level > 7 ? 0x02 : 0x00);
        // Levels 0 to 2 write 0x04, levels 8 and up write 0x02, and the rest write 0.
        outStream.write(deflateFlags);

        // Operating System
        outStream.write(0);

        // fileName and comment added if specified
        if (fileName != null) {
            // Uses the platform default charset, and the zero terminator means a name must not
            // contain '\0'.
            outStream.write(fileName.getBytes());
            outStream.write('\0');
        }
        if (comment != null) {
            outStream.write(comment.getBytes());
            outStream.write('\0');
        }

        // /////////////////////////////////////////////
        // Write compressed data
        // /////////////////////////////////////////////
        long crcValue = DeflateEncoder.compress(inputStream, outStream,
                fixedTrees ? 1 : 2, level, gauge);

        // Prints the checksum to standard output on every call.
        System.out.println("CRC: " + crcValue);
        
        // /////////////////////////////////////////////
        // Write tail information
        // /////////////////////////////////////////////
        DeflateEncoder.writeIntLE(crcValue, outStream);
        // The size comes from DeflateEncoder's running input count, so it is only correct when
        // read right after compress for this entry.
        DeflateEncoder.writeIntLE(DeflateEncoder.getInputCount(), outStream);

    }

    /**
     * Read gzip header from source
     */
    private static GzipHeader readHeader(InputStream source)
            throws IOException, GzipHeaderException {

        // check identification bytes
        int magic1 = source.read();
        int magic2 = source.read();
        // 31 and 139 are 0x1f and 0x8b, the identification bytes writeGzip emits.
        if ((magic1 != 31) || (magic2 != 139)) {
            throw new GzipHeaderException(
                    "GZip file identifications do not match data");
        }

        // check method
        if (source.read() != 8) {
            throw new GzipHeaderException("Unknown compression method");
        }

        // read flags
        int flags = source.read();

        // Reserved bits
        if ((flags & 0xe0) != 0) {
            // Any of the top three flag bits set rejects the header.
            throw new GzipHeaderException(
                    "Reserved bit are not set to zeros");
        }

        // The flag bit 0x02 is taken here to mean a header CRC16 is present; it is skipped at the
        // end.
        final boolean multiPart = (flags & 0x02) != 0;

        // extra field present
        final boolean extraField = (flags & 0x04) != 0;

        // file name present
        final boolean fileNamePresent = (flags & 0x08) != 0;

        // file comment present
        final boolean commentPresent = (flags & 0x10) != 0;

        final GzipHeader properties = new GzipHeader();
        // Timestamp: if there is no timestamp, the value is 0
        long timeValue;
        // A zero timestamp is treated as absent; the Date built is discarded, so the result never
        // carries it.
        if ((timeValue = Inflater.readUInt32(source)) != 0) {
            new Date(timeValue);
        }

        // deflate compression method flags
        source.read();
        // operating system
        source.read();

        // Extra information
        if (extraField) {
            // 2 bytes stating length, then the field itself, read byte by byte as skip may skip less
            for (int left = Inflater.readUInt16(source); left > 0; left--) {
                source.read();
            }
        }

        // Optional fields must be skipped in the order extra, name, comment, CRC16 to land on the
        // compressed data.
        if (fileNamePresent) {
            StringBuffer fileNameBuffer = new StringBuffer();
            int symbol = 0;
            while ((symbol = source.read()) != 0) {
                fileNameBuffer.append((char) symbol);
                // -1 is appended before the check, so an early end of stream leaves one extra char
                // in the buffer.
                if (symbol == -1) {
                    break;
                }
            }
            fileNameBuffer.toString();
        }

        // after fileName prepare to read comment
        if (commentPresent) {
            StringBuffer comments = new StringBuffer();
            int symbol = 0;
            while ((symbol = source.read()) != 0) {
                // append(int) adds decimal digits, not characters; the text is discarded anyway.
                comments.append(symbol);
                if (symbol == -1) {
                    break;
                }
            }
            comments.toString();
        }

        // header CRC16
        if (multiPart) {
            Inflater.readUInt16(source);
        }

        // The returned object is always freshly created and never filled from the header.
        return properties;
    }
}
