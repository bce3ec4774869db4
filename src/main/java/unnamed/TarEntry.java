package unnamed;

import java.util.Date;

/**
 * TarEntry
 */
public final class TarEntry {
    public String name;

    /**
     * file mode
     */
    public String mode;

    /**
     * header checksum
     */
    public int checksum;

    /**
     * size
     */
    public int size;

    /**
     * lastmod
     */
    public Date modTime;

    /**
     * link indicator
     */
    public char typeFlag;

    /**
     * link name
     */
    public String linkName;

    /**
     * user name
     */
    public String userName;

    /**
     * group name
     */
    public String groupName;

    // raw data of the entry
    public byte[] data;

    /**
     * Create empty entry
     */
    public TarEntry() {
    }

    /**
     * Create entry for new file
     */
    public TarEntry(String name, int size, Date lastMod, String userName,
            byte[] data) {
        this.name = name;
        final int nameLength = name.length();
        // An empty name throws StringIndexOutOfBoundsException here, and a name ending in '/' is
        // refused as a folder.
        if (name.charAt(nameLength - 1) == '/') {
            throw new IllegalArgumentException(
                    "Impossible to create file from a folder");
        }
        // default file mode: read/write file for user, other may only read it
        this.mode = "0000644";
        this.size = size;
        this.modTime = lastMod;
        // normal file type
        this.typeFlag = '0';
        this.userName = userName;
        // no group data
        this.groupName = "nogroup";
        this.data = data;
    }
}
