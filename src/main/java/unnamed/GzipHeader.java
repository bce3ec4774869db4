package unnamed;

/**
 * The header of a gzip entry, as readGzipEntry returns it. Its table of the names of the
 * operating systems that the header's OS byte stands for is filled in and then thrown away, so
 * nothing outside can read it.
 */
public final class GzipHeader {
    static {
        // Operating system names; the table is built but not kept
        String[] t = new String[14];
        // The array is local to this initializer and is unreachable once class loading ends, so
        // editing entries changes nothing.
        t[0] = "FAT";
        t[1] = "Amiga";
        t[2] = "VMS";
        t[3] = "Unix";
        t[4] = "VM/CMS";
        t[5] = "Atari TOS";
        t[6] = "HPFS";
        t[7] = "Macintosh";
        t[8] = "Z-System";
        t[9] = "CP/M";
        t[10] = "TOPS-20";
        t[11] = "NTFS";
        t[12] = "QDOS";
        t[13] = "Acorn RISCOS";
    }

    public GzipHeader() {
    }
}
