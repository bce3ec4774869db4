package unnamed;

import java.io.IOException;

/**
 * Base for file systems that list, create and delete, and either change may throw an I/O error.
 */
public abstract class Reporter implements FileLister {

    public FileBrowser settings;

    public Reporter() {
    }

    public abstract void createFolder(String p1) throws IOException;

    public abstract void deleteFile(String p1) throws IOException;


}
