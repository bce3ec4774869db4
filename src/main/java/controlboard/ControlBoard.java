/*
 * A MIDlet shows a form where the user picks a compression level from 0 to 9 on a gauge and one of
 * two entries in an exclusive choice group, and keeps both as a two-byte record in a record store.
 * On first start, startApp reads record 1 into the controls, or saves the defaults when no store
 * exists, then builds and shows the form. A later startApp only shows the form again. The save
 * command writes the current gauge value and choice, and either command then ends the MIDlet.
 * Meanwhile itemStateChanged keeps the gauge label in step with its value.
 */
package controlboard;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The instance registers itself on the form as both the command listener and the item-state
 * listener.
 */
public class ControlBoard extends MIDlet
        implements CommandListener, ItemStateListener {

    /**
     * Obtained once during construction and reused by every startApp call.
     */
    private Display display = Display.getDisplay(this);

    // settings record store
    public static String DEFLATE_SETTINGS_STORE = "Deflate settings store";
    /**
     * Reassigned by each load and save, and closed after each use, so between calls it refers to a
     * closed store.
     */
    public RecordStore recordStore;

    /** Default deflate compression level. */
    public static int DEFAULT_VALUE = 3;

    /**
     * The gauge label is this prefix followed by the level, e.g. value 5 gives the prefix plus
     * "5".
     */
    private static String levelLabelPrefix = "\u0421\u0442\u0435\u043f\u0435\u043d\u044c \u0441\u0436\u0430\u0442\u0438\u044f: ";
    /**
     * Index 1 is the entry saved as 1 in the second settings byte; index 0 is saved as 0.
     */
    private static final String[] huffmanCodeTypes = new String[]{
            "\u0414\u0438\u043d\u0430\u043c\u0438\u0447\u0435\u0441\u043a\u0438\u0435",
            "\u0421\u0442\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438\u0435"
    };
    // compression level description
    private static final String helpText = new StringBuffer()
            .append(
                    "0: \u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u0431\u0435\u0437 \u0441\u0436\u0430\u0442\u0438\u044f\n")
            .append("1 - 3: \u0431\u044b\u0441\u0442\u0440\u043e\u0435 \u0441\u0436\u0430\u0442\u0438\u0435\n")
            .append("4 - 9: \u043d\u0430\u0438\u043b\u0443\u0447\u0448\u0435\u0435 \u0441\u0436\u0430\u0442\u0438\u0435\n")
            .append(DEFAULT_VALUE)
            .append(": \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u043f\u043e \u0443\u043c\u043e\u043b\u0430\u0447\u043d\u0438\u044e")
            .toString();

    // controls
    private Form form = new Form("\u041f\u0440\u0438\u0431\u043e\u0440\u043d\u0430\u044f \u043f\u0430\u043d\u0435\u043b\u044c");

    /**
     * Interactive gauge ranging from 0 to 9, starting at DEFAULT_VALUE (3), which matches the
     * defaults saved when no store exists.
     */
    private Gauge levelGauge = new Gauge(
            ControlBoard.levelLabelPrefix + ControlBoard.DEFAULT_VALUE, //
            true /* interactive */, //
            9 /* maximum */, //
            ControlBoard.DEFAULT_VALUE /* initial */);

    /**
     * EXCLUSIVE keeps exactly one entry selected, so a single boolean in the record is enough.
     */
    private ChoiceGroup codeChoice = new ChoiceGroup(
            "\u041a\u043e\u0434\u044b \u0425\u0430\u0444\u0444\u043c\u0430\u043d\u0430", //
            ChoiceGroup.EXCLUSIVE, //
            ControlBoard.huffmanCodeTypes, //
            null /* no images */);

    // commands
    private Command saveCommand = new Command("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c",
            Command.OK, 1);
    /**
     * Both commands end the MIDlet in commandAction; this one just skips the save.
     */
    private Command exitCommand = new Command("\u0412\u044b\u0445\u043e\u0434", Command.EXIT,
            2);

    /**
     * Activate the control board GUI, initialise the MIDlet.
     */
    public void startApp() {
        // A resumed MIDlet already has its form, with the choices made on it so far.
        if (this.form.size() > 0) {
            // A non-empty form means it was already built, so its current selections are shown
            // rather than reloaded.
            this.display.setCurrent(this.form);
            return;
        }
        try {
            // load the stored settings
            try {
                // Passing false stops the store being created here; a missing store throws
                // RecordStoreNotFoundException, which is handled below.
                this.recordStore = RecordStore.openRecordStore(
                        ControlBoard.DEFLATE_SETTINGS_STORE, false);
                try {
                    // saveSettings always recreates the store with a single record, which is the
                    // first record and so has ID 1.
                    byte[] setting = this.recordStore.getRecord(1);
                    this.levelGauge.setValue(setting[0]);
                    this.levelGauge.setLabel(ControlBoard.levelLabelPrefix
                            + setting[0]);
                    // The stored 0 or 1 is used directly as the choice index.
                    this.codeChoice.setSelectedIndex(setting[1], true);
                } finally {
                    // Closing in finally releases the store even when the record cannot be read.
                    this.recordStore.closeRecordStore();
                }
            } catch (RecordStoreNotFoundException e) {
                // if no record store available, store the default settings
                this.saveSettings(ControlBoard.DEFAULT_VALUE, false);
            }

            // create and configure the form
            this.form.append(this.levelGauge);
            this.form.append(new StringItem(
                    "\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435\n",
                    ControlBoard.helpText));
            this.form.append(this.codeChoice);
            this.form.addCommand(this.saveCommand);
            this.form.addCommand(this.exitCommand);
            this.form.setCommandListener(this);
            this.form.setItemStateListener(this);
            this.display.setCurrent(this.form);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Save the settings specified by the input parameters to the settings
     * store.
     * @param level compression level
     * @param staticCodes whether static Huffman codes are selected
     * @throws RecordStoreException if the settings cannot be stored
     */
    private void saveSettings(int level, boolean staticCodes)
            throws RecordStoreException {
        // Layout: byte 0 holds the level, byte 1 holds 1 for index 1 or 0 otherwise. For example,
        // level 7 with index 1 gives {7, 1}.
        byte[] setting = new byte[2];
        setting[0] = (byte) level;
        setting[1] = (byte) (staticCodes ? 1 : 0);

        // delete the existing settings
        try {
            // Deleting first means the new store holds only this record, with ID 1, which is the
            // record startApp reads. A missing store on the first save is ignored.
            RecordStore.deleteRecordStore(ControlBoard.DEFLATE_SETTINGS_STORE);
        } catch (RecordStoreNotFoundException ignore) {
        }

        // open it again
        this.recordStore = RecordStore.openRecordStore(
                ControlBoard.DEFLATE_SETTINGS_STORE, true);

        // add a record, then close the record store
        try {
            this.recordStore.addRecord(setting, 0, setting.length);
        } finally {
            this.recordStore.closeRecordStore();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command command, Displayable displayable) {
        // save command
        if (command == this.saveCommand) {
            try {
                // isSelected(1) is true only when the second entry is chosen.
                this.saveSettings(//
                        this.levelGauge.getValue(), //
                        this.codeChoice.isSelected(1));
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }

        // Reached for both commands and after a failed save.
        this.notifyDestroyed();
    }

    public void itemStateChanged(Item item) {
        // Only gauge changes need handling; the choice group's state is read when saving.
        if (item == this.levelGauge) {
            this.levelGauge.setLabel(ControlBoard.levelLabelPrefix
                    + this.levelGauge.getValue());
        }
    }

}
