/*
 * Full-screen list that lets the user walk a folder tree and pick a file, a folder or a marked set
 * of files, depending on mode, then hands the result to the QuaviVik provider. Each listing is
 * requested from fileSystem on a background thread. The public setEntries rebuilds names (raw
 * entries, folders first, folders ending in '/') and the parallel labels (display text), and
 * resets cursor and scrolling. Key handlers move the cursor, enter folders or mark files, and
 * paint draws the window from scrollOffset to visibleEnd. After a pick, exiting blocks most keys
 * until showNotify resets the state.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import quavivik.QuaviVik;

public final class FileBrowser extends Canvas implements CommandListener {

	/**
	 * Modes are pick one file, pick one folder, or mark several files; the mode fixes which items
	 * are selectable and what the softkey captions say.
	 */
	private static final int MODE_FILE = 0;
	private static final int MODE_FOLDER = 1;
	private static final int MODE_FILE_PACK = 2;

	private QuaviVik quaviVik;
	private Display display;
	private Alert restrictedAlert = new Alert("Restricted symbols", "The name contains symbols" +
		" that are not allowed in the name. They will be replaced", null, AlertType.WARNING);
	
	private Form deleteForm = new Form("Delete file");
	private Command yesCommand = new Command("Yes", Command.OK, 1);
	private Command noCommand = new Command("No", Command.BACK, 2);
	
	/**
	 * Captured once in the constructor; sizeChanged does not update them, so the layout keeps the
	 * initial size.
	 */
	private final int canvasWidth, canvasHeight;
	private static char pathSeparator = '/';
	private static String parentDirName = "..";
	private int cursor = 0;
	private String currentPath = "/", titlePath = "/";
	/**
	 * Grows when a child folder is entered and shrinks at '..'; creating or deleting entries is
	 * offered only when it exceeds 1.
	 */
	private int pathDepth = 0;
	private Vector names = new Vector(), labels = new Vector();
	//number of directories and files in current folder
	private int itemCount = 0, folderCount = 0;
	/**
	 * Set by setEntries only when supportedExtensions is given; in pack mode its last element also
	 * sizes marked.
	 */
	private int[] groupEnds;
	//selection flags used in marking multiple files
	private boolean[] marked;
	//helper flag used in text on softkeys
	private boolean allMarked = false, allUnmarked = true;
	private Image folderIcon, fileIcon, downArrowIcon, upArrowIcon,
	cursorHighlight, loadingIcon, tickIcon, phoneIcon, memoryStickIcon;
	//flags deciding what operation will be performed when an item is selected,
	//as well as how the menus look
	private int mode;
	
	//list drawing
	private Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font mediumFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private int mediumFontHeight, smallFontHeight;
	
	//scrolling
	private int scrollOffset;
	private int visibleEnd; //last visible item, exclusive
	private int pageSize;
	
	//state
	private boolean exiting = false;
	/**
	 * Shows the loading icon; set before a folder is entered and cleared at the end of setEntries.
	 */
	private boolean loading = false;
	/**
	 * Whether the item under the cursor suits the mode; only moveUp and moveDown recompute it, and
	 * setEntries clears it.
	 */
	private boolean currentSelectable = false;

	//filtering
	private String[] supportedExtensions;
	private Image[] supportedIcons;
	
	private FileSystem fileSystem = null;
	
	public FileBrowser(QuaviVik provider, int mode, FileSystem fileSystem, String path,
		Display d, String[] supportedExtensions, Image[] supportedIcons) {
		
		// Extensions and icons are parallel arrays: both are absent for an unfiltered listing, or
		// both are present with matching lengths.
		if ((supportedExtensions == null) ^ (supportedIcons == null)) {
			throw new IllegalArgumentException
				("Supported files' and icons must be both either null, either not");
		}

		if (supportedExtensions != null
			&& supportedExtensions.length != supportedIcons.length)
			throw new IllegalArgumentException
				("Supported files' list must be equal icons' list");
		
		this.display = d;
		this.quaviVik = provider;
		this.supportedExtensions = supportedExtensions;
		this.supportedIcons = supportedIcons;
		
		restrictedAlert.setTimeout(3000);

		deleteForm.addCommand(yesCommand);
		deleteForm.addCommand(noCommand);
		deleteForm.setCommandListener(this);

		setFullScreenMode(true);
		
		this.mode = mode;
		this.fileSystem = fileSystem;
		// Registers this browser with the file system before any listing is requested.
		this.fileSystem.browser = this;
		
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		
		// A path that yields a negative depth is replaced by the root "/" with depth 0.
		if (path != null) {
			pathDepth = StringUtil.countChar(path, '/') -  1;
			if (pathDepth < 0) {
				currentPath = "/";
				pathDepth = 0;
			} else
				currentPath = path;
			titlePath = shortenPath(currentPath);
		}
		
		// Metrics come first because loadImages sizes the cursor highlight from smallFontHeight
		// and setEntries uses pageSize.
		initMetrics();
		loadImages();
		loadListing();
	}
	
	private void loadImages() {
		try {
			folderIcon = Image.createImage("/res/folder.png");
			fileIcon = Image.createImage("/res/file.png");
			downArrowIcon = Image.createImage("/res/downArrow.png");
			upArrowIcon = Image.createImage("/res/upArrow.png");
			cursorHighlight = Images.createFadeImage(0xADFBFF, canvasWidth,
				smallFontHeight);
			loadingIcon = Image.createImage("/res/traversing.png");
			tickIcon = Image.createImage("/res/tick.png");
			phoneIcon = Image.createImage("/res/phone.png");
			memoryStickIcon = Image.createImage("/res/ms.png");
			Images.createFilledImage(0x40, 0xF73064, canvasWidth,
				canvasHeight - 2*mediumFontHeight - smallFontHeight); 
		} catch (IOException ioe) { ioe.printStackTrace(); }
	}

	private void initMetrics() {
		mediumFontHeight = mediumFont.getHeight();
		smallFontHeight = smallFont.getHeight();
		
		System.out.println("fontMediumHeight: " + mediumFontHeight);
		System.out.println("fontSmallHeight: " + smallFontHeight);
		
		scrollOffset = 0;
		// Three medium rows are reserved for the title and the softkey bar; e.g. height 320,
		// medium 20 and small 16 give (320-60)/16 = 16 rows.
		pageSize = (canvasHeight - 3*mediumFontHeight) / smallFontHeight;
		visibleEnd = pageSize;
	}

	/**
	 * Called from showNotify after a pick, so the browser reopens at the top with no marks and
	 * accepts keys again.
	 */
	private void resetState() {
		cursor = 0;
		if (mode == MODE_FILE_PACK) {
			if (marked != null) {
				for (int j=0; j<marked.length; j++)
					marked[j] = false;
				allMarked = false;
				allUnmarked = true;
			}
		}
		exiting = false;
		repaint();
		serviceRepaints();
	}
	
	public final void paint(Graphics g) {
		//clear background
		g.setColor(0x000000);
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		//title
		g.setColor(0x0EFCFF);
		g.setFont(mediumFont);
		g.drawString(titlePath, 0, 0, Graphics.TOP | Graphics.LEFT);

		//list items
		g.setFont(smallFont);
		// Rows run from scrollOffset up to visibleEnd or itemCount, whichever is smaller, starting
		// one small-font row below the title.
		int end = visibleEnd < itemCount ? visibleEnd : itemCount;
		int y;
		for (int i = scrollOffset, iy = 1; i < end; i++, iy++) {
			y = mediumFontHeight + iy*smallFontHeight;
			if (cursor == i) {
				g.setColor(0x033C3C);
				g.drawImage(cursorHighlight, 0, y, Graphics.TOP | Graphics.LEFT);
			}
			
			String label = (String) labels.elementAt(i);
			//text in list
			g.drawString(label, folderIcon.getWidth() + 2,
					y, Graphics.TOP | Graphics.LEFT);
			
			g.setColor(0x0DEAED);
			// Items default to the file icon; indices below folderCount are folders, '..'
			// included. In the root listing the "c:" and "e:" labels get their own drive icons.
			Image itemIcon = fileIcon;
			//select icon according to info
			if (i<folderCount) {
				//select drive icon if in drive listing
				if (currentPath.equals("/")) {
					if (label.equals("c:")) {
						itemIcon = phoneIcon;
					} else if (label.equals("e:")) {
						itemIcon = memoryStickIcon;
					} else
						itemIcon = folderIcon;
				} else itemIcon = folderIcon;
			} else if (supportedExtensions != null) {
				// groupEnds holds cumulative end indices per extension group. The first end
				// beyond i picks that group's icon.
				for (int j=0; j<groupEnds.length; j++) {
					if (i < groupEnds[j]) {
						itemIcon = supportedIcons[j];
						break;
					}
				}
			}
			g.drawImage(itemIcon, 0, y + smallFontHeight/2,
					Graphics.VCENTER | Graphics.LEFT);
			// marked may be shorter than names when files of unsupported types follow the groups;
			// those files are never marked.
			if (marked != null && i >= folderCount && i < marked.length && marked[i])
				g.drawImage(tickIcon, canvasWidth, y + smallFontHeight/2,
					Graphics.VCENTER | Graphics.RIGHT);
			
		}
		// Arrows show that rows remain below visibleEnd or above scrollOffset.
		if (visibleEnd < itemCount) {
			g.drawImage(downArrowIcon,
				canvasWidth - 20, canvasHeight -  mediumFontHeight - 20,
				Graphics.TOP | Graphics.LEFT);
		}
		if (scrollOffset > 0)
			g.drawImage(upArrowIcon,
				canvasWidth - 20, 0 + mediumFontHeight,
				Graphics.TOP | Graphics.LEFT);
			

		//softkey captions
		g.setColor(0x0EFCFF);
		g.drawLine(0, canvasHeight - mediumFontHeight, canvasWidth,
			canvasHeight - mediumFontHeight);
		
		// A right softkey caption appears only when the right key would act: on a selectable file,
		// on a folder other than '..', or when at least one file is marked.
		switch (mode) {
		case MODE_FILE:
			if (cursor >= folderCount && currentSelectable) {
				g.drawString("Select file", canvasWidth, canvasHeight,
					Graphics.BOTTOM | Graphics.RIGHT);
				g.drawImage(tickIcon, canvasWidth/2, canvasHeight - mediumFontHeight/2,
					Graphics.VCENTER | Graphics.HCENTER);
			}
			break;
		case MODE_FOLDER:
			if (!names.isEmpty()) {
				String itemLabel = (String) names.elementAt(cursor);
				if (!itemLabel.equals(parentDirName)) {
					g.drawString("Select folder", canvasWidth, canvasHeight,
						Graphics.BOTTOM | Graphics.RIGHT);
					g.drawImage(tickIcon, canvasWidth/2, canvasHeight - mediumFontHeight/2,
						Graphics.VCENTER | Graphics.HCENTER);
				}
			}
			break;
		case MODE_FILE_PACK:
			if (itemCount > folderCount) {
				if (!allUnmarked)
					g.drawString("Finish", canvasWidth, canvasHeight,
						Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(allMarked ? "Unmark all" : "Mark all", 0, canvasHeight,
					Graphics.BOTTOM | Graphics.LEFT);
			}
			break;
		}
		// Matches the left key's new-folder action, which keyPressed allows only when pathDepth
		// exceeds 1.
		if (mode != MODE_FILE_PACK && pathDepth > 1) {
			g.drawString("New folder", 0, canvasHeight,
				Graphics.BOTTOM | Graphics.LEFT);
		}

		//loading icon
		if (loading) {
			g.drawImage(loadingIcon,
				canvasWidth, 0, Graphics.TOP | Graphics.RIGHT); 
		}
	}

	public final void keyPressed(int keyCode) {

		// While exiting, only key -11 is handled; it sets exiting and returns control through
		// quaviVik.resume.
		if (keyCode == -11 || !exiting) {

			switch (keyCode) {
	
			case -36:
			case Canvas.KEY_NUM2:
			case -1:
				moveUp();
				break;
				
			case -37:
			case Canvas.KEY_NUM8:
			case -2:
				moveDown();
				break;
				
			case -11:
				exiting = true;
				quaviVik.resume();
				break;
			//fire
			case -5:
			case Canvas.KEY_NUM5:
				// Folder rows, '..' included, are entered; file rows act only when
				// currentSelectable is set.
				if (cursor < folderCount) {
					enterItem();
				} else if (currentSelectable) {
					if (mode == MODE_FILE_PACK) {
						// With no files there is nothing to mark; otherwise each toggle rescans
						// the file marks from folderCount so the two caption flags stay exact.
						if (itemCount == folderCount) break;
						//toggle selection state
						if (marked[cursor]) {
							marked[cursor] = false;
							allMarked = false;
							boolean unmarkedPure = true;
							for (int j=folderCount; j<marked.length; j++) {
								if (marked[j]) {
									unmarkedPure = false;
									break;
								}
							}
							allUnmarked = unmarkedPure;
						} else {
							marked[cursor] = true;
							allUnmarked = false;
							boolean markedPure = true;
							for (int j=folderCount; j<marked.length; j++) {
								if (!marked[j]) {
									markedPure = false;
									break;
								}
							}
							allMarked = markedPure;
						}
						repaint();
					} else {
						selectFile();
					}
				}
				break;
				
			case -7:
				//right softkey
				if (mode == MODE_FILE) {
					if (itemCount == folderCount) break;

					if (currentSelectable)
						selectFile();
				} else if (mode == MODE_FOLDER) {
					// Folder names keep their trailing '/', so the consumed path ends with a
					// separator.
					String label = (String) names.elementAt(cursor);
					if (!label.equals(parentDirName)) {
						quaviVik.consumeFolderPath(currentPath + label);
						exiting = true;
					}
				} else if (mode == MODE_FILE_PACK) {
					if (!allUnmarked)
						selectFiles();
				}
				break;
				
			case -6:
				//left softkey
				if (mode == MODE_FILE_PACK) {
					if (itemCount == folderCount) break;

					// Marks or unmarks every file in one step; files beyond marked.length are
					// never touched.
					if (allMarked) {
						for (int j=folderCount; j<marked.length; j++) {
							marked[j] = false;
						}
						allMarked = false;
						allUnmarked = true;
					} else {
						for (int j=folderCount; j<marked.length; j++) {
							marked[j] = true;
						}
						allMarked = true;
						allUnmarked = false;
					}
					repaint();
				} else {
					if (pathDepth > 1) {
						display.setCurrent(new NewFolderBox(this));
						break;
					}
				}
				break;

			case -8:
				//delete file/folder
				if (pathDepth > 1) {
					// The separator is stripped only for the question text; the delete in
					// commandAction uses the name as listed.
					String itemName = (String) names.elementAt(cursor);
					if (itemName.equalsIgnoreCase(parentDirName)) return;
					boolean isFolder = false;
					char nameLast = itemName.charAt(itemName.length() - 1);
					if (nameLast == pathSeparator) {
						itemName = itemName.substring(0, itemName.length() - 1);
						isFolder = true;
					}
					StringItem warning = new StringItem("",
						"Are sure you wish to delete " +
						(isFolder ? "folder \"" : "file \"") + itemName + "\"?"
					);
					warning.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
					deleteForm.deleteAll();
					deleteForm.append(warning);
					display.setCurrent(deleteForm);
				}
				break;
				
			}
		}
	}

	public final void keyRepeated(int keyCode) {

		if (exiting) return;

		switch (keyCode) {

		case -36:
		case Canvas.KEY_NUM2:
		case -1:
			moveUp();
			break;
			
		case -37:
		case Canvas.KEY_NUM8:
		case -2:
			moveDown();
			break;
			
		}
	}
	
	/**
	 * Wraps from the first item to the last and shows the final page. Otherwise it keeps the
	 * cursor at least two rows below the top edge, e.g. with scrollOffset 5, moving the cursor
	 * from 7 to 6 gives 6-5=1<2, so the window moves up to 4.
	 */
	private void moveUp() {
		if (cursor == 0) {
			cursor = names.size() - 1;
			if (names.size() > pageSize) {
				visibleEnd = names.size();
				scrollOffset = visibleEnd - pageSize;
			}
		} else {
			cursor--;
			if (scrollOffset != 0 && (cursor - scrollOffset) < 2) { 
					scrollOffset--;
					visibleEnd--;
			} 
		}
		String nextItem = (String) names.elementAt(cursor);
		currentSelectable = isSelectable(nextItem);
		repaint();
	}
	
	/**
	 * Wraps from the last item back to the first page. Otherwise it scrolls when fewer than three
	 * rows would remain below the cursor, e.g. with visibleEnd 10, moving the cursor from 7 to 8
	 * gives 2<3, so visibleEnd becomes 11 and scrollOffset 1.
	 */
	private void moveDown() {
		if (cursor >= names.size() - 1) {
			cursor = 0;
			if (names.size() > pageSize) {
				visibleEnd = pageSize;
				scrollOffset = 0;
			}
		} else {
			cursor++;
			if (visibleEnd < names.size() && (visibleEnd - cursor) < 3) {
				visibleEnd++;
				scrollOffset++;
			}				
		}
		String nextItem = (String) names.elementAt(cursor);
		currentSelectable = isSelectable(nextItem);
		repaint();
	}
	
	/** Replaces the listing with the given directory entries. */
	public final void setEntries(Enumeration data, boolean atRoot) {
		
		// A null enumeration leaves the previous listing and the loading flag as they were.
		if (data == null) return;

		names.removeAllElements();
		labels.removeAllElements();
		folderCount = 0;
		scrollOffset = 0;
		visibleEnd = pageSize;
		cursor = 0;
		Vector fileNames = new Vector();

		//add parent directory entry when not already at root
		if (!atRoot) {
			names.addElement(parentDirName);
			labels.addElement(parentDirName);
			folderCount++;
		}
		
		while (data.hasMoreElements()) {
			String filename = (String) data.nextElement();
			// Folders keep their trailing '/' in names and lose it in labels; in folder mode files
			// are dropped.
			if (filename.endsWith("/")) {
				names.addElement(filename);
				labels.addElement(truncateName(
						filename.substring(0, filename.length() - 1)));
				folderCount++;
			} else if (mode != MODE_FOLDER) {
				fileNames.addElement(filename);
			}
		}

		// Files go after all folders, either sorted or grouped by extension, so paint and the key
		// handlers can treat every index from folderCount on as a file.
		if (supportedExtensions == null) {
			VectorUtils.sortStrings(fileNames);
		} else {
			groupEnds = VectorUtils.groupByExtension(fileNames,
				supportedExtensions, true);
			IntArrays.accumulate(groupEnds, folderCount);
		}
		for (Enumeration e = fileNames.elements(); e.hasMoreElements(); ) {
			String fileName = (String) e.nextElement();
			names.addElement(fileName);
			labels.addElement(truncateName(fileName));
		}

		itemCount = names.size();
		currentSelectable = false;
		if (mode == MODE_FILE_PACK) {
			// Marks cover every item when the listing is unfiltered, but only up to the end of the
			// last extension group when it is filtered, so later files cannot be marked.
			marked = null;
			marked = new boolean[
				groupEnds == null
				? names.size()
				: groupEnds[groupEnds.length - 1]
			];
			allMarked = false;
			allUnmarked = true;
		}
		
		loading = false;
		
		if (isShown())
			repaint();
	}

	private void enterItem() {
		// serviceRepaints forces the loading icon onto the screen before the path changes and the
		// listing is requested.
		loading = true;
		repaint();
		serviceRepaints();
		
		String itemName = (String) names.elementAt(cursor);
			
		//enter parent directory
		if (itemName.equals(parentDirName)) {
			// Searching from length-2 skips the trailing '/': "/c:/music/" finds the slash at
			// index 3 and becomes "/c:/", while "/c:/" finds index 0 and becomes "/".
			int parentSlash = currentPath.lastIndexOf('/',
				currentPath.length() - 2);
			if (parentSlash != -1)
				currentPath = currentPath.substring(0, parentSlash + 1);
			else currentPath = "/";
			pathDepth--;
		} else {
			//enter child directory
			if (cursor < folderCount) {
				currentPath += itemName;
				pathDepth++;
			}
		}
		titlePath = shortenPath(currentPath);
		loadListing();
	}

	/** Reads the directory listing for the current path on a new thread. */
	private void loadListing() {
		(new Thread(new Runnable() {
			public final void run() {
				try {
					// An IOException leaves loading set and the listing unchanged; a
					// SecurityException ends browsing through stopLoading.
					fileSystem.listFiles(currentPath);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				} catch (SecurityException se) {
					stopLoading();
				}
			}
		})).start();
	}

	/** Stops browsing after a security failure. */
	public final void stopLoading() {
		// Blocks further keys, except -11, before the provider handles the failure.
		exiting = true;
		quaviVik.handleSecurityStop();
	}
	
	private String truncateName(String fileName) {

		String shortenedName = fileName;
		int dots = smallFont.stringWidth("...");
		// Pack mode reserves an icon-width column on each side, the right one for the tick mark.
		int usedWidth = mode == MODE_FILE_PACK
			? canvasWidth - (folderIcon.getWidth() + 2)*2
			: canvasWidth - (folderIcon.getWidth() + 2);
		int textWidth;
		// Finds the shortest tail wider than the overflow, which includes the '...' width. The
		// whole extension is cut instead when it is at least that long, e.g. "report.txt" that
		// needs three characters cut becomes "report...".
		if ((textWidth = smallFont.stringWidth(fileName)) > usedWidth) {
			textWidth += dots;
			int charCount = 1;
			int overflow = textWidth - usedWidth;
			int charIndex = shortenedName.length() - 1;
			while ((charIndex > 0) && (smallFont.substringWidth(shortenedName,
				charIndex, charCount) <= overflow)) {
				charIndex--;
				charCount++;
			}
			int extStart;
			if ((extStart = shortenedName.lastIndexOf('.')) != -1 &&
				shortenedName.length() - extStart >= charCount) {
				shortenedName = shortenedName.substring(0, extStart);
			} else {
				shortenedName = shortenedName.substring(0,
					shortenedName.length() - charCount);
			}
			shortenedName = shortenedName.concat("...");
		}
		
		return shortenedName;
	}
	
	private String shortenPath(String path) {

		String shortenedPath = path;
		// Paths that are too wide keep their first four characters and their last folder, e.g.
		// "/e:/Music/Albums/Live/" becomes "/e:/.../Live/".
		if (mediumFont.stringWidth(path) > canvasWidth) {
			shortenedPath = path.substring(0, 4).concat("...").concat(
				path.substring(path.lastIndexOf('/', path.length() - 2)));
		} 
		return shortenedPath;
	}

	/** Tells wether item can be used with mode.
	 * @see #mode */
	private boolean isSelectable(String item) {
		// Without a filter, folder mode rejects only '..', pack mode accepts only files, and file
		// mode accepts everything.
		if (supportedExtensions == null) {
			switch (mode) {
			//pick only valid folders
			case MODE_FOLDER:
				if (!item.equals(parentDirName))
					return true;
				else
					return false;
			case MODE_FILE_PACK:
				if (!item.endsWith("/") && !item.equals(parentDirName))
					return true;
				else
					return false;
			//permit pick of files and folders
			default:
				return true;
			}
		} else {//filter listed items
			int extStart;
			// extStart is the length of the text after the last '.', e.g. 3 for "a.mp3"; names
			// with no dot, or ending in one, are rejected.
			if (item.lastIndexOf('.') == -1 || (extStart = item.length() - item.lastIndexOf('.') - 1) < 1)
				return false;
			String extension = item.substring(item.length() - extStart,
				item.length());
			return ExtensionMatcher.matches(extension, supportedExtensions);
		}
	}

	private void selectFile() {
		String fullPath = "file://" + currentPath + names.elementAt(cursor);

		quaviVik.consumeFilePath(fullPath);
		exiting = true;
	}
	
	private void selectFiles() {
		// The provider receives null rather than an empty array when nothing is marked.
		String[] markedPaths = null;
		Vector f = new Vector();
		if (itemCount > folderCount) {
			for (int i=folderCount; i<marked.length; i++) {
				if (marked[i]) {
					f.addElement("file://" + currentPath + names.elementAt(i));
				}
			}
			if (f.size() != 0) {
				markedPaths = new String[f.size()];
				f.copyInto(markedPaths);
			}
		}
		quaviVik.consumeFilePack(markedPaths);
		exiting = true;
	}

	public final void commandAction(Command c, Displayable d) {
		if (d instanceof NewFolderBox) {
			if (c == NewFolderBox.cancelCommand) {
				display.setCurrent(this);
			} else if (c == NewFolderBox.okCommand) {
				NewFolderBox newFolderBox = (NewFolderBox) d; 
				String folderName = newFolderBox.getString();
				boolean edited = false;
				// sanitizeName, which replaces every listed restricted character, runs only when
				// the name contains the separator, and the alert is shown only in that case.
				if (folderName.indexOf(pathSeparator) != -1) {
					folderName = NewFolderBox.sanitizeName(folderName);
					edited = true;
				}
				// Creation runs off the event thread and reloads the listing afterwards, whether
				// or not it succeeded.
				final String s = "file://" + currentPath + folderName + pathSeparator;
				(new Thread(new Runnable() {
					public final void run() {
						try {
							fileSystem.createFolder(s);
						} catch (IOException ioe) {
							ioe.printStackTrace();
						} catch (SecurityException se) {
							stopLoading();
						}
						loadListing();
					}
				})).start();
				if (edited) {
					display.setCurrent(restrictedAlert, this);
				} else
					display.setCurrent(this);
			}
		} else if (d == deleteForm) {
			if (c == noCommand) {
				display.setCurrent(this);
			} else if (c == yesCommand) {
				// Folder entries keep their trailing '/' in this path.
				final String s = "file://" + currentPath + names.elementAt(cursor);
				(new Thread(new Runnable() {
					public final void run() {
						try {
							fileSystem.deleteFile(s);
						} catch (IOException ioe) {
							ioe.printStackTrace();
						} catch (SecurityException se) {
							stopLoading();
						}
						loadListing();
					}
				})).start();
				display.setCurrent(this);
			}
		}
	}

	/**
	 * Only asks for full-screen mode again; the stored dimensions and page size stay as first
	 * measured.
	 */
	public final void sizeChanged(int w, int h) {
		setFullScreenMode(true);
	}
	
	public final void showNotify() {
		// exiting is set after a pick or the exit key, so coming back to this screen restores a
		// fresh state.
		if (exiting) resetState();
	}
} //FileBrowser
