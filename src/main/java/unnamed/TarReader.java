package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents a commonly used .tar or Tape Archive format File
 * 
 *
 */

public final class TarReader {
	/**
	 * offset and checksum are working state for the header being read and restart with each entry.
	 */
	public Vector entries;
	public DataInputStream input;
	public int checksum;
	public int offset;

	/**
	 * <p>The constructor of this class which sets the input stream</p>
	 * @param input
	 * @param shockReading : reads only each entry's name, size and data, skipping the rest of its header
	 * @exception DeflateException : this exception is thrown when the Entry will not match the desired definition of the tar file 
	 */
	public TarReader(DataInputStream input, boolean shockReading) throws DeflateException {
		// The whole archive is read here, so entries is filled before the constructor returns.
		this.input = input;
		if (shockReading) {
			this.readArchiveSkipping();
		} else {
			this.readArchive();
		}
	}

	
	/**
	 * <p>This method reads the entries by the file names</p>
	 * @param names : This is the entry file names
	 * @return Enumeration : returns the list of entry file names in an Enumeration.
	 */
	public final Enumeration getEntriesByName(Vector names) {
		Vector searchResults = new Vector();
		// the search results are stored in Enumeration named searchResults
		for(Enumeration searchNames = names.elements(); searchNames.hasMoreElements();) {
			String currentName = (String) searchNames.nextElement();
			TarEntry currentEntry;
			for(Enumeration allEntries = entries.elements(); allEntries.hasMoreElements();) {
				currentEntry = (TarEntry) allEntries.nextElement();
				// Names match case-insensitively; only the first matching entry per name is
				// returned, and names without a match are left out.
				if (currentEntry.name.equalsIgnoreCase(currentName)) {
					searchResults.addElement(currentEntry);
					break;
				}
			}
		}
		return searchResults.elements();
	}

	/**
	 * <p>The list of entry names are in a Vector</p> 
	 * @return Vector : list of the entry file names is returned in the form of a Vector object.
	 */
	public final Vector getEntryNames() {
		Vector results = new Vector(entries.size());
		for(Enumeration e = entries.elements(); e.hasMoreElements();) {
			results.addElement(((TarEntry) e.nextElement()).name);
		}
		return results;
	}

	/**
	 * <p>This method reads the archive.</p>
	 * @throws DeflateException : if the tar entry doesn't conform to the tar specs, or reading fails, then this exception is thrown. 
	 */
	private void readArchive() throws DeflateException {
		entries = new Vector();
		while (true) {
			try {
				// offset counts bytes consumed within the 512-byte header; checksum sums them as
				// the ustar header checksum requires.
				offset = 0;
				checksum = 0;
				TarEntry currentEntry = new TarEntry();
				currentEntry.name = this.readName(100, "filename");
				// Checked right after the name, so the rest of this header is not parsed.
				if (currentEntry.name == null) {
					// empty name marks end of archive
					break;
				}
				System.out.println(currentEntry.name);
				currentEntry.mode = this.readField(8, "mode", false);
				System.out.println(currentEntry.mode);
				
				// skip UID and GID fields 
				this.skipField(input, 8, "uid");
				this.skipField(input, 8, "gid");
				
				// Octal text, e.g. 00000001750 is 1000; a size of 2^31 or more throws
				// NumberFormatException out of the constructor.
				currentEntry.size = Integer.parseInt(this.readField(12, "size", false), 8);
				if (currentEntry.size < 0) {
					throw new DeflateException("Invalid file size");
				}
				System.out.println(currentEntry.size);
				currentEntry.modTime = new Date(Long.parseLong(this.readField(12, "time", false), 8) * 1000); // JME uses milliseconds here
				System.out.println(currentEntry.modTime.toString());
				// The checksum field itself is summed as eight spaces, the value it held when the
				// checksum was computed.
				currentEntry.checksum = Integer.parseInt(this.readField(8, "checksum", true), 8);
				System.out.println(currentEntry.checksum);
				int typeFlag = input.readByte();
				offset++;
				checksum += typeFlag;
				currentEntry.typeFlag = (char) typeFlag;
				System.out.println("Type flag: " + currentEntry.typeFlag);
				currentEntry.linkName = this.readName(100, "linked file name");
				if (currentEntry.linkName == null) {
					System.out.println("no linked file");
				} else {
					System.out.println(currentEntry.linkName);
				}
				// Six bytes: the first five must spell ustar, and the sixth is checked by
				// verifyPaddingByte.
				if (!this.readField("ustar".length() + 1, "magic string", false).equals("ustar")) {
					throw new DeflateException("Magic string of the file doesn't match USTAR");
				}
				System.out.println("valid TAR indicator");
				// skip version field
				// if it's valid, it contains "00", 
				// so I must read it to keep the checksum validation working
				for (int i = 0; i < 2; i++) {
					checksum += input.readUnsignedByte();
					offset++;
				}
				currentEntry.userName = this.readName(32, "username");
				System.out.println(currentEntry.userName);
				currentEntry.groupName = this.readName(32, "group");
				System.out.println(currentEntry.groupName);
				// skip major and minor device number fields
				// (ignore files within the .tar archive that are actual device drivers)
				this.skipField(input, 8, "devmajor");
				this.skipField(input, 8, "devminor");

				// POSIX tar files can have a filename prefix 
				String prefix = readName(155, "filename prefix");
				// A non-empty prefix goes in front of the name read at the start of the header.
				if (prefix == null) {
					System.out.println("no prefix");
				} else {
					currentEntry.name = prefix.concat(currentEntry.name);
					System.out.println(currentEntry.name + " - complete name");
				}
				
				// padding to complete the tar header block
				// in ustar magic tar header there are 12 bytes unused at the end
				int bytesLeft = 512 - offset;
				for (int i = 0; i < bytesLeft; i++) {
					verifyPaddingByte(input, false);
				}
				System.out.println("Finished parsing header, current offset: " + offset);
				System.out.println("Calculated checksum: " + checksum);
				System.out.println("Stored checksum: " + currentEntry.checksum);
				if (checksum != currentEntry.checksum) {
					throw new DeflateException("Stored checksum doesn't match real checksum");
				}
				System.out.println("Checksum test - OK");
				// Data follows the header, padded to a multiple of 512; e.g. size 1000 is followed
				// by 24 padding bytes.
				currentEntry.data = new byte[currentEntry.size];
				input.readFully(currentEntry.data, 0, currentEntry.size);
				if (((currentEntry.size) % 512) != 0) {
					input.skipBytes(512 - (currentEntry.size % 512));
				}

				entries.addElement(currentEntry);
				System.out.println("Free memory before cleanup: " + Runtime.getRuntime().freeMemory());
				// Every entry's data stays in memory, so the whole archive has to fit in the heap.
				System.gc();
				
				System.out.println("Free memory after cleanup: " + Runtime.getRuntime().freeMemory());
			} catch (EOFException ex) {
				break;
			} catch (IOException ex) {
				ex.printStackTrace();
				// Any other read failure discards all entries and surfaces as DeflateException.
				throw new DeflateException(ex.getMessage());
			}
		}
		System.out.println("end of file reached.\nFinished reading archive");
	}

