package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * <p>This is the class representing File Operations</p>
 * 
 *
 */
public final class FileUtil extends FileSystem {
	/**
	 * <p>This method is used to list the files and directories in a directory represented by directory path</p>
	 * <p>Errors while listing are not passed on; whatever was listed so far (possibly null) is returned.</p>
	 * @param directory : This is the directory path of which the files and directories are to be listed
	 * @return Enumeration : returns the files and directories in the mentioned directory
	 * @throws IOException
	 * 
	 */
	public final Enumeration listFiles(String directory) throws IOException {
		Enumeration filesList = null;
		FileConnection dir = null; // the connection to open the file or directory 
		System.out.println("Getting dir content: " + directory);
		boolean insideRootDir = false; // boolean to know if the folder is root directory
		
		try {
			// The root has no file URL of its own, so the registered roots are listed and no
			// connection is opened.
			if (directory.equals("/")) { // if the directory equals to the root path than add the files of root to the list 
				filesList = FileSystemRegistry.listRoots();
				insideRootDir = true;
			}
			else {
				dir = (FileConnection) Connector.open("file://" + directory,Connector.READ);
				if (dir != null)
					filesList = dir.list(); // add the files to the list to be returned
			}
		} catch (Throwable e) {
			// failures are swallowed; the caller gets whatever was listed so far
		}
		// Closed whether or not listing failed; a close error is only printed.
		if (dir != null) {
			try {
				dir.close();
			} catch (IOException e) {
				e.printStackTrace();
				// nothing can be done here...
			}
		}
		// The browser also receives a null listing after a failure.
		if (browser != null)
			// pass the listing on to the registered browser
			browser.setEntries(filesList, insideRootDir);
		return filesList;
	}

	
	/**
	 * <p>This method is used to save the file</p>
	 * @param path : This contains the file path of the file to be saved
	 * @param data : This the data which is saved in the file
	 * @return void
	 * @throws IOException
	 */
	public static void saveFile(String path, byte[] data) throws IOException {
		System.out.println("Saving file: " + path);
		FileConnection file = (FileConnection) Connector.open(path);
		try {
			// create() fails on a file that already exists, so an existing one is deleted first
			// and fully replaced.
			if (file.exists()) // an existing file is replaced
				file.delete();
			file.create();
			// The stream is closed before the connection, each in its own finally, so both are
			// released even when write fails.
			OutputStream os = file.openOutputStream(); 
			try {
				os.write(data);
			} finally {
				os.close();
			}
		} finally {
			file.close();
		}
	}

	
	/**
	 * <p>This method is used to add a folder in the selected directory.</p>
	 * @param dirUrl : this is the directory path in which the folder is to be added
	 * @return void
	 * @throws IOException
	 * @see IOException : if there is directory path which doesn't exist.
	 */
	public final void createFolder(String dirUrl) throws IOException {
		System.out.println("Creating new folder: " + dirUrl);
		FileConnection file = (FileConnection) Connector.open(dirUrl);
		try {
			// An existing directory is left as it is, so a repeated call does nothing.
			if (!file.exists())
				// if the directory doesn't exists then create it
				file.mkdir();
		} finally {
			file.close();
		}
	}
	
	
	/**
	 * <p>This method is used to delete the file mentioned in the directory path.</p>
	 * @param path : this the path to the file which is to be deleted.
	 * @return void
	 * @throws IOException
	 * @see IOException : if the file or directory doesn't exists in the path mentioned.
	 */
	public final void deleteFile(String path) throws IOException {
		FileConnection file = null;
		try {
			file = (FileConnection) Connector.open(path);
			// A directory has to be emptied before its own delete can succeed.
			if (file.isDirectory())
				// if it is a directory all the files of the directory are to be deleted recursively
				deleteRecursive(path);
			file.delete();
		} finally {
			if (file != null) {
				file.close();
			}
		}
	}
	
	/**
	 * private method to delete all the files and directories recursively
	 * @param path : path of the file or directory to be deleted
	 * @throws IOException
	 */
	private static void deleteRecursive(String path) throws IOException {
		FileConnection currentConnection = null;
		try {
			currentConnection = (FileConnection) Connector.open(path);
			java.util.Enumeration content = currentConnection.list();
			while(content.hasMoreElements()) {
				FileConnection inner = null;
				try {
					// list() gives names relative to path, so path must end with '/' for this to
					// form a URL; getURL() of a directory keeps that form.
					inner = (FileConnection) Connector.open(path + content.nextElement());
					if (inner.isDirectory())
						// if it is a directory then delete all the files in the directory
						deleteRecursive(inner.getURL());
					// Each child's connection is closed in finally, even when its delete fails.
					inner.delete();
				} finally {
					if (inner != null) {
						inner.close();
					}
				}
			}
		} finally {
			if (currentConnection != null) {
				currentConnection.close();
			}
		}
	}
}
