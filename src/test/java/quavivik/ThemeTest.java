/*
 * Drives the theme-packing screens of the app through a simulated phone and checks the alerts and
 * archives that result. Before each test, the setup builds a c:/theme folder and starts the app at
 * its main menu. listToPack then walks to the file list with both options ticked and every file
 * selected. Each test goes on from there by issuing commands, answering alerts and reading back
 * the written tar. Screens and alerts are read in the order the app shows them, so every command
 * must follow the screen check that precedes it.
 */
package quavivik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import phone.Phone;
import unnamed.ImageCanvas;
import unnamed.ImageListScreen;

public class ThemeTest {
    /**
     * In the expected output both Source values are lowercased, for example Screen.PNG becomes
     * screen.png. The Keep.MID inside the XML comment is left as written because neither replace
     * call matches it.
     */
    private static final String XML = "<?xml version=\"1.0\"?>\n<Sony_Ericsson_theme version=\"4.5\">\n"
            + "<Desktop_image Source=\"Screen.PNG\"/>\n<Ringtone Volume=\"5\" Source=\"Ring.MID\"/>\n<!-- Source=\"Keep.MID\" -->\n"
            + "</Sony_Ericsson_theme>\n";
    /**
     * Bytes of the picture placed at c:/theme/Screen.png, which are also written as Icon.png, so
     * one array is the expected content for both.
     */
    private byte[] png;

    /** c:/theme/ holds Theme.xml, two pictures, three audio files and a .txt file. */
    @Before
    public void themeFilesInCTheme() throws Exception {
        // Reset comes first so the folders and files below are created on a fresh phone for every
        // test.
        Phone.reset();
        Phone.file("c:/theme").mkdirs();
        Phone.file("c:/out").mkdirs();
        png = Phone.put("screen.png", "c:/theme/Screen.png");
        // ISO-8859-1 maps each character to exactly one byte, matching the charset used when the
        // archived XML is decoded for comparison.
        write("Theme.xml", XML.getBytes(StandardCharsets.ISO_8859_1));
        write("Icon.png", png);
        // Each audio file's content is just its own name; only the .mid extension matters to the
        // checks.
        for (String audio : new String[] { "Ring.mid", "Alarm.mid", "Call.mid" })
            write(audio, audio.getBytes(StandardCharsets.ISO_8859_1));
        write("Notes.txt", new byte[] { 'n' });
        Phone.start("quavivik.QuaviVik");
        Phone.screen("Главное меню");
    }

    private static void write(String name, byte[] data) throws Exception {
        Files.write(Phone.file("c:/theme/" + name).toPath(), data);
    }

    /** The pack form for a .thm of c:/theme/ with both options on, Начать!, every file ticked. */
    private static List listToPack() {
        // Unlike the call in emptyFieldsAlertAndSavingIntoTheSourceFolderWarnsThenPacks, this one
        // gives no folder argument, and the archive is expected under c:/out.
        Form form = PackTest.packForm("theme/", "Notes.txt", ".thm", "my");
        ChoiceGroup options = Phone.item(form, "Параметры", ChoiceGroup.class);
        options.setSelectedIndex(0, true);
        options.setSelectedIndex(1, true);
        return PackTest.listAll();
    }

    @Test
    public void themeChecksDropTheExtraAndAudioFilesAndTheXmlGoesFirstCorrected() throws Exception {
        listToPack();
        Phone.command("Далее");
        // The first alert lists the file that is neither picture, audio nor XML; the test
        // continues past it with ОК.
        assertTrue(Phone.alertText().contains(":\nNotes.txt\n"));
        Phone.command("ОК");
        // Audio files are named in one line in alphabetical order, Alarm before Call before Ring,
        // even though they were written as Ring, Alarm, Call.
        assertTrue(Phone.alertText().contains(":\nAlarm.mid, Call.mid, Ring.mid\n"));
        Phone.command("ОК");
        assertTrue(Phone.text(ExtractTest.done()).contains("Архив успешно создан"));

        Map<String, byte[]> entries = Phone.tarEntries(Files.readAllBytes(Phone.file("c:/out/my.thm").toPath()));
        // Comparing arrays checks order as well as names: the XML comes first, names are
        // lowercased, and the .txt and .mid files are left out.
        assertArrayEquals(new String[] { "theme.xml", "icon.png", "screen.png" }, entries.keySet().toArray());
        assertEquals(XML.replace("Screen.PNG", "screen.png").replace("Ring.MID", "ring.mid"),
                new String(entries.get("theme.xml"), StandardCharsets.ISO_8859_1));
        assertArrayEquals(png, entries.get("screen.png"));
    }