	/**
	 * <p>This method reads the archive upto the size of each entry of the file.</p>   
	 * @throws DeflateException : if the tar entry doesn't conform to the tar specs, or reading fails, then this exception is thrown.
	 */
	private void readArchiveSkipping() throws DeflateException {
		entries = new Vector();
		while (true) {
			try {
				offset = 0;
				checksum = 0;
				TarEntry currentEntry = new TarEntry();
				currentEntry.name = this.readName(100, "filename");
				if (currentEntry.name == null) {
					// empty name marks end of archive
					break;
				}
				System.out.println(currentEntry.name);
				int bytesLeft;
				System.out.println("Skipping everything to field size");
				// Jumps from the end of the name (offset 100) to the size field at 124; the header
				// checksum is not verified in this mode.
				input.skipBytes(124 - offset);
				offset = 124;
				try {
					// Unlike readField, leading spaces and zero bytes are passed over, and reading
					// stops at the first one after the digits.
					currentEntry.size = Integer.parseInt(this.readNumericField(input, 12, "size"), 8);
				} catch (NumberFormatException invalid_entry) {
					// we won't continue unpacking the archive
					throw new DeflateException("Unable to read file size");
				}
				if (currentEntry.size < 0) {
					throw new DeflateException("Invalid file size");
				}
				currentEntry.data = new byte[currentEntry.size];
				System.out.println(currentEntry.size);
				// readNumericField leaves offset equal to the bytes it consumed, so this skip
				// lands on the data.
				bytesLeft = 512 - offset;
				input.skipBytes(bytesLeft);
				offset = 512;

				System.out.println("Shock reading data");
				input.readFully(currentEntry.data, 0, currentEntry.size);
				if ((currentEntry.size % 512) != 0) {
					input.skipBytes(512 - (currentEntry.size % 512));
				}

				entries.addElement(currentEntry);
				System.out.println("Free memory before cleanup: " + Runtime.getRuntime().freeMemory());
				System.gc();
				System.out.println("Free memory after cleanup: " + Runtime.getRuntime().freeMemory());
			} catch (EOFException ex) {
				break;
			} catch (IOException ex) {
				ex.printStackTrace();
				throw new DeflateException(ex.getMessage());
			}
		}
		System.out.println("end of file reached.\nFinished shock reading archive");
	}

	
	/**
	 * 
	 * @param fieldLength : the length of the field.
	 * @param name : name of the field being read
	 * @param countPaddingBytesAsSpaces : this parameter counts the padding bytes in the field
	 * @return String : the string read from the field value
	 * @throws IOException
	 * @throws DeflateException : if the tar entry doesn't conform to the tar specs then this exception is thrown.
	 */
	private String readField(int fieldLength, String name, boolean countPaddingBytesAsSpaces) throws IOException, DeflateException {
		System.out.print("Reading " + name + " at offset " + offset + ": ");
		char currentChar;
		int currentByte;
		// the padding bytes should be empty space (0x20) or null (0x00)
		StringBuffer content = new StringBuffer(fieldLength - 2);
		// field length - 1 bytes of content,
		// then the terminating byte
		for (int i = 0; i < fieldLength - 1; i++) {
			currentByte = input.readUnsignedByte();
			if (!countPaddingBytesAsSpaces) {
				// When counting as spaces the real bytes stay out of the sum, and their space
				// value is added afterwards instead.
				checksum += currentByte;
			}
			currentChar = (char) currentByte;
			// Only the last content byte is dropped when it is a space or zero; trim then strips
			// spaces and zero bytes at both ends.
			if (i == fieldLength - 2) { // padding bytes
				if ((currentChar != 0x20) && (currentChar != 0x00)) { 
					// if padding byte is not empty space nor null char
					content.append(currentChar);
				}
			} else {
				content.append(currentChar);
			}
			offset++;
		}
		verifyPaddingByte(input, countPaddingBytesAsSpaces);
		if (countPaddingBytesAsSpaces) {
			// Together with the 0x20 from verifyPaddingByte this sums the whole field as spaces;
			// for the 8-byte checksum field that is 8 * 32 = 256.
			checksum += 0x20 * (fieldLength - 1); // that's the (generally ignored) critical part
		}
		return content.toString().trim();

	}

