package unnamed;

import java.io.IOException;

/**
 * Base for file systems that list, create and delete, and either change may throw an I/O error.
 */
public abstract class FileSystem implements FileLister {

    /**
     * The constructor leaves this null, so it must be set from outside.
     */
    public FileBrowser browser;

    public FileSystem() {
    }

    /**
     * Implementations report a failed change by throwing IOException.
     */
    public abstract void createFolder(String url) throws IOException;

    public abstract void deleteFile(String url) throws IOException;


}
