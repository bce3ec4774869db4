/*
 * Reorders a Vector of Strings in place: sortStrings sorts it ascending by compareTo, and
 * groupByExtension puts names whose extension is in a given list first, grouped in list order,
 * followed by the rest.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public abstract class VectorUtils {
	
	/**
	 * Each pass i swaps any later smaller element into slot i, so slots 0 to i end sorted; this
	 * takes about n²/2 comparisons. Non-String elements raise IllegalArgumentException.
	 */
	public static void sortStrings(final Vector vector) {
		
		/* Basic exchange sort */
		for(int i = 0; i < vector.size(); i++)
			for(int j = (i + 1); j < vector.size(); j++) {
				String currentJ, previousJ;
				
				try {
					currentJ = (String)vector.elementAt(j);
					previousJ = (String)vector.elementAt(i);
				} catch(ClassCastException e) {
					throw new IllegalArgumentException("Vector contains non-String elements");
				}
				
				if(currentJ.compareTo(previousJ) < 0) {
					vector.setElementAt(currentJ, i);
					vector.setElementAt(previousJ, j);
				}
			}
	}
	
	/**
	 * Returns the count per extension group, with group k starting at the sum of earlier counts.
	 * With extensions {"txt","png"}, the list a.png, b.txt, c becomes b.txt, a.png, c and the
	 * result is {1,1}. The vector is cleared only after all elements are read.
	 */
	public static int[] groupByExtension(Vector vector, final String[] extensions, boolean sort) {
		
		int[] offsetTable = new int[extensions.length];
		Vector noExtList = new Vector();
		Vector[] extensionTable = new Vector[extensions.length];
		
		for(Enumeration enumeration = vector.elements(); enumeration.hasMoreElements(); ) {
			String currentElement;
			int extIndex;
			
			try {
				currentElement = (String)enumeration.nextElement();
				extIndex = findExtensionIndex(currentElement, extensions);
			
				if(extIndex == -1)
					noExtList.addElement(currentElement);
				else {
					if(extensionTable[extIndex] == null)
						extensionTable[extIndex] = new Vector();
					extensionTable[extIndex].addElement(currentElement);
				}
			} catch(ClassCastException e) {
				throw new IllegalArgumentException("Vector contains non-String elements");
			}
		}
				
		vector.removeAllElements();
		
		for(int i = 0; i < extensionTable.length; i++) {
			
			if(extensionTable[i] == null)
				offsetTable[i] = 0;
			else {
						
				if(sort)
					sortStrings(extensionTable[i]);
				offsetTable[i] = extensionTable[i].size();
			
				for(Enumeration enumeration = extensionTable[i].elements(); enumeration.hasMoreElements(); )
					vector.addElement(enumeration.nextElement());
			}
		}
		
		if(sort)
			sortStrings(noExtList);
		for(Enumeration enumeration = noExtList.elements(); enumeration.hasMoreElements(); )
			vector.addElement(enumeration.nextElement());
		
		return offsetTable;
	}
	
	/**
	 * Takes the text after the last dot; names with no dot or ending in a dot get -1. The
	 * ExtensionMatcher result is used as the group index.
	 */
	private static int findExtensionIndex(String filename, final String[] extensions) {
		
		if(extensions == null)
			return -1;
		
		int extSize;
		if(filename.lastIndexOf('.') == -1 || (extSize = (filename.length() - filename.lastIndexOf('.') - 1)) < 1)
			return -1;
		
		String ext;
		ext = filename.substring(filename.length() - extSize, filename.length());

		return ExtensionMatcher.indexOf(ext, extensions);
	}
}
