/*
 * Checks that the settings MIDlet keeps its choices in record 1 of "Deflate settings store". A
 * first start writes the defaults {3, 0}, and saving writes the gauge level and the selected index
 * of the form's third item. A later start shows those choices again. PackTest reuses
 * saveLevel9Static to prepare settings before packing.
 */
package controlboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import phone.Phone;

public class ControlBoardTest {

    /**
     * Opens the store without creating it, so this throws if the MIDlet has stored nothing yet;
     * the finally closes the store even when getRecord fails.
     */
    private static byte[] stored() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Deflate settings store", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** On the settings form: level 9 (right on the gauge, then fire), Статические, Сохранить. */
    public static void saveLevel9Static(Form form) {
        // Six RIGHT presses take the level from the default 3 to 9 (3 + 6); a different starting
        // level would save a different value.
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
        Phone.command("Сохранить");
        // Saving ends the MIDlet, so the checks that follow read the form object it left behind.
        Phone.await("exit", Phone::exited);
    }

    @Test
    public void firstStartStoresTheDefaultsAndSaveStoresTheChoiceForTheNextStart() throws Exception {
        Phone.reset();
        Phone.start("controlboard.ControlBoard");
        Form form = (Form) Phone.screen("Приборная панель");
        assertArrayEquals(new byte[] { 3, 0 }, stored());

        saveLevel9Static(form);
        assertEquals("Степень сжатия: 9", form.get(0).getLabel());
        assertArrayEquals(new byte[] { 9, 1 }, stored());

        Phone.start("controlboard.ControlBoard");
        form = (Form) Phone.screen("Приборная панель");
        assertEquals("Степень сжатия: 9", form.get(0).getLabel());
        assertTrue(((ChoiceGroup) form.get(2)).isSelected(1));
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp(); // resumed: the same form, built once
        // Still three items after the resume means startApp did not append them to the form a
        // second time.
        assertEquals(3, ((Form) Phone.screen("Приборная панель")).size());
        Phone.command("Выход");
        Phone.await("exit", Phone::exited);
        // Leaving with Выход keeps the record written by the earlier save.
        assertArrayEquals(new byte[] { 9, 1 }, stored());
    }
}
