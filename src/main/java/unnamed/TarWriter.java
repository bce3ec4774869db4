/*
 * Writes a Vector of TarEntry objects as a ustar archive to a DataOutputStream. For each entry,
 * writeArchive computes the header checksum and writes the 512-byte header field by field, with
 * offset tracking the position inside it. It then pads the header, writes the data and pads that
 * to a multiple of 512 bytes. One zero block closes the archive, and text is written one byte per
 * char.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class TarWriter {

    public DataOutputStream out;
    public Vector entries;
    /**
     * Byte position inside the current header; it is reset per entry and advanced by writeString.
     */
    public int offset;

    public TarWriter(DataOutputStream out, Vector entries) throws IOException
    {
        this.entries = entries;
        this.out = out;
    }


    public final void writeArchive() throws IOException
    {
        Enumeration enumeration = entries.elements();
        while (enumeration.hasMoreElements()) {
            TarEntry entry = (TarEntry) enumeration.nextElement();
            System.out.println("Adding file " + entry.name);
            // The checksum is derived from the field values before any header byte of the entry is
            // written.
            computeChecksum(entry);
            offset = 0;
            String folder = null;
            String fname = entry.name;

            // Names longer than 100 bytes send the leading part to the prefix field, which takes
            // up to 155 bytes. Readers put a slash between prefix and name, so the cut is made just
            // after a separator where one leaves at most 100 bytes after it.
            if (entry.name.length() > 100) {
                // A 120-char name searches for '/' from index 19; a slash at index 30 puts 31
                // chars in the prefix and 89 in the name, and with no slash the cut falls at
                // length - 100.
                int cut = entry.name.indexOf('/', entry.name.length() - 101) + 1;
                if (cut == 0) cut = entry.name.length() - 100;
                folder = entry.name.substring(0, cut);
                fname = entry.name.substring(cut);
            }
            writeString(fname, "filename", 100);
            writeString(entry.mode, "mode", 8);
            writeString("0000000", "uid", 8);
            writeString("0000000", "gid", 8);
            writeOctal(entry.size, "size", 12);
            // Milliseconds from getTime() are divided down to whole seconds.
            writeOctal((int) (entry.modTime.getTime() / 1000L), "time", 12);
            writeOctal(entry.checksum, "checksum", 8);
            out.writeByte((byte) entry.typeFlag);
            offset++;
            writeString(entry.linkName, "linkname", 100);
            // The magic field holds "ustar" followed by one zero byte.
            writeString("ustar", "magic string", "ustar".length() + 1);
            writeString("00", "ustar version", 2);
            writeString(entry.userName, "user name", 32);
            writeString(entry.groupName, "group name", 32);
            writeString(null, "devmajor", 8);
            writeString(null, "devminor", 8);
            writeString(folder, "prefix", 155);
            while (offset < 512) {
                out.writeByte(0);
                offset++;
            }
            System.out.println("Writing data at offset " + offset);
            out.write(entry.data);

            // Data is padded with zero bytes to the next multiple of 512; for example, size 700
            // gets 324.
            if ((entry.size % 512) != 0) {
                for (int trailer = (512 - (entry.size % 512)); trailer > 0; trailer--)
                    out.writeByte(0);
            }
            out.flush();
            System.gc();
        }
        writeEndBlock();
        System.out.println("Finished writing archive");
    }


    private void writeEndBlock() throws IOException
    {
        int i = 0;
        while (i < 512)

        {
            out.writeByte(0);
            ++i;
        }
    }

    /**
     * Writes value one byte per char, then zero bytes up to n in total; null writes n zeros. A
     * value longer than n throws IllegalArgumentException, and a value of exactly n leaves no
     * terminating zero.
     */
    private void writeString(String value, String name, int n) throws java.io.IOException {
        int i;
        char[] data;
        System.out.println("Writing " + name + " at offset " + offset + ": " + value);
        i = n;
        if (value != null) {
            if (value.length() > n) {
                throw new IllegalArgumentException("Value is larger than the field size");
            }
            data = value.toCharArray();
            for (int j = 0; j < data.length; j++) {
                out.writeByte((byte) data[j]);
                ++offset;
                --i;
            }
        }
        for (int j = 0; j < i; j++) {
            out.writeByte(0);
        }
        offset += i;
        out.flush();
    }

    private void writeOctal(int value, String name, int n) throws IOException {
        writeString(formatOctal(value, n), name, n);
    }

    /**
     * Sums the written header fields as signed bytes, counting the checksum field as 8 spaces.
     * Zero padding adds nothing, and summing the full name gives the same total as its split into
     * name and prefix.
     */
    private void computeChecksum(TarEntry entry) throws IOException {
        int checksum;
        checksum = 0;
        checksum += sumBytes(entry.name);
        checksum += sumBytes(entry.mode);
        checksum += sumBytes("0000000");
        checksum += sumBytes("0000000");
        checksum += sumOctal(entry.size, 12);
        checksum += sumOctal((int) (entry.modTime.getTime() / 1000L), 12);
        checksum += 8 * 32; // Fake checksum
        checksum += (byte) entry.typeFlag;
        checksum += sumBytes(entry.linkName);
        checksum += sumBytes("ustar");
        checksum += sumBytes("00");
        checksum += sumBytes(entry.userName);
        checksum += sumBytes(entry.groupName);

        entry.checksum = checksum;
    }

    /**
     * Each char is narrowed to a signed byte, as writeString outputs it; null adds 0.
     */
    private static int sumBytes(String s) {
        int checksum = 0;
        char[] data;
        if (s == null) {
            return 0;
        }
        data = s.toCharArray();
        for (int i = 0; i < data.length; i++) {
            checksum += (byte) data[i];
        }
        return checksum;
    }

    private int sumOctal(int value, int size) {
        return sumBytes(formatOctal(value, size));
    }

    /**
     * Left-pads the octal digits with zeros to size - 1 characters, so the field's last byte stays
     * zero; 1000 with size 12 gives "00000001750". Longer values are not cut.
     */
    private static String formatOctal(int number, int size) {
        String value = Integer.toString(number, 8);
        int i;
        if ((i = size - 1 - value.length()) > 0) {
            char[] zeroes = new char[i];
            for (int j = 0; j < zeroes.length; j++) zeroes[j] = '0';
            value = new String(zeroes).concat(value);
        }
        return value;
    }
}
