package unnamed;

import java.io.IOException;

/**
 * Base for objects that receive progress and error text, and either call may throw an I/O error.
 */
public abstract class Reporter implements StatusListener {

    public FileBrowser settings;

    public Reporter() {
    }

    public abstract void reportProgress(String p1) throws IOException;

    public abstract void reportError(String p1) throws IOException;


}
