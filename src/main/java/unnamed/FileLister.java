package unnamed;

import java.io.IOException;
import java.util.Enumeration;

/** Lists directory entries. */
public interface FileLister {
	
	/** Returns entries in a provided directory. */
	Enumeration listFiles(String relativePath) throws IOException;
}
