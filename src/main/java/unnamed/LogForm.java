/*
 * Form that prints each message to standard output and appends it as a new item.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class LogForm extends Form {
    public LogForm(String title) {
        super(title);
    }

    public final void log(String text) {
        System.out.println("Console message: " + text);
        this.append(new StringItem("", text + "\n"));
    }
}