    @Test
    public void cancelOnTheExtraFilesAlertGoesBackAndPacksNothing() throws Exception {
        listToPack();
        Phone.command("Далее");
        Phone.alertText();
        Phone.command("Отмена");
        Phone.screen("Запаковать архив");
        // The wait gives any packing started in the background time to create the file before its
        // absence is checked.
        Phone.sleep(500);
        assertFalse(Phone.file("c:/out/my.thm").exists());
    }

    @Test
    public void twoXmlFilesOrNoneGiveTheirAlertAndNoArchive() throws Exception {
        // With a second XML file in the folder, Далее is expected to stop at the "more than one
        // XML" alert.
        write("Second.xml", new byte[] { '<' });
        List list = listToPack();
        Phone.command("Далее");
        assertEquals("Выбрано больше одного XML-файла, тема не сможет быть установлена", Phone.alertText());
        Phone.command("ОК");
        Phone.screen("Запаковать архив");
        Phone.command("Начать!");
        list = (List) Phone.screen("Выбор файлов");
        // Clearing the first two entries removes both XML files, which the "no XML" alert that
        // follows relies on.
        list.setSelectedIndex(0, false);
        list.setSelectedIndex(1, false);
        Phone.command("Далее");
        assertEquals("Не найдено XML-файла, без него тема не сможет быть установлена", Phone.alertText());
        assertFalse(Phone.file("c:/out/my.thm").exists());
    }

    @Test
    public void emptyFieldsAlertAndSavingIntoTheSourceFolderWarnsThenPacks() throws Exception {
        Form form = PackTest.packForm("theme/", "Notes.txt", "theme/", ".tar", "");
        String missing = "Необходимо заполнить поля \"Имя архива:\" и \"Пользователь (модель телефона):\"";
        Phone.command("Начать!");
        assertEquals(missing, Phone.alertText());
        Phone.item(form, "Имя архива:", TextField.class).setString("my");
        // A user field holding only a space counts as empty, so the same alert appears again and
        // nothing is written.
        Phone.item(form, "Пользователь (модель телефона):", TextField.class).setString(" ");
        Phone.screen("Запаковать архив");
        Phone.command("Начать!");
        assertEquals(missing, Phone.alertText());
        assertFalse(Phone.file("c:/theme/my.tar").exists());

        Phone.item(form, "Пользователь (модель телефона):", TextField.class).setString("K750i");
        Phone.screen("Запаковать архив");
        Phone.command("Начать!");
        // Saving into the folder being packed gives only a warning; after ОК the file list opens
        // and packing can proceed.
        assertTrue(Phone.alertText().startsWith("Не рекомендуется сохранять архив в папку c запаковываемыми файлами"));
        Phone.command("ОК");
        Phone.screen("Выбор файлов");
        Phone.command("Выб. все");
        Phone.command("Далее");
        assertTrue(Phone.text(ExtractTest.done()).contains("Архив успешно создан"));
        // No theme options are set in this test, so the entry keeps its original name Icon.png.
        assertArrayEquals(png, Phone.tarEntries(Files.readAllBytes(Phone.file("c:/theme/my.tar").toPath())).get("Icon.png"));
    }

    @Test
    public void viewListsThePicturesAndShowsOneFullScreenUntilBack() throws Exception {
        listToPack();
        Phone.command("Просмотр");
        ImageListScreen pictures = Phone.screen(ImageListScreen.class);
        // Only Icon.png and Screen.png are pictures, so the viewer lists two entries.
        assertEquals(2, pictures.size());
        Phone.select("Screen.png");
        ImageCanvas canvas = Phone.screen(ImageCanvas.class);
        // The resource picture is 8 pixels wide, so this shows Screen.png was decoded rather than
        // some placeholder.
        assertEquals(8, canvas.image.getWidth());
        Phone.key(Phone.BACK);
        // BACK returns to the same list instance, not a rebuilt one.
        assertEquals(pictures, Phone.screen(ImageListScreen.class));
        Phone.command("Назад");
        Phone.screen("Выбор файлов");
    }
}
