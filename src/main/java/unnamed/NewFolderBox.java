package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** Text box for entering the name of a new folder. */
public final class NewFolderBox extends TextBox {
	
	/**
	 * These characters are each replaced with '-'.
	 */
	private static final char[] invalidChars = {'|','\\','?','*','<','\"',':','>','/'};
	public static Command okCommand = new Command("OK", Command.OK, 1);
	public static Command cancelCommand = new Command("Cancel", Command.BACK, 2);
	
	public NewFolderBox(CommandListener parent) {
		super("New folder", "", 32, TextField.ANY);
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(parent);
	}
	
	/** Replaces characters not allowed in folder names with '-'. */
	public static String sanitizeName(String name) {
		char[] filtered = name.toCharArray();
		for (int i=0; i<filtered.length; i++) {
			for (int j=0; j<invalidChars.length; j++) {
				if (filtered[i] == invalidChars[j])
					filtered[i] = '-';
			}
		}
		//discard last char that may be mapped to '-'
		if (filtered[filtered.length - 1] == '-') {
			return new String(filtered, 0, filtered.length - 1);
		} else
			return new String(filtered);
	}
}
