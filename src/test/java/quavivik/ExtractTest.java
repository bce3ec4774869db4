/*
 * Runs archive extraction in the QuaviVik MIDlet from end to end. Setup puts theme.tar on c:, open
 * walks the extract form to the entry list, and done waits for the console run to finish.
 * Extracted files are compared with the entries that Phone.tarEntries reads straight from the same
 * archive bytes, independently of the MIDlet's own tar reading. MainMenuTest reuses open and done.
 */
package quavivik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

import phone.Phone;
import unnamed.LogForm;

public class ExtractTest {
    /**
     * The archive bytes as written to the phone: the source of expected entry contents and of the
     * damaged copy.
     */
    private byte[] tar;

    @Before
    public void startWithTheArchiveOnC() throws Exception {
        Phone.reset();
        tar = Phone.put("theme.tar", "c:/theme.tar");
        Phone.start("quavivik.QuaviVik");
        Phone.screen("Главное меню");
    }

    /** Распаковать, picks the archive on c: and the folder c:/other/, Начать!: the entry list. */
    static List open(String archive) {
        Phone.select("Распаковать");
        Phone.screen("Распаковать архив");
        Phone.command("Выбрать");
        Phone.browse("c:/", Phone.FIRE);
        // RIGHT_SOFT on an entry picks it and returns to the form, while FIRE on a drive or folder
        // enters it.
        Phone.browse(archive, Phone.RIGHT_SOFT);
        Phone.screen("Распаковать архив");
        Phone.command("Извлечь в");
        Phone.browse("c:/", Phone.FIRE);
        Phone.browse("other/", Phone.RIGHT_SOFT);
        Phone.screen("Распаковать архив");
        Phone.command("Начать!");
        return (List) Phone.screen("Выбор файлов");
    }

    /** Waits for the run on the console to end, and returns the console. */
    static LogForm done() {
        LogForm console = (LogForm) Phone.screen("Консоль");
        // The console gains Заново only when the run ends, so its presence marks completion.
        Phone.await("the end of the run", () -> Phone.has(console, "Заново"));
        return console;
    }

    @Test
    public void extractsTheTickedEntriesOfAnOrdinaryTar() throws Exception {
        List entries = open("theme.tar");
        String[] listed = new String[entries.size()];
        for (int i = 0; i < listed.length; i++) {
            listed[i] = entries.getString(i);
            // Only notes.txt, the one .txt entry, starts unticked.
            assertEquals(!listed[i].equals("notes.txt"), entries.isSelected(i));
        }
        assertArrayEquals(new String[] { "theme.xml", "screen.png", "ring.mid", "notes.txt" }, listed);

        Phone.command("Далее");
        assertTrue(Phone.text(done()).contains("Архив успешно распакован"));
        Map<String, byte[]> expected = Phone.tarEntries(tar);
        for (String name : new String[] { "theme.xml", "screen.png", "ring.mid" })
            assertArrayEquals(name, expected.get(name), Files.readAllBytes(Phone.file("c:/other/" + name).toPath()));
        // The unticked entry is not written.
        assertFalse(Phone.file("c:/other/notes.txt").exists());

        // Заново returns to an emptied extract form that offers Выбрать again.
        Phone.command("Заново");
        Form form = (Form) Phone.screen("Распаковать архив");
        assertEquals(0, form.size());
        assertTrue(Phone.has(form, "Выбрать"));
    }

    @Test
    public void entryNamesAreMadeIntoPlainFileNames() {
        // Path separators and other characters not allowed in file names each become '-', while a
        // trailing slash is dropped: "dir/" gives "dir".
        assertEquals("dir-a-b.txt", QuaviVik.checkFilename("dir/a:b.txt"));
        assertEquals("dir", QuaviVik.checkFilename("dir/"));
        assertEquals("a-b-c-d-e-f-g-h", QuaviVik.checkFilename("a|b\\c?d*e<f\"g>h"));
    }

    @Test
    public void aThmWhoseHeaderFailsTheStrictReadIsShockRead() throws Exception {
        byte[] damaged = tar.clone();
        // The checksum field sits at offsets 148 to 155 of a tar header, so flipping one bit here
        // makes the strict header check fail.
        damaged[150] ^= 1; // a digit of the first header's checksum
        byte[] size = Integer.toOctalString(Phone.tarEntries(tar).get("theme.xml").length).getBytes();
        Arrays.fill(damaged, 124, 136, (byte) 0); // a size field that ends before its 11th byte
        // The entry length in octal goes at the start of the field at offset 124, with zero bytes
        // after it.
        System.arraycopy(size, 0, damaged, 124, size.length);
        Files.write(Phone.file("c:/theme.thm").toPath(), damaged);
        // The .thm archive still lists all four entries, and the log names the "шокового чтения"
        // mode.
        List entries = open("theme.thm");
        assertEquals(4, entries.size());
        Phone.command("Далее");
        String log = Phone.text(done());
        assertTrue(log.contains("шокового чтения") && log.contains("Архив успешно распакован"));
        assertArrayEquals(Phone.tarEntries(tar).get("theme.xml"), Files.readAllBytes(Phone.file("c:/other/theme.xml").toPath()));
    }

    @Test
    public void extractsATarGzFromAnOrdinaryGzipAndDeletesTheTemporaryTar() throws Exception {
        Phone.put("theme.tar.gz", "c:/packed.tar.gz");
        // The gzip is unpacked to a temporary tar before the list shows, and that tar is already
        // deleted by then.
        assertEquals(4, open("packed.tar.gz").size());
        assertFalse(Phone.file("c:/packed.tar").exists());
        Phone.command("Далее");
        assertTrue(Phone.text(done()).contains("Архив успешно распакован"));
        assertArrayEquals(Phone.tarEntries(tar).get("screen.png"), Files.readAllBytes(Phone.file("c:/other/screen.png").toPath()));
    }

    @Test
    public void nextWithNothingTickedShowsItsAlertAndWritesNothing() throws Exception {
        List entries = open("theme.tar");
        // Unticks every entry so that Далее has nothing to extract.
        for (int i = 0; i < entries.size(); i++)
            entries.setSelectedIndex(i, false);
        Phone.command("Далее");
        assertEquals("Не выбран ни один файл, для продолжения необходимо выбрать хотя бы один.", Phone.alertText());
        // Gives any extraction half a second to write before checking that c:/other is still
        // empty.
        Phone.sleep(500);
        assertEquals(0, new File(Phone.ROOT, "c:/other").list().length);
    }
}