	// only for non numeric strings; in prefix and filename fields
	private String readName(int fieldLength, String name) throws IOException {
		System.out.print("Reading " + name + " at offset " + offset + ": ");

		int currentByte = input.readUnsignedByte();
		offset++;
		checksum += currentByte;
		char currentChar = (char) currentByte;
		if (currentChar == 0x00) { // the field begins with a NULL char; it is empty, doesn't really exist
			// The skipped bytes stay out of checksum, so the header checksum matches only while
			// they are zero.
			offset += fieldLength - 1;
			input.skipBytes(fieldLength - 1);
			return null;
		} else {
			StringBuffer content = new StringBuffer();
			content.append(currentChar);

			for (int i = 0; i < fieldLength - 1; i++) {
				currentByte = input.readUnsignedByte();
				offset++;
				checksum += currentByte;
				currentChar = (char) currentByte;
				if (currentChar == 0x00) { // end of string
					// we skip the rest of the paddings quickly, readName is only for text fields bearing names
					input.skipBytes(fieldLength - i - 2);
					offset += fieldLength - i - 2;
					break;
				}
				content.append(currentChar);
			}
			return content.toString();
		}
	}

	/**
	 * Bytes are summed but not kept; the last one must be zero or a space.
	 */
	private void skipField(DataInputStream in, int fieldLength, String fieldName) throws IOException, DeflateException {
		for (int i = 0; i < fieldLength - 1; i++) {
			checksum += in.readUnsignedByte();
		}
		offset += fieldLength - 1;
		verifyPaddingByte(in, false);
		System.out.println("Skipped " + fieldName + " field");
	}

	/**
	 * Adds nothing to checksum; shock reading does not verify it.
	 */
	private String readNumericField(DataInputStream input, int fieldLength, String name) throws IOException {
		
		// the padding bytes should be empty space (0x20) or null (0x00)
		System.out.print("Shock reading " + name + " at offset " + offset + ": ");
		char currentChar;
		int currentByte;
		StringBuffer content = new StringBuffer(fieldLength - 1);
		boolean firstNumericCharFound = false;
		for (int i = 0; i < fieldLength - 1; i++) {
			currentByte = input.readUnsignedByte();
			currentChar = (char) currentByte;
			// Any byte other than zero or space is kept; Integer.parseInt then rejects non-octal
			// characters.
			if (((currentChar != 0x00) && (currentChar != 0x20))) { // only numeric chars
				content.append(currentChar);
				firstNumericCharFound = true;
			} else if (firstNumericCharFound) {
				// end of numeric content, stop reading (remember there can be fields like "\02\00\00")
				input.skipBytes(fieldLength - i - 1); // skip the rest
				offset += fieldLength - i; // the rest and this terminating byte
				break;
			}
			offset++;
		}
		return content.toString();
	}

	/**
	 * @param input : the input bit stream from which the bits are to be read
	 * @param countPaddingBytesAsSpaces
	 * @throws IOException
	 * @throws DeflateException
	 */
	private void verifyPaddingByte(DataInputStream input, boolean countPaddingBytesAsSpaces) throws IOException, DeflateException {
		int currentByte = input.readUnsignedByte();
		// The byte must still be zero or a space, but then counts as 0x20.
		if (countPaddingBytesAsSpaces) {
			checksum += 0x20;
		} else {
			checksum += currentByte;
		}
		char currentChar = (char) currentByte;
		if ((currentChar != 0x00) && (currentChar != 0x20)) {
			System.out.println("Actual char: " + currentChar);
			throw new DeflateException("Invalid header data");
		}
		offset += 1;
	}
}
